import static org.junit.Assert.*;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/**
 * The chapter records of LevelData as the game plays them: the last scene's ending, doors, rooms cleared of their
 * units and the goal of a tower floor.
 */
public class ChapterTest {
    /** Door sides as the game's facings: 3 up-left (LEFT key), -4 up-right (UP), 4 down-left (DOWN), -3 down-right (RIGHT). */
    static final int[] SIDES = {3, -4, 4, -3};
    static final int[] KEYS = {GameHarness.LEFT, GameHarness.UP, GameHarness.DOWN, GameHarness.RIGHT};

    @After
    public void stop() { GameHarness.stop(); }

    /** A new game from the title menu, at the short frame delay. */
    static void newGame() {
        GameHarness.start();
        GameHarness.set("frameDelay", 15);
        GameHarness.newGame();
        GameHarness.set("frameDelay", 15);
    }

    static int chapter() { return GameHarness.getInt("chapter"); }

    /** Plays the running scene script (one without yes/no questions) to its end, paging its dialogs. */
    static void playScene() {
        for (int i = 0; i < 2000 && (GameHarness.getInt("currentRoom") != -1 || GameHarness.getInt("scene") != -1); i++) {
            if (GameHarness.getInt("scene") != -1) GameHarness.press(GameHarness.FIRE);
            else GameHarness.paints(2);
        }
        assertEquals(-1, GameHarness.getInt("currentRoom"));
    }

    /** Waits until the chapter is loaded and no popup holds the play (level-up and item popups are closed with FIRE). */
    static void settle() {
        for (int i = 0; i < 300 && held(); i++) {
            String m = (String) GameHarness.get("message");
            if (m.contains("升级") || m.contains("物品")) GameHarness.press(GameHarness.FIRE);
            else GameHarness.paints(2);
        }
        assertFalse("chapter loaded", held());
    }

    /** Gives every live unit of kind 0 to 4 hp 0, which starts its death as a last blow does. */
    static void killUnits() {
        GameHarness.onGameThread(() -> {
            short[] hp = (short[]) GameHarness.get("enemyHp");
            byte[] kinds = (byte[]) GameHarness.get("enemyKinds");
            if (hp != null) for (int i = 0; i < hp.length; i++) if (kinds[i] <= 4 && hp[i] > 0) hp[i] = 0;
        });
    }

    /** Chapter, floor, cell, corridor and script, read between two frames. */
    static String place() {
        String[] p = new String[1];
        GameHarness.onGameThread(() -> p[0] = GameHarness.getInt("chapter") + "/" + GameHarness.getInt("lastSkill") + "/"
                + GameHarness.getInt("curCol") + "," + GameHarness.getInt("curRow") + "/" + GameHarness.getInt("aimDir") + "/"
                + GameHarness.getInt("currentRoom"));
        return p[0];
    }

    /** True while a chapter is still to load or a popup holds the play, read between two frames. */
    static boolean held() {
        boolean[] h = new boolean[1];
        GameHarness.onGameThread(() -> h[0] = (Boolean) GameHarness.get("bossAlive") || GameHarness.getInt("timer") != 0);
        return h[0];
    }

    /** Puts the player inside the walkable zone next to the door on side k of the loaded room and holds its key until the place changes. */
    static void throughDoor(int k) {
        settle();
        short[] d = ((short[][]) GameHarness.get("doorTable"))[GameHarness.getInt("level")];
        int[][] centres = {{d[4] * 48 + 17, (d[5] + 1) * 24 + 6}, {d[6] * 48 + 31, (d[7] + 1) * 24 + 6},
                {d[8] * 48 + 17, (d[9] + 2) * 24 - 6}, {(d[10] + 1) * 48 - 11, (d[11] + 1) * 24 + 13}};
        int[] c = centres[k];
        int bx = 0, by = 0;
        double best = 1e9;
        for (int x = c[0] - 60; x <= c[0] + 60; x++)
            for (int y = c[1] - 60; y <= c[1] + 60; y++)
                if (inZone(d, x, y, 3) && Math.hypot(x - c[0], y - c[1]) < best) { best = Math.hypot(x - c[0], y - c[1]); bx = x; by = y; }
        assertTrue("door " + SIDES[k] + " is reachable", best <= 45);
        String before = place();
        int x = bx, y = by;
        GameHarness.onGameThread(() -> { GameHarness.set(GameHarness.canvas(), "playerX", x); GameHarness.set(GameHarness.canvas(), "playerY", y); });
        GameHarness.keyDown(KEYS[k]);
        for (int i = 0; i < 100 && place().equals(before); i++) {
            killUnits();
            String m = (String) GameHarness.get("message");
            if (GameHarness.getInt("timer") > 0 && (m.contains("升级") || m.contains("物品"))) GameHarness.press(GameHarness.FIRE);
            else GameHarness.paints(2);
        }
        GameHarness.keyUp(KEYS[k]);
        assertNotEquals("went through door " + SIDES[k], before, place());
    }

    /** isInHeadZone with a margin: the diamond from doorTable cells 0..3. */
    static boolean inZone(short[] d, int x, int y, int m) {
        int left = d[0] * 48 + 10 + m, right = d[2] * 48 - 20 - m, top = d[1] * 24 + 5, bottom = d[3] * 24;
        return x > left && x < right && Math.abs(y - top) * 2 < x - left && Math.abs(y - bottom) * 2 < right - x;
    }

    /** The side to leave the current cell or corridor by, on a shortest way to the goal cell of the floor. */
    static int towardGoal() {
        int[] k = new int[1];
        GameHarness.onGameThread(() -> k[0] = towardGoalNow());
        return k[0];
    }

