/*
 * Plays chapter 2 through the harness and checks the game's arithmetic against its own tables.
 * Units live in parallel arrays indexed by slot (enemyHp, enemyX, enemyY, enemyKinds,
 * enemyLevels), and counters holds the hero's values, with index 2 read as life, 0 as experience,
 * 1 as level and 4 as the points a skill costs. Each test starts the harness, calls
 * newGame(chapter, script), then either presses keys or writes these arrays on the game thread and
 * waits for the game to react. Expected values are computed from rewardTable, bonusTable,
 * levelTable and the bonus tables before the action, then compared with the arrays afterwards.
 */
import static org.junit.Assert.*;

import java.util.List;
import org.junit.After;
import org.junit.Test;

/** Play (screen 3): a fight through the keys, game over by life and by the countdown, damage and level-up. */
public class PlayTest {
    static final int FIRE = GameHarness.FIRE;

    @After
    public void stop() { GameHarness.stop(); }

    /** From the title menu (after its intro) a new game, then chapter `chapter` set up by startLevel with scene script `script` (-1 none). */
    private static void newGame(int chapter, int script) {
        GameHarness.set("frameDelay", 15);
        GameHarness.newGame();
        GameHarness.startLevel(chapter, script);
        GameHarness.set("frameDelay", 15);
        // Without a scene script nothing else waits for setup, so the test waits up to 5 s for
        // bossAlive to turn false before moving the hero.
        if (script == -1) GameHarness.waitFor("the chapter's units", () -> !(Boolean) GameHarness.get("bossAlive"), 5000);
    }

    private static short[] shorts(String name) { return (short[]) GameHarness.get(name); }
    private static byte[] bytes(String name) { return (byte[]) GameHarness.get(name); }
    private static short[][] table(String name) { return (short[][]) GameHarness.get(name); }

    /** The hero next to knight 0, below left of it, both facing each other. */
    private static void faceKnight() {
        Object c = GameHarness.canvas();
        GameHarness.onGameThread(() -> {
            // The hero is placed 16 pixels left of and 4 pixels below slot 0; the two writes below
            // are what the method's doc calls facing each other.
            GameHarness.set(c, "playerX", ((short[]) GameHarness.get(c, "enemyX"))[0] - 16);
            GameHarness.set(c, "playerY", ((short[]) GameHarness.get(c, "enemyY"))[0] + 4);
            ((byte[]) GameHarness.get(c, "playerState"))[4] = -4;
            ((byte[]) GameHarness.get(c, "actionType2"))[0] = 4;
        });
    }

