import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game as the phone starts it: logos, then the title menu. */
public class TitleTest {
    @After
    public void stop() { GameHarness.stop(); }

    @Test
    public void startsToTheTitleMenuAndMovesThroughItsEntries() {
        GameHarness.start();
        GameHarness.waitFor("screen", 2, 15000);
        GameHarness.waitFor("title sprites", () -> GameHarness.get("titleSprites") != null, 5000);
        Object sprites = GameHarness.get("titleSprites");
        short[] lengths = (short[]) GameHarness.get(sprites, "frameCounts");
        GameHarness.waitFor("title intro", () -> GameHarness.getInt("titleFrame") == lengths[0] + lengths[1], 10000);
        assertEquals(0, GameHarness.getInt("menuIndex"));
        for (int i = 1; i <= 7; i++) {
            GameHarness.press(GameHarness.DOWN);
            assertEquals(i % 7, GameHarness.getInt("menuIndex"));
        }
        GameHarness.press(GameHarness.UP);
        assertEquals(6, GameHarness.getInt("menuIndex"));
        GameHarness.press(GameHarness.num(2));
        assertEquals(5, GameHarness.getInt("menuIndex"));
    }
}
