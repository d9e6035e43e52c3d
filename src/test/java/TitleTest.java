/*
 * Starts the game as the phone does, waits through the logos to the title menu and checks its
 * cursor and the screens its entries open by reading canvas fields such as menuIndex and screen.
 * Screen 2 is the title menu; entries open sound (4), help (5), about (8) and extras (9), which
 * leads to the grid (10) and the credits (11). toTitleMenu and openEntry are package-visible and
 * MenuTest uses them too. A restart keeps the record store, which the sound test needs to read
 * back what exit stored.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The game as the phone starts it: logos, then the title menu and the screens its entries open. */
public class TitleTest {
    static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    @After
    public void stop() { GameHarness.stop(); }

    /** Starts (or restarts, keeping the record store) and waits for the title menu after its intro. */
    static void toTitleMenu(boolean restart) {
        if (restart) GameHarness.restart(); else GameHarness.start();
        // frameDelay is set to 15 while the intro plays and to 90 once the menu is up.
        GameHarness.set("frameDelay", 15);
        GameHarness.waitForTitleMenu();
        GameHarness.set("frameDelay", 90);
    }

    /** Moves the title cursor down to entry n and confirms it. */
    static void openEntry(int n) {
        for (int i = 0; i < n; i++) GameHarness.press(DOWN);
        // Checking the cursor before FIRE makes a lost key press fail here rather than on a wrong
        // screen later.
        assertEquals(n, GameHarness.getInt("menuIndex"));
        GameHarness.press(FIRE);
    }

    @Test
    public void startsToTheTitleMenuAndMovesThroughItsEntries() {
        toTitleMenu(false);
        assertEquals(0, GameHarness.getInt("menuIndex"));
        for (int i = 1; i <= 7; i++) {
            GameHarness.press(DOWN);
            // Seven entries wrap: the seventh DOWN takes 6 to 0, UP from 0 gives 6, and key 2
            // moves up one more, to 5.
            assertEquals(i % 7, GameHarness.getInt("menuIndex"));
        }
        GameHarness.press(UP);
        assertEquals(6, GameHarness.getInt("menuIndex"));
        GameHarness.press(GameHarness.num(2));
        assertEquals(5, GameHarness.getInt("menuIndex"));
    }

    @Test
    public void soundSettingIsStoredByExitAndReadAfterARestart() {
        toTitleMenu(false);
        boolean before = (Boolean) GameHarness.get("soundEnabled");
        openEntry(3);
        assertEquals(4, GameHarness.getInt("screen"));
        // RIGHT, 4 and LEFT change the choice three times; the assert checks that the net result
        // is the opposite of the starting setting, and FIRE stores it.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.num(4));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(!before, GameHarness.get("soundChoice"));
        GameHarness.press(FIRE);
        assertEquals(2, GameHarness.getInt("screen"));
        assertEquals(!before, GameHarness.get("soundEnabled"));

        // Six DOWN presses reach the exit entry; FIRE is held down, and the game must end before
        // the restart reads the setting back.
        for (int i = 0; i < 6; i++) GameHarness.press(DOWN);
        GameHarness.keyDown(FIRE);
        GameHarness.waitFor("exit", () -> !GameHarness.alive(), 5000);
        toTitleMenu(true);
        assertEquals(!before, GameHarness.get("soundEnabled"));
    }

    @Test
    public void helpTurnsItsFourPagesAndReturns() {
        toTitleMenu(false);
        openEntry(4);
        assertEquals(5, GameHarness.getInt("screen"));
        // Four DOWN presses reach page 4, then UP and key 2 step back to page 2.
        GameHarness.press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, GameHarness.getInt("helpPage"));
        GameHarness.press(UP, GameHarness.num(2));
        assertEquals(2, GameHarness.getInt("helpPage"));
        GameHarness.press(BACK);
        assertEquals(2, GameHarness.getInt("screen"));
    }

    @Test
    public void aboutTurnsItsThreePagesAndReturns() {
        toTitleMenu(false);
        openEntry(5);
        assertEquals(8, GameHarness.getInt("screen"));
        // Three DOWN presses reach page 3, the last one; UP goes back to 2.
        GameHarness.press(DOWN, DOWN, DOWN);
        assertEquals(3, GameHarness.getInt("aboutPage"));
        GameHarness.press(UP);
        assertEquals(2, GameHarness.getInt("aboutPage"));
        GameHarness.press(BACK);
        assertEquals(2, GameHarness.getInt("screen"));
    }

    @Test
    public void extrasOpenTheTitlesGridAndTheCredits() {
        toTitleMenu(false);
        openEntry(2);
        assertEquals(9, GameHarness.getInt("screen"));
        GameHarness.press(FIRE);
        assertEquals(10, GameHarness.getInt("screen"));
        // RIGHT then DOWN must move the grid cursor off cell 0.
        GameHarness.press(GameHarness.RIGHT, DOWN);
        int moved = GameHarness.getInt("gridCursor");
        assertNotEquals(0, moved);
        GameHarness.press(BACK);
        assertEquals(9, GameHarness.getInt("screen"));

        GameHarness.press(DOWN, FIRE);
        assertEquals(11, GameHarness.getInt("screen"));
        GameHarness.set("frameDelay", 10);
        // BACK is ignored until the credits show their logo; the screen stays 11 until
        // finishedIntro turns true, waited for up to 60 s.
        GameHarness.press(BACK);
        assertEquals("no skip before the logo", 11, GameHarness.getInt("screen"));
        GameHarness.waitFor("credits end", () -> (Boolean) GameHarness.get("finishedIntro"), 60000);
        GameHarness.press(BACK);
        assertEquals(9, GameHarness.getInt("screen"));
        GameHarness.press(BACK);
        assertEquals(2, GameHarness.getInt("screen"));
    }
}