    @Test
    public void aNewGameReachesPlayAndTheKnightsOfChapter2AreBeatenWithTheKeys() {
        GameHarness.start();
        newGame(2, 1);
        // FIRE pages through dialog while a scene is shown; otherwise four frames are painted. The
        // loop ends when currentRoom is -1, or after 400 rounds.
        for (int i = 0; i < 400 && GameHarness.getInt("currentRoom") != -1; i++) {
            if (GameHarness.getInt("scene") != -1) GameHarness.press(FIRE); else GameHarness.paints(4);
        }
        GameHarness.waitFor("the chapter's knights", () -> !(Boolean) GameHarness.get("bossAlive"), 5000);
        // The chapter that follows is read before the fight so the final assert can check that
        // beating the knights moved play to it.
        int next = ((byte[][]) GameHarness.get("cellTypes"))[2][3];
        for (int i = 0; i < 800 && GameHarness.getInt("chapter") == 2; i++) {
            short[] hp = shorts("enemyHp"), x = shorts("enemyX"), y = shorts("enemyY");
            byte[] kinds = bytes("enemyKinds");
            int px = GameHarness.getInt("playerX"), py = GameHarness.getInt("playerY"), k = -1;
            // Picks the living unit of kind 4 or lower that is nearest by Manhattan distance; k
            // stays -1 when none is alive, and two frames are painted before the next look.
            for (int j = 0; j < hp.length; j++)
                if (hp[j] > 0 && kinds[j] <= 4 && (k < 0 || Math.abs(x[j] - px) + Math.abs(y[j] - py) < Math.abs(x[k] - px) + Math.abs(y[k] - py))) k = j;
            if (k < 0) { GameHarness.paints(2); continue; }
            int dx = x[k] - px, dy = y[k] - py;   // 4 up left, 2 up right, 8 down left, 6 down right; 5 attacks
            // Inside a 40 by 24 box the hero attacks with 5; otherwise he walks diagonally. For dx
            // = -60, dy = -10 the box test fails, dy < 0 and dx < 0, so key 4 (up left) is held
            // for one frame.
            GameHarness.hold(GameHarness.num(Math.abs(dx) < 40 && Math.abs(dy) < 24 ? 5 : dy < 0 ? (dx < 0 ? 4 : 2) : (dx < 0 ? 8 : 6)), 1);
            assertTrue("the hero died", shorts("counters")[2] > 0);
        }
        assertEquals(next, GameHarness.getInt("chapter"));
        // Winning must have left some experience or a level above 1.
        assertTrue(shorts("counters")[0] > 0 || shorts("counters")[1] > 1);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void lifeAtZeroAndTheCountdownRunningOutEndTheGameOnOverPng() {
        GameHarness.start();
        newGame(2, -1);
        // Life set to 0 must end the game: the message, the over.png background, then the title
        // screen (2).
        GameHarness.onGameThread(() -> shorts("counters")[2] = 0);
        GameHarness.waitFor("message", "游戏结束！", 10000);
        GameHarness.waitFor("over.png", () -> GameHarness.get("background") != null, 10000);
        GameHarness.waitFor("screen", 2, 15000);

        newGame(2, -1);
        // These two writes make the countdown run out on a fresh game; the same three waits then
        // prove it ends the game in the same way.
        GameHarness.set("animStartTime", 1500L);
        GameHarness.set("autoMoving", true);
        GameHarness.waitFor("message", "游戏结束！", 10000);
        GameHarness.waitFor("over.png", () -> GameHarness.get("background") != null, 10000);
        GameHarness.waitFor("screen", 2, 15000);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void anAttackAndAKnightsHitDealTheDamageOfTheirFormulas() {
        GameHarness.start();
        newGame(2, -1);
        faceKnight();
        short[] c = shorts("counters");
        // Each level takes five entries in its kind's rewardTable row: level 2 starts at index 5,
        // with attack at 5 and front defence at 6.
        int kind = bytes("enemyKinds")[0], row = (bytes("enemyLevels")[0] - 1) * 5;
        short[][] reward = table("rewardTable"), bonus = table("bonusTable");
        // attack x1.0 (action 7) minus the knight's defence against a hit from the front (entry 1 of its level)
        int attack = (c[6] + bonus[c[14]][3] + shorts("attackBonusTable")[c[8] - 1]) - reward[kind][row + 1];
        int hp = shorts("enemyHp")[0];
        for (int i = 0; i < 20 && shorts("enemyHp")[0] == hp; i++) GameHarness.press(FIRE);
        assertEquals(hp - attack, shorts("enemyHp")[0]);

        // the knight's attack (entry 0 of its level) minus the hero's defence
        int hit = reward[kind][row] - (c[7] + bonus[c[14]][4]) + shorts("defenseBonusTable")[c[9] - 1];
        int life = shorts("counters")[2];
        GameHarness.waitFor("a knight's hit", () -> shorts("counters")[2] != life, 20000);
        assertEquals(life - hit, shorts("counters")[2]);

        // a killing blow of a normal attack starts the blood effect at its first frame (logic passes run one by one here)
        faceKnight();
        Object canvas = GameHarness.canvas();
        // -2 marks that the pass never set the value; the kill must leave bloodFrames[0] at 0.
        int[] blood = {-2};                                          // bloodFrames[0] after the pass of the kill
        // Passes run on the game thread one at a time: FIRE goes down on every tenth pass and up
        // two passes later, and both key fields are cleared after each frame so a press is seen by
        // one pass.
        GameHarness.onGameThread(() -> {
            shorts("enemyHp")[0] = 1;
            for (int i = 0; i < 60 && shorts("enemyHp")[0] > 0; i++) {
                if (i % 10 == 0) GameHarness.call(canvas, "keyPressed", FIRE);
                if (i % 10 == 2) GameHarness.call(canvas, "keyReleased", FIRE);
                GameHarness.call(canvas, "renderFrame");
                GameHarness.set(canvas, "keyPressed", 0);
                GameHarness.set(canvas, "keyReleased", 0);
            }
            blood[0] = bytes("bloodFrames")[0];
        });
        assertEquals(0, blood[0]);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void aPickupOfTheBigLifePotionIsTaken() {
        GameHarness.start();
        newGame(2, -1);
        // Life is set to 1 so the potion's gain shows; enemyHp -1 marks the drop as taken, and
        // life above 31 means it gave more than 30.
        GameHarness.onGameThread(() -> {                             // slot 1 as a drop of type 6 under the hero
            shorts("enemyX")[1] = (short) GameHarness.getInt("playerX");
            shorts("enemyY")[1] = (short) GameHarness.getInt("playerY");
            shorts("enemyHp")[1] = 1;
            bytes("enemyKinds")[1] = 9;
            bytes("frameTick")[1] = 6;
            bytes("animIndex")[1] = 0;
            bytes("enemySpriteIds")[1] = (byte) (((Object[]) GameHarness.get("unitSprites")).length - 1);
            shorts("counters")[2] = 1;
        });
        GameHarness.waitFor("the pickup taken", () -> shorts("enemyHp")[1] == -1, 5000);
        assertTrue(shorts("counters")[2] > 31);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void enoughExperienceRaisesTheLevelShowsItsPopupAndUnlocksSkill9() {
        GameHarness.start();
        newGame(2, -1);
        short[][] levels = table("levelTable");
        int maxHp = shorts("counters")[3];
        // Experience set to the first levelTable threshold must make the level 2 and add
        // levels[1][3] to the maximum life in counters[3].
        GameHarness.onGameThread(() -> shorts("counters")[0] = levels[0][0]);
        GameHarness.waitFor("counters[1]", () -> shorts("counters")[1] == 2, 5000);
        assertEquals(maxHp + levels[1][3], shorts("counters")[3]);
        assertTrue(((String) GameHarness.get("message")).contains("升级"));
        assertTrue(GameHarness.getInt("timer") > 0);
        // The popup takes keys once timer drops below 277; the first 5 shows the unlocked skill's
        // page and the second closes it, leaving timer at 0.
        GameHarness.waitFor("the popup taking keys", () -> GameHarness.getInt("timer") < 277, 10000);
        GameHarness.press(GameHarness.num(5), GameHarness.num(5));   // the unlocked skill's page, then closed
        assertEquals(0, GameHarness.getInt("timer"));

        int mp = shorts("counters")[4];
        GameHarness.press(FIRE);                                     // stance for skills
        // Key 9 is pressed up to ten times until playerState[2] is 19, the skill's action; casting
        // it must cost 10 from counters[4].
        for (int i = 0; i < 10 && bytes("playerState")[2] != 19; i++) GameHarness.press(GameHarness.num(9));
        assertEquals(19, bytes("playerState")[2]);
        assertEquals(mp - 10, shorts("counters")[4]);
        assertEquals(List.of(), GameHarness.errors);
    }
}
