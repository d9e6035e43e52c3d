import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * The items a scene offers for 2 yuan: answering 是 asks the billing stand-in (steps -20 and -21), which answers
 * unpaid unless a test sets it to paid; refusing ends the scene.
 */
public class ItemOfferTest {
    @After
    public void stop() { GameHarness.stop(); }

    /** A new game, then the chapter set up by startLevel and its scene script played from its set-up step. */
    private static void playScript(int chapter, int script) {
        GameHarness.start();
        GameHarness.newGame();
        GameHarness.startLevel(chapter, script);
    }

    /** Waits for dialog group `group`, pages through it and answers 是 or 否. */
    private static void answer(int group, boolean yes) {
        GameHarness.waitFor("scene", group, 15000);
        for (int i = 0; i < 20 && !(Boolean) GameHarness.get("pending"); i++) GameHarness.press(GameHarness.FIRE);
        int last = ((short[]) GameHarness.get(GameHarness.get("menuSprite"), "frameCounts"))[12] - 1;
        GameHarness.waitFor("yes/no popup", () -> GameHarness.getInt("charIndex") == last, 5000);
        if (!yes) GameHarness.press(GameHarness.RIGHT);
        assertEquals(yes ? 0 : 1, GameHarness.getInt("choice"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the answer", () -> !(Boolean) GameHarness.get("pending"), 5000);
    }

    /** Waits for dialog group `group` and pages through it until it closes. */
    private static void read(int group) {
        GameHarness.waitFor("scene", group, 15000);
        for (int i = 0; i < 40 && GameHarness.getInt("scene") == group; i++) GameHarness.press(GameHarness.FIRE);
        assertNotEquals(group, GameHarness.getInt("scene"));
    }

    private static boolean owns(int item) { return ((Vector<?>) GameHarness.get("enemyList")).contains(Byte.valueOf((byte) item)); }

    @Test
    public void unpaidTheOfferComesBackAndRefusingEndsTheScene() {
        playScript(3, 2);
        answer(12, false);
        read(14);
        answer(30, true);                 // unpaid: the offer again
        answer(30, false);                // check on refusal
        answer(31, false);                // change of mind, a step whose time has passed
        answer(32, true);                 // unpaid: the change of mind again
        answer(32, false);                // back to the check on refusal
        answer(31, true);
        read(33);
        GameHarness.waitFor("currentRoom", -1, 15000);
        assertFalse(owns(1));
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void paidTheItemIsGivenAndTheScenePlaysToItsEnd() throws Exception {
        playScript(14, 7);
        Field paid = GameHarness.canvas().getClass().getClassLoader().loadClass("Billing").getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        read(28);
        answer(34, true);
        GameHarness.waitFor("得到", () -> ("得到 " + ((String[]) GameHarness.get("itemNames"))[4]).equals(GameHarness.get("message")), 5000);
        assertTrue(owns(2));
        read(29);
        GameHarness.waitFor("currentRoom", -1, 15000);
        assertEquals(List.of(), GameHarness.errors);
    }
}
