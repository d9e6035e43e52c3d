/*
 * Checks in-play menus by driving the running game through GameHarness key presses and reflective
 * field reads: the autosave and the title's continue, the pause menu, the character menu's
 * equipment, point and combo tabs, and a MIDlet pause. Each test reaches the title menu with
 * TitleTest.toTitleMenu, then newGame confirms entry 0 and waits for play with its HUD. The
 * helpers call, setCounter and own change game state through GameHarness.onGameThread. The @After
 * hook stops the harness once each test ends, whether it passed or failed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * In play: the autosave and the title's continue, the pause menu (right soft key), the character menu (left soft
 * key) and an interruption of the MIDlet.
 */
public class MenuTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE;

    @After
    public void stop() { GameHarness.stop(); }

    /** From the title menu (cursor on entry 0): a new game, playing the intro chapter with its HUD loaded. */
    private static void newGame() {
        // Entry 0 is selected on arrival, so FIRE alone starts a new game; screen 3 is play, and
        // the HUD wait keeps later key presses from reaching a half-loaded screen.
        GameHarness.press(FIRE);
        GameHarness.waitFor("screen", 3, 15000);
        GameHarness.waitFor("HUD", () -> GameHarness.get("hudEntity") != null, 5000);
    }

    /**
     * Looks up the canvas method by name and runs it on the game thread; each declared method with
     * that name is invoked and the last result is returned. Arguments must box to the declared
     * parameter types, so callers cast, as (byte) 14 becomes a Byte for a byte parameter.
     */
    private static Object call(String name, Object... args) {
        Object canvas = GameHarness.canvas();
        // A lambda can capture only effectively final locals, so the one-element array carries the
        // result out of it.
        Object[] result = new Object[1];
        GameHarness.onGameThread(() -> {
            try {
                for (Method m : canvas.getClass().getDeclaredMethods())
                    if (m.getName().equals(name)) { m.setAccessible(true); result[0] = m.invoke(canvas, args); }
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        });
        return result[0];
    }

    private static short[] counters() { return (short[]) GameHarness.get("counters"); }

    /**
     * The cast keeps the low 16 bits, so a value above 32767 would wrap to a negative count.
     */
    private static void setCounter(int i, int value) { GameHarness.onGameThread(() -> counters()[i] = (short) value); }

    @SuppressWarnings("unchecked")
    private static void own(int... items) {
        GameHarness.onGameThread(() -> {
            // Items are stored as Byte, the same type ItemOfferTest's owns passes to contains; an
            // Integer of the same value would not match.
            for (int item : items) ((Vector<Object>) GameHarness.get("enemyList")).addElement(Byte.valueOf((byte) item));
        });
    }

    /** Opens the character menu and its first tab (stats) or, with tab > 0, moves down to that tab and opens it. */
    private static void openCharacterTab(int tab) {
        GameHarness.press(GameHarness.SOFT_LEFT);
        // subState 1 with ready false marks the character menu; the pause menu shows the same
        // subState with ready true.
        assertEquals(1, GameHarness.getInt("subState"));
        assertFalse((Boolean) GameHarness.get("ready"));
        for (int i = 0; i < tab; i++) GameHarness.press(DOWN);
        GameHarness.press(FIRE);
    }

    @Test
    public void autosaveThenContinueRestoresChapterAndStats() {
        TitleTest.toTitleMenu(false);
        TitleTest.openEntry(1);
        // With no save, continue sets dirty and leaves the title screen (2) showing; UP then moves
        // the cursor back to entry 0 so newGame can confirm it.
        GameHarness.waitFor("no save", () -> GameHarness.getInt("screen") == 2 && (Boolean) GameHarness.get("dirty"), 10000);
        GameHarness.press(UP);
        newGame();
        call("startLevel", (byte) 14);     // the tower: its first floor's banner, then the autosave
        // Counters and the owned item are set before the autosave message appears, so the saved
        // record must hold these values for the asserts after the restart.
        setCounter(6, 33);
        setCounter(12, 7);
        setCounter(14, 2);
        own(2);
        GameHarness.set("frameDelay", 15);
        GameHarness.waitFor("保存完毕！", () -> "保存完毕！".equals(GameHarness.get("message")), 20000);

        // A restart keeps the record store; entry 1 continues from the save and must land in play
        // on chapter 14.
        TitleTest.toTitleMenu(true);
        TitleTest.openEntry(1);
        GameHarness.waitFor("screen", 3, 15000);
        assertEquals(14, GameHarness.getInt("chapter"));
        assertEquals(33, counters()[6]);
        assertEquals(7, counters()[12]);
        assertEquals(2, counters()[14]);
        assertTrue(((Vector<?>) GameHarness.get("enemyList")).contains(Byte.valueOf((byte) 2)));
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void pauseMenuReturnsToTheTitle() {
        TitleTest.toTitleMenu(false);
        newGame();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(1, GameHarness.getInt("subState"));
        assertTrue((Boolean) GameHarness.get("ready"));
        // Three DOWN presses reach the fourth pause entry; FIRE asks for confirmation, and LEFT
        // then FIRE accepts, which ends the game: screen 2 and counters set to null.
        GameHarness.press(DOWN, DOWN, DOWN, FIRE);
        assertTrue((Boolean) GameHarness.get("confirming"));
        GameHarness.press(LEFT, FIRE);
        assertEquals(2, GameHarness.getInt("screen"));
        assertNull(GameHarness.get("counters"));
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void changingEquipmentChangesAttackOrDefence() {
        TitleTest.toTitleMenu(false);
        newGame();
        own(1, 2);
        openCharacterTab(0);
        assertEquals(4, GameHarness.getInt("state"));
        int attack = (Integer) call("getStatTotal", (byte) 3), defence = (Integer) call("getStatTotal", (byte) 4);
        // Each RIGHT steps counters[14], the equipped item, forward: item 1 adds 3 to defence,
        // item 2 adds 3 to attack and drops the defence bonus again.
        GameHarness.press(RIGHT);
        assertEquals(1, counters()[14]);
        assertEquals(defence + 3, call("getStatTotal", (byte) 4));
        GameHarness.press(RIGHT);
        assertEquals(2, counters()[14]);
        assertEquals(attack + 3, call("getStatTotal", (byte) 3));
        assertEquals(defence, call("getStatTotal", (byte) 4));
        GameHarness.press(FIRE, GameHarness.SOFT_RIGHT);
        assertEquals(0, GameHarness.getInt("subState"));
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void spendingAPointRaisesTheWeaponProgress() {
        TitleTest.toTitleMenu(false);
        newGame();
        setCounter(12, 1);
        openCharacterTab(0);
        GameHarness.press(DOWN);
        assertEquals(5, GameHarness.getInt("state"));
        int progress = counters()[10];
        // With one point in counters[12], two RIGHT presses leave it at 0 and raise counters[10]
        // by one.
        GameHarness.press(RIGHT, RIGHT);
        assertEquals(0, counters()[12]);
        assertEquals(progress + 1, counters()[10]);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void editingTheComboChangesItsSlots() {
        TitleTest.toTitleMenu(false);
        newGame();
        // The clone keeps the starting slots even if the game edits the same array in place.
        byte[] before = ((byte[]) GameHarness.get("comboSequence")).clone();
        openCharacterTab(1);
        assertEquals(8, GameHarness.getInt("state"));
        // UP, RIGHT, DOWN, FIRE set slots 0 and 1 from -22 and -23 to -27, leave slot 2 alone and
        // close the menu (state 0).
        GameHarness.press(UP, RIGHT, DOWN, FIRE);
        byte[] combo = (byte[]) GameHarness.get("comboSequence");
        assertEquals(-22, before[0]);
        assertEquals(-27, combo[0]);
        assertEquals(-23, before[1]);
        assertEquals(-27, combo[1]);
        assertEquals(before[2], combo[2]);
        assertEquals(0, GameHarness.getInt("state"));
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void pausingTheMidletOpensThePauseMenu() {
        TitleTest.toTitleMenu(false);
        newGame();
        // Pauses the MIDlet through MicroEmulator's bridge as an incoming call would; after four
        // painted frames the pause menu is open, and FIRE resumes play.
        MIDletBridge.getMIDletContext(GameHarness.midlet()).getMIDletAccess().pauseApp();
        GameHarness.paints(4);
        assertEquals(1, GameHarness.getInt("subState"));
        assertTrue((Boolean) GameHarness.get("ready"));
        GameHarness.press(FIRE);
        assertEquals(0, GameHarness.getInt("subState"));
        assertEquals(List.of(), GameHarness.errors);
    }
}