    private static int towardGoalNow() {
        int aim = GameHarness.getInt("aimDir");
        if (aim != 0) return indexOf(aim);                      // in a corridor: on to its far end
        byte[][] grid = (byte[][]) GameHarness.get("grid");
        int goalCol = GameHarness.getInt("goalCol"), goalRow = GameHarness.getInt("goalRow");
        int[][] steps = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};      // row, column change for sides 3, -4, 4, -3
        int[][] dist = new int[grid.length][grid[0].length];
        for (int[] row : dist) Arrays.fill(row, -1);
        ArrayDeque<int[]> queue = new ArrayDeque<>(List.of(new int[]{goalRow, goalCol}));
        dist[goalRow][goalCol] = 0;
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            for (int[] s : steps) {
                int r = p[0] + s[0], c = p[1] + s[1];
                if (r < 0 || c < 0 || r >= grid.length || c >= grid[0].length || grid[r][c] == 0 || dist[r][c] >= 0) continue;
                dist[r][c] = dist[p[0]][p[1]] + 1;
                queue.add(new int[]{r, c});
            }
        }
        int row = GameHarness.getInt("curRow"), col = GameHarness.getInt("curCol");
        for (int k = 0; k < 4; k++) {
            int r = row + steps[k][0], c = col + steps[k][1];
            if (r >= 0 && c >= 0 && r < grid.length && c < grid[0].length && grid[r][c] != 0 && dist[r][c] < dist[row][col]) return k;
        }
        throw new AssertionError("no way to the goal from " + col + "," + row);
    }

    static int indexOf(int side) { for (int k = 0; k < 4; k++) if (SIDES[k] == side) return k; return -1; }

    @Test
    public void theLastSceneEndsInTheTitlesAndCreditsAndReturnsToTheTitle() {
        newGame();
        GameHarness.startLevel(10);
        assertEquals(5, GameHarness.getInt("currentRoom"));
        playScene();
        GameHarness.set("frameDelay", 15);
        assertEquals(1, ((byte[]) GameHarness.get("counters2"))[8]);            // -18: the ending's titles
        GameHarness.waitFor("the ending popup", () -> "获得称号".equals(GameHarness.get("message")), 5000);
        GameHarness.waitFor("be_continue.png", () -> GameHarness.get("continueImage") != null, 5000);
        assertFalse("titles earned", ((java.util.Vector<?>) GameHarness.get("dialogQueue")).isEmpty());
        GameHarness.waitFor("the titles", () -> GameHarness.getInt("dialogState") == 1, 10000);
        GameHarness.waitFor("the credits", () -> GameHarness.getInt("dialogState") == 2, 20000);
        GameHarness.waitFor("the logo", () -> GameHarness.get("logoImage") != null, 30000);
        GameHarness.waitFor("screen", 2, 30000);
        assertEquals(0, chapter());
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void theUpRightDoorOfTheFirstRoomLeadsToChapterTwo() {
        newGame();
        playScene();                                           // script 0
        settle();
        assertEquals(0, chapter());
        assertEquals(21, GameHarness.getInt("sceneType"));
        GameHarness.keyDown(GameHarness.UP);                   // facing -4, towards the door of record 0 byte 13
        GameHarness.waitFor("the door", () -> chapter() != 0, 15000);
        GameHarness.keyUp(GameHarness.UP);
        assertEquals(2, chapter());
        assertEquals(-4, GameHarness.getInt("animPhase"));
        GameHarness.waitFor("script 1", () -> GameHarness.getInt("currentRoom") == 1, 5000);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void aRoomWithUnitsEndsWhenTheyAreDead() {
        newGame();
        GameHarness.startLevel(2);
        GameHarness.set("currentRoom", -1);                   // the room as its script leaves it
        settle();
        byte[] kinds = (byte[]) GameHarness.get("enemyKinds");
        assertEquals("[1, 1]", Arrays.toString(kinds));
        GameHarness.paints(10);
        assertEquals(2, chapter());
        killUnits();
        GameHarness.waitFor("the next chapter", () -> chapter() != 2, 10000);
        assertEquals(1, chapter());
        GameHarness.waitFor("script 6", () -> GameHarness.getInt("currentRoom") == 6, 5000);
        assertEquals(List.of(), GameHarness.errors);
    }

    @Test
    public void theGoalOfTheLastTowerFloorStartsItsScript() {
        newGame();
        GameHarness.startLevel(14);
        settle();
        assertEquals(0, GameHarness.getInt("lastSkill"));
        for (int i = 0; i < 40 && GameHarness.getInt("currentRoom") == -1; i++) {
            settle();
            int floor = GameHarness.getInt("lastSkill");
            throughDoor(towardGoal());
            if (floor == 0 && GameHarness.getInt("lastSkill") == 1) {
                GameHarness.press(GameHarness.SOFT_LEFT);          // the character menu with the floor map
                GameHarness.waitFor("the map", () -> GameHarness.get("overlayImage") != null, 5000);
                GameHarness.press(GameHarness.SOFT_RIGHT);
                GameHarness.waitFor("subState", 0, 5000);
            }
        }
        assertEquals(1, GameHarness.getInt("lastSkill"));
        assertEquals(7, GameHarness.getInt("currentRoom"));
        assertArrayEquals(new byte[]{1}, (byte[]) GameHarness.get("damageBuffer"));
        assertEquals(14, chapter());
        assertEquals(List.of(), GameHarness.errors);
    }
}
