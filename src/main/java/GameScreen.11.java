/*
 * Runs the per-tick progression between chapters, each described by a byte record in cellTypes
 * whose first byte selects how it plays: fixed rooms with exits (4), scripted unit placement (3)
 * or a multi-floor grid of cells joined by corridors (2). startLevel must run first; it fetches
 * the static tables and sets bossAlive and bossAwake so that the next updateBattle with
 * super.timer at zero loads the chapter. Each chapter change takes two ticks: the first sets
 * bossAwake and picks lastDoor, and the second rebuilds player state, room, grid and units. During
 * a grid chapter, curCol, curRow, aimDir, lastSkill, pathBuffer, eventData and damageBuffer
 * together track position, current floor and pending events.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private byte level;

    private boolean freezeFlag;
    private boolean burnFlag;
    private boolean attackPressed;
    private boolean confuseFlag;
    private short mapWidth;
    private short mapHeight;

    /**
     * Room number last loaded. Room numbers are built as room set times 5 plus an offset, so
     * dividing by 5 gives back the set; for example, room 12 is set 2, offset 2.
     */
    private byte currentRoom = -1;

    private short targetX;
    private short targetY;
    private byte cameraX;
    private byte cameraY;
    private short comboCount = 0;
    private short flashStep = 0;
    private long animStartTime = -1L;
    private boolean autoMoving;

    private boolean dialogOpen;

    private Vector enemyList;
    private boolean needsRedraw;
    private byte cooldownTimer;
    private byte cursor;
    private boolean battleOver;
    private byte[][] actionTable;

    /**
     * Index 4 holds the facing direction, which is one of 3, 4, -3 or -4 in this code; in grid
     * terms 3 moves up a row, -3 down a row, 4 right a column and -4 left.
     */
    private byte[] playerState;
    private byte[] animData2;
    /**
     * When index 2 goes negative, the chapter flow ends and the screen switches; index 16 is
     * cleared on chapter load and compared with eventData[1] for event kind 2.
     */
    private short[] counters;
    private short playerX;
    private short playerY;
    private short shakeX;
    private short shakeY;
    /**
     * Unit slot tested against the player's position in the interaction check; -1 means no slot,
     * and the check is then skipped.
     */
    private byte hitTarget = -1;
    private SpriteSheet[] sprites2;
    /**
     * enemyKinds through enemyY are parallel per-unit arrays indexed by the same slot; dropChance
     * selects the sheet in sprites2 whose data length sets the starting animIndex.
     */
    private byte[] enemyKinds;
    private byte[] dropChance;
    private byte[] animIndex;
    private byte[] frameTick;
    private byte[] actionType2;
    private short[] enemyHp;
    private short[] enemyX;
    private short[] enemyY;
    private byte fadeLevel;
    private boolean battleEnded;
    private short bannerIndex = 0;
    private byte animFrame = 0;
    private byte animPhase = 0;
    /**
     * Floor map for grid chapters, indexed [row][column]; 0 means no cell, and a value v selects
     * doorTable row v - 1 and room offset v - 1.
     */
    private byte[][] grid;
    private byte sceneId;
    private byte sceneStep;
    /**
     * Cell that ends the current floor when the player steps into it from a corridor.
     */
    private byte goalCol;
    private byte goalRow;

    private String[][] dialogLines;
    private byte[][] dialogueTypes;

    private byte lastDoor = -1;
    private short frameTimer = 0;
    private byte charIndex = 0;
    private short[][][] frameData2;
    private byte fadeState = -1;

    private final String[] labelTexts = {"\u5ff5\u529b\u5854"};
    private byte[][] cellTypes;
    private boolean bossAlive;
    private boolean bossAwake;
    /**
     * Index of the current record in cellTypes; it stays -1 until startLevel runs.
     */
    private byte chapter = -1;
    /**
     * In grid chapters, the index of the current floor in pathBuffer, counted from 0; it is set to
     * -1 when a kind-0 chapter loads.
     */
    private byte lastSkill = -1;
    private byte curCol;
    private byte curRow;
    /**
     * 0 while the player is inside a cell; otherwise the direction of the corridor being walked,
     * which decides the neighbour cell entered on leaving it.
     */
    private byte aimDir;
    /**
     * One flag per pending event item, 0 for open and 1 for done. A grid chapter finishes only
     * when no flag is 0; a null array counts as not finished.
     */
    private byte[] damageBuffer;
    /**
     * For event kinds 0 and 1 the layout is kind, item count, then four bytes per item (two table
     * bytes, column, row). For other kinds it is kind and two table bytes, and the last of these
     * becomes lastDoor.
     */
    private byte[] eventData;
    /**
     * One row per floor: byte 0 is the level passed to loadLevel and byte 2 is the encounter
     * chance in percent. When the chance is nonzero, triples follow of cumulative threshold, unit
     * type and unit parameter, and the last threshold is at least 100.
     */
    private byte[][] pathBuffer;
    private byte eventIndex;
    /**
     * Offset in the chapter record where the event block starts, right after the floor rows.
     */
    private short eventOffset;
    private String message;
    private Image background;
    private byte currentTrack;

    /**
     * Called each tick, and only one branch runs per call. Teardown and chapter loading need
     * super.timer at 0, so setting the timer to 20 for a floor banner also delays the next
     * transition. The grid branch checks, in order: completion, corridor-to-goal moves, timed and
     * interaction events, then ordinary moves. It returns early whenever a floor or chapter
     * changes.
     */
    private final void updateBattle() {
        // Clears animFrame, so none of the exit or move checks below, which all need it nonzero,
        // can fire this tick.
        if (animData2[3] == -14) {
            animFrame = 0;
        }
        // A negative counters[2] drops images, buffers and per-chapter state and hands control to
        // screen 2.
        if ((counters[2] < 0) && super.timer == 0) {
            releaseImages();
            releaseBuffers();
            resetState();
            cooldownTimer = 0;
            cursor = 0;
            battleOver = false;
            damageBuffer = null;
            bossAlive = false;
            background = null;
            bannerIndex = 0;
            GameCanvas.nextScreen = 2;
        } else if (bossAlive && (super.timer == 0)) {
            // First tick: only lastDoor is picked, byte 1 for kind 0 and byte 2 otherwise, the
            // same rule startLevel uses; loading waits for the next tick.
            if (!bossAwake) {
                bossAwake = true;
                if (cellTypes[chapter][0] != 0) {
                    lastDoor = cellTypes[chapter][2];
                } else {
                    lastDoor = cellTypes[chapter][1];
                }
            } else {
                // Second tick: movement and animation state are reset before the new chapter is
                // built.
                bossAlive = false;
                aimDir = 0;
                animFrame = 0;
                fadeLevel = 0;
                releaseBuffers();
                playerState[5] = -15;
                animData2[2] = -15;
                animData2[3] = -13;
                counters[16] = 0;
                playerState[1] = 0;
                playerState[2] = 0;
                playerState[3] = 0;
                // Facing 4 or -3 gives frame 0 and any other facing gives 24; units use the same
                // split for animIndex.
                playerState[0] = playerState[4] != 4 && playerState[4] != -3 ? (byte) 24 : (byte) 0;

                // Kind 0 loads no room and clears lastSkill, so no floor is active.
                if (cellTypes[chapter][0] == 0) {
                    releaseImages();
                    lastSkill = -1;
                    damageBuffer = null;
                    bossAlive = false;
                } else if (cellTypes[chapter][0] == 4) {
                    if (chapter == 5) {
                        playMusic((byte) 1, (byte) -1, (byte) -1);
                        currentTrack = -1;
                    }
                    grid = null;
                    loadRoom(cellTypes[chapter][5]);
                    // Chapters 0, 3, 7, 12 and 13 keep the current player position. Others place
                    // the player at the doorTable[level] point for the side that the record lists
                    // for animPhase, the direction of arrival. For example, doorTable[level][8] =
                    // 2 and [9] = 5 with side -4 give playerX 144 and playerY 120.
                    if (chapter != 0 && chapter != 3 && chapter != 7 && chapter != 12 && chapter != 13) {
                        // entry position depends on the direction the player came from
                        switch (cellTypes[chapter][12 + directionToIndex((int) animPhase) * 3]) {
                            default:
                                break;
                            case -4:
                                playerX = (short) (48 * (1 + doorTable[level][8]));
                                playerY = (short) (24 * (doorTable[level][9]));
                                playerState[4] = -4;
                                break;
                            case -3:
                                playerX = (short) (48 * (doorTable[level][4] + 1));
                                playerY = (short) (24 * (doorTable[level][5] + 3));
                                playerState[4] = -3;
                                break;
                            case 3:
                                playerX = (short) (48 * (doorTable[level][10]));
                                playerY = (short) (24 * (doorTable[level][11]));
                                playerState[4] = 3;
                                break;
                            case 4:
                                playerX = (short) (48 * (doorTable[level][6]));
                                playerY = (short) (24 * (3 + doorTable[level][7]) + 12);
                                playerState[4] = 4;
                                break;
                        }
                    }
                    // Bytes 6 to 9 of the record give the four open-side flags directly, instead
                    // of deriving them from a grid.
                    freezeFlag = cellTypes[chapter][6] == 1;
                    burnFlag = cellTypes[chapter][7] == 1;
                    attackPressed = cellTypes[chapter][8] == 1;
                    confuseFlag = cellTypes[chapter][9] == 1;
                    targetX = playerX;
                    targetY = playerY;
                } else if (cellTypes[chapter][0] == 2) {
                    counters[16] = 0;
                    lastSkill = 0;
                    pathBuffer = null;
                    eventData = null;
                    loadLevel((int) cellTypes[chapter][7]);
                    // Open-side flags come from the four neighbours of the current cell (up, left,
                    // right, down); a neighbour outside the grid counts as closed.
                    freezeFlag = curRow > 0 && grid[curRow - 1][curCol] != 0;
                    burnFlag = curCol > 0 && grid[curRow][curCol - 1] != 0;
                    attackPressed = curCol < grid[curRow].length - 1 && grid[curRow][curCol + 1] != 0;
                    confuseFlag = curRow < grid.length - 1 && grid[curRow + 1][curCol] != 0;
                    // Room equals byte 5 times 5 plus the cell value minus 1; for example, set 1
                    // and cell value 3 give room 7.
                    loadRoom((byte) (cellTypes[chapter][5] * 5 + grid[curRow][curCol] - 1));
                    byte l = (byte) (grid[curRow][curCol] - 1);
                    // The player starts at the same doorTable point used for arrival side -4.
                    playerX = (short) (48 * (1 + doorTable[l][8]));
                    playerY = (short) (24 * (doorTable[l][9]));
                    targetX = playerX;
                    targetY = playerY;
                    byte b13;
                    if (chapter != 0) {
                        charIndex = 0;
                        // Floor banner. labelTexts has one entry, so byte 5 must be 0 here; the
                        // number shown is the floor counted from 1.
                        message = new StringBuffer().append(labelTexts[cellTypes[chapter][5]]).append("      \u7b2c").append(cellTypes[chapter][7] + 1).append("\u5c42").toString();
                        super.timer = 20;

                        playMusic((byte) 0, (byte) 3, (byte) -1);
                    }

                    // per floor: three bytes, or an encounter table terminated by a chance >= 100
                    short t = (short) 6;
                    // Parses each floor row from byte 7 onward. A zero chance means a three-byte
                    // row; otherwise thresholds are counted until one reaches 100. For example,
                    // chance 30 with thresholds 40 then 100 gives g = 1, two entries and a
                    // nine-byte row, and t advances by 9.
                    pathBuffer = new byte[cellTypes[chapter][6]][];
                    int o;
                    for (o = 0; o < pathBuffer.length; o++) {
                        if (cellTypes[chapter][t + 3] == 0) {
                            pathBuffer[o] = new byte[3];
                            System.arraycopy(cellTypes[chapter], t + 1, pathBuffer[o], 0, 3);
                            t = (short) (t + 3);
                        } else {
                            byte g = 0;
                            while (cellTypes[chapter][t + 3 + g * 3 + 1] < 100)
                                g = (byte) (g + 1);
                            b13 = (byte) (g + 1);
                            pathBuffer[o] = new byte[3 + b13 * 3];
                            System.arraycopy(cellTypes[chapter], t + 1, pathBuffer[o], 0, pathBuffer[o].length);
                            t = (short) (t + (3 + b13 * 3));
                        }
                    }
                    // The event block starts right after the last floor row.
                    eventOffset = (short) (t + 1);
                    // Items for kinds 0 and 1 are placed now only if the first floor is also the
                    // last. Otherwise a three-byte placeholder is kept, and the items are placed
                    // when the last floor is reached.
                    if ((cellTypes[chapter][eventOffset] == 0
                            || cellTypes[chapter][eventOffset] == 1)
                            && lastSkill == pathBuffer.length - 1) {
                        eventData = new byte[2 + (cellTypes[chapter][eventOffset + 1] << 2)];
                        eventData[0] = cellTypes[chapter][eventOffset];
                        eventData[1] = cellTypes[chapter][eventOffset + 1];
                        damageBuffer = new byte[cellTypes[chapter][eventOffset + 1]];
                        for (o = 0; o < damageBuffer.length; o++) {
                            // Rejection sampling draws cells until one is nonzero and is not the
                            // cell at column sceneId, row sceneStep. Columns are drawn from the
                            // width of row 0, so every row must have that width. At least one
                            // other nonzero cell must exist for the loop to finish.
                            byte j = (byte) GameCanvas.randomBetween(0, grid.length - 1);
                            b13 = (byte) GameCanvas.randomBetween(0, grid[0].length - 1);
                            while (grid[j][b13] == 0
                                    || (b13 == sceneId && j == sceneStep)) {
                                j = (byte) GameCanvas.randomBetween(0, grid.length - 1);
                                b13 = (byte) GameCanvas.randomBetween(0, grid[0].length - 1);
                            }
                            eventData[2 + (o << 2)] = cellTypes[chapter][eventOffset + 2 + (o << 1)];
                            eventData[2 + (o << 2) + 1] = cellTypes[chapter][eventOffset + 2 + (o << 1) + 1];
                            eventData[2 + (o << 2) + 2] = b13;
                            eventData[2 + (o << 2) + 3] = j;
                            damageBuffer[o] = 0;
                        }
                    } else {
                        damageBuffer = new byte[1];
                        eventData = new byte[]{
                                cellTypes[chapter][eventOffset],
                                cellTypes[chapter][eventOffset + 1],
                                cellTypes[chapter][eventOffset + 2]};
                    }

                    // This condition reduces to chapters 14 and 16.
                    if (chapter != 4 && (chapter == 14 || chapter == 16)) {
                        dialogOpen = true;
                    }
                } else if (cellTypes[chapter][0] == 3) {
                    // Kind 3 layout: byte 4 is the room, reloaded only if it differs from the
                    // current one, and byte 5 is the group count. Three bytes per group follow,
                    // the third being the unit count, then five bytes per unit: facing, column,
                    // row, x offset and y offset.
                    grid = null;
                    if (currentRoom != cellTypes[chapter][4]) {
                        loadRoom(cellTypes[chapter][4]);
                    }
                    byte[] ei = new byte[cellTypes[chapter][5] * 3];
                    byte udCount = 0;
                    int ui;
                    for (ui = 0; ui < cellTypes[chapter][5]; ui++) {
                        ei[ui * 3] = cellTypes[chapter][5 + ui * 3 + 1];
                        ei[ui * 3 + 1] = cellTypes[chapter][5 + ui * 3 + 2];
                        ei[ui * 3 + 2] = cellTypes[chapter][5 + ui * 3 + 3];
                        udCount = (byte) (udCount + ei[ui * 3 + 2]);
                    }
                    // loadUnits must size the per-unit arrays to at least udCount, because the
                    // loop below writes that many slots.
                    loadUnits(ei);

                    for (ui = 0; ui < udCount; ui++) {
                        actionType2[ui] = cellTypes[chapter][5 + cellTypes[chapter][5] * 3 + ui * 5 + 1];
                        animIndex[ui] = actionType2[ui] != 4
                                && actionType2[ui] != -3 ? (byte) (sprites2[dropChance[ui]].data.length >> 1) : 0;
                        frameTick[ui] = 0;
                        // For example, column 3 with offset 10 gives x 154, and row 4 with offset
                        // 6 gives y 102.
                        enemyX[ui] = (short) (cellTypes[chapter][5 + cellTypes[chapter][5] * 3 + ui * 5 + 2] * 48
                                + cellTypes[chapter][5 + cellTypes[chapter][5] * 3 + ui * 5 + 4]);
                        enemyY[ui] = (short) (cellTypes[chapter][5 + cellTypes[chapter][5] * 3 + ui * 5 + 3] * 24
                                + cellTypes[chapter][5 + cellTypes[chapter][5] * 3 + ui * 5 + 5]);
                    }
                }
            }
        } else if (cellTypes[chapter][0] == 4) {
            // A kind-4 room is left when the move direction matches the facing and that side has
            // an exit. animPhase remembers the side so that the next chapter can pick its entry
            // point.
            if (animFrame != 0
                    && playerState[4] == animFrame
                    && cellTypes[chapter][10 + directionToIndex((int) playerState[4]) * 3] != -127) {
                animPhase = playerState[4];
                chapter = cellTypes[chapter][10 + directionToIndex((int) playerState[4]) * 3];
                if (chapter == 11) {
                    animStartTime = -1L;
                }
                animFrame = 0;
                aimDir = 0;
                bossAlive = true;
                bossAwake = false;
            }
        } else if (cellTypes[chapter][0] == 3) {
            // Kind 3 ends when playerState[2] is 0 or 3 and animData2[3] is -13, and play
            // continues at the chapter in byte 3.
            if ((playerState[2] == 0 || playerState[2] == 3)
                    && animData2[3] == -13) {
                chapter = cellTypes[chapter][3];
                bossAlive = true;
                bossAwake = false;
            }
        } else if (cellTypes[chapter][0] == 2) {
            byte nc = -1;
            // Completion is checked only while lastDoor and pendingInput are both -1. Every
            // damageBuffer flag must be 1, and then byte 3 gives the next chapter.
            if (lastDoor == -1 && super.pendingInput == -1) {
                boolean allDefeated = true;
                if (damageBuffer != null) {
                    for (int i = 0; i < damageBuffer.length; i++) {
                        if (damageBuffer[i] == 0) {
                            allDefeated = false;
                            break;
                        }
                    }
                } else {
                    allDefeated = false;
                }
                if (allDefeated) {
                    nc = cellTypes[chapter][3];
                    battleEnded = false;
                }
            }
            if (nc != -1) {
                animPhase = playerState[4];
                chapter = nc;
                bossAlive = true;
                bossAwake = false;
                return;
            }
            // When moving forward in a corridor, this works out the cell it leads to: 3 is up, 4
            // right, -4 left and -3 down.
            if (animFrame != 0
                    && aimDir == animFrame
                    && playerState[4] == animFrame) {
                byte ti = curCol;
                byte tj = curRow;
                if (aimDir == 3) {
                    tj--;
                } else if (aimDir == 4) {
                    ti++;
                } else if (aimDir == -4) {
                    ti--;
                } else if (aimDir == -3) {
                    tj++;
                }
                int m;
                // Reaching the goal cell moves to the next floor if there is one; the player
                // enters that floor at the doorTable point for the side they came in on.
                if (ti == goalCol
                        && tj == goalRow) {
                    releaseBuffers();
                    // lastSkill counts floors from 0, so this holds while pathBuffer still has a
                    // further row.
                    if (lastSkill < cellTypes[chapter][6] - 1) {
                        lastSkill++;
                        m = pathBuffer[lastSkill][0];
                        loadLevel(m);
                        freezeFlag = curRow > 0 && grid[curRow - 1][curCol] != 0;
                        burnFlag = curCol > 0 && grid[curRow][curCol - 1] != 0;
                        attackPressed = curCol < grid[curRow].length - 1 && grid[curRow][curCol + 1] != 0;
                        confuseFlag = curRow < grid.length - 1 && grid[curRow + 1][curCol] != 0;
                        byte n = (byte) (grid[curRow][curCol] - 1);
                        switch (animFrame) {
                            case -4:
                                attackPressed = true;
                                playerX = (short) (48 * (1 + doorTable[n][8]));
                                playerY = (short) (24 * (doorTable[n][9]));
                                break;
                            case -3:
                                freezeFlag = true;
                                playerX = (short) (48 * (doorTable[n][4] + 1));
                                playerY = (short) (24 * (doorTable[n][5] + 3) + 12);
                                break;
                            case 3:
                                confuseFlag = true;
                                playerX = (short) (48 * (doorTable[n][10]));
                                playerY = (short) (24 * doorTable[n][11]);
                                break;
                            case 4:
                                burnFlag = true;
                                playerX = (short) (48 * (doorTable[n][6]));
                                playerY = (short) (24 * (3 + doorTable[n][7]) + 12);
                                break;
                        }

                        loadRoom((byte) (cellTypes[chapter][5] * 5 + grid[curRow][curCol] - 1));
                        freezeFlag = curRow > 0 && grid[curRow - 1][curCol] != 0;
                        burnFlag = curCol > 0 && grid[curRow][curCol - 1] != 0;
                        attackPressed = curCol < grid[curRow].length - 1 && grid[curRow][curCol + 1] != 0;
                        confuseFlag = curRow < grid.length - 1 && grid[curRow + 1][curCol] != 0;
                        targetX = playerX;
                        targetY = playerY;
                        animFrame = 0;
                        // The banner shows the new floor counted from 1. The nonzero timer blocks
                        // the transition branches, which need it at 0.
                        message = new StringBuffer().append(labelTexts[cellTypes[chapter][5]]).append("      \u7b2c").append(lastSkill + 1).append("\u5c42").toString();
                        super.timer = 20;
                        // Arriving on the last floor places the kind 0 and 1 items, using the same
                        // rejection sampling as on chapter load.
                        if (lastSkill == pathBuffer.length - 1) {
                            if (cellTypes[chapter][eventOffset] == 0
                                    || cellTypes[chapter][eventOffset] == 1) {
                                System.out.println("generate items on battle field.");
                                eventData = new byte[2 + (cellTypes[chapter][eventOffset + 1] << 2)];
                                eventData[0] = cellTypes[chapter][eventOffset];
                                eventData[1] = cellTypes[chapter][eventOffset + 1];
                                damageBuffer = new byte[cellTypes[chapter][eventOffset + 1]];
                                for (m = 0; m < damageBuffer.length; m++) {
                                    byte j2 = (byte) GameCanvas.randomBetween(0, grid.length - 1);
                                    byte i2 = (byte) GameCanvas.randomBetween(0, grid[0].length - 1);
                                    while (grid[j2][i2] == 0
                                            || (i2 == sceneId && j2 == sceneStep)) {
                                        j2 = (byte) GameCanvas.randomBetween(0, grid.length - 1);
                                        i2 = (byte) GameCanvas.randomBetween(0, grid[0].length - 1);
                                    }
                                    eventData[2 + (m << 2)] = cellTypes[chapter][eventOffset + 2 + (m << 1)];
                                    eventData[2 + (m << 2) + 1] = cellTypes[chapter][eventOffset + 2 + (m << 1) + 1];
                                    eventData[2 + (m << 2) + 2] = i2;
                                    eventData[2 + (m << 2) + 3] = j2;
                                    damageBuffer[m] = 0;
                                }
                            }
                        }
                        return;
                    }
                    // Kind 3 event: trying to enter the goal on the last floor sets lastDoor and
                    // marks the event done instead of moving.
                    if (eventData[0] == 3
                            && lastSkill == pathBuffer.length - 1) {
                        lastDoor = eventData[2];
                        damageBuffer[0] = 1;
                        return;
                    }
                }
            }
            // A kind 2 event fires when counters[16] reaches the count in eventData[1]; for
            // example, 5 against a count of 5 fires.
            if (eventData[0] == 2
                    && counters[16] >= eventData[1]) {
                fadeLevel = 0;
                lastDoor = eventData[2];
                damageBuffer[0] = 1;
            }
            // Interaction on the last floor needs a hit slot, key 16 held, and the unit placed
            // diagonally by facing. Facing 4 needs smaller x and larger y, facing 3 smaller x and
            // smaller y, facing -3 larger x and larger y, and facing -4 larger x and smaller y.
            // eventIndex is the item whose unit was loaded on entering its cell.
            if (lastSkill == pathBuffer.length - 1
                    && hitTarget != -1
                    && isKeyHeld(16, (byte) 1)
                    && ((playerState[4] == 4
                    && enemyX[hitTarget] < playerX
                    && enemyY[hitTarget] > playerY)
                    || (playerState[4] == 3
                    && enemyX[hitTarget] < playerX
                    && enemyY[hitTarget] < playerY)
                    || (playerState[4] == -3
                    && enemyX[hitTarget] > playerX
                    && enemyY[hitTarget] > playerY)
                    || (playerState[4] == -4
                    && enemyX[hitTarget] > playerX
                    && enemyY[hitTarget] < playerY))) {
                // For kind 1, the item's byte is moved to the end of enemyList (removed first, so
                // it appears once) and the unit's hp is set to -1; for other kinds the unit turns
                // to match the player's facing.
                if (eventData[0] == 1) {
                    enemyList.removeElement(new Byte(eventData[2 + (eventIndex << 2)]));
                    enemyList.addElement(new Byte(eventData[2 + (eventIndex << 2)]));
                    enemyHp[hitTarget] = -1;
                } else {
                    actionType2[hitTarget] = GameCanvas.directionType(playerState[4]);
                    animIndex[hitTarget] = actionType2[hitTarget] != 4
                            && actionType2[hitTarget] != -3 ? (byte) (sprites2[dropChance[hitTarget]].data.length >> 1) : 0;
                }
                // The item's second byte becomes lastDoor, and its flag is set so that completion
                // can be reached.
                lastDoor = eventData[2 + (eventIndex << 2) + 1];
                damageBuffer[eventIndex] = 1;
            }
            // Ordinary move once the facing matches animFrame and nothing else is pending: from a
            // corridor the player enters the next cell, and from a cell they enter a corridor.
            if (!bossAlive
                    && lastDoor == -1
                    && animFrame != 0
                    && playerState[4] == animFrame) {
                releaseBuffers();
                boolean noBattle = true;
                // Room set of the current room; for example, room 12 gives 2.
                byte floor = (byte) (currentRoom / 5);
                byte room;
                if (aimDir != 0) {
                    // If the direction was reversed in the corridor, curCol and curRow are left
                    // unchanged and the player returns to the cell they left.
                    if (aimDir == animFrame) {
                        if (aimDir == 3) {
                            curRow--;
                        } else if (aimDir == 4) {
                            curCol++;
                        } else if (aimDir == -4) {
                            curCol--;
                        } else if (aimDir == -3) {
                            curRow++;
                        }
                    }
                    freezeFlag = curRow > 0 && grid[curRow - 1][curCol] != 0;
                    burnFlag = curCol > 0 && grid[curRow][curCol - 1] != 0;
                    attackPressed = curCol < grid[curRow].length - 1 && grid[curRow][curCol + 1] != 0;
                    confuseFlag = curRow < grid.length - 1 && grid[curRow + 1][curCol] != 0;
                    aimDir = 0;
                    byte n = (byte) (grid[curRow][curCol] - 1);

                    // Cell rooms use offsets taken from the cell value, while corridors use
                    // offsets 3 and 4.
                    room = (byte) (floor * 5 + n);
                    // The entry point depends on the move direction and uses the same doorTable
                    // columns as on chapter load.
                    switch (animFrame) {
                        case -4:
                            playerX = (short) (48 * (1 + doorTable[n][8]));
                            playerY = (short) (24 * (doorTable[n][9]));
                            break;
                        case -3:
                            playerX = (short) (48 * (doorTable[n][4] + 1));
                            playerY = (short) (24 * (doorTable[n][5] + 3) + 12);
                            break;
                        case 3:
                            playerX = (short) (48 * (doorTable[n][10]));
                            playerY = (short) (24 * doorTable[n][11]);
                            break;
                        case 4:
                            playerX = (short) (48 * (doorTable[n][6]));
                            playerY = (short) (24 * (3 + doorTable[n][7]) + 12);
                            break;
                    }
                    // Entering the cell of an open item on the last floor loads its single unit
                    // instead of a random encounter. The unit type is the item's first byte for
                    // kind 0 and 9 for kind 1.
                    if ((eventData[0] == 0 || eventData[0] == 1)
                            && lastSkill == pathBuffer.length - 1) {
                        for (byte k2 = 0; k2 < eventData[1]; k2++) {
                            if (curCol == eventData[2 + (k2 << 2) + 2]
                                    && curRow == eventData[2 + (k2 << 2) + 3]
                                    && damageBuffer[k2] == 0) {
                                eventIndex = k2;
                                loadUnits(new byte[]{eventData[0] == 0 ? eventData[2 + (k2 << 2)] : (byte) 9, 1, 1});

                                noBattle = false;
                                break;
                            }
                        }
                    }
                } else {
                    // stepping into the corridor between two cells
                    aimDir = animFrame;
                    // Corridor open sides: a vertical corridor sets the up, down and right flags,
                    // and a horizontal one sets the left and right flags.
                    freezeFlag = animFrame == 3
                            || animFrame == -3;
                    confuseFlag = freezeFlag;
                    burnFlag = !freezeFlag;
                    if (aimDir != 3
                            && aimDir != -3) {
                        attackPressed = burnFlag;
                    } else {
                        attackPressed = true;
                    }
                    // Horizontal corridors use room offset 3 and vertical ones offset 4. The start
                    // point depends on the direction; for example, moving 4 starts at (384, 156).
                    if (aimDir != 4
                            && aimDir != -4) {
                        room = (byte) (floor * 5 + 4);
                        playerX = (short) (aimDir == 3 ? 384 : 96);
                        playerY = (short) (aimDir == 3 ? 312 : 156);
                    } else {
                        room = (byte) (floor * 5 + 3);
                        playerX = (short) (aimDir == 4 ? 384 : 96);
                        playerY = (short) (aimDir == 4 ? 156 : 312);
                    }
                }
                // Random encounter roll against the floor's chance in byte 2; it is skipped when
                // an item unit was loaded.
                if (noBattle
                        && GameCanvas.randomBetween(1, 100) <= pathBuffer[lastSkill][2]) {
                    // pick an entry of the encounter table by cumulative chance
                    byte n = 3;
                    // Walks the cumulative thresholds: a roll of 75 with thresholds 60 and 100
                    // skips the first entry and picks the second. The final threshold of at least
                    // 100 guarantees the walk stops.
                    byte roll = (byte) GameCanvas.randomBetween(1, 100);
                    while (roll > pathBuffer[lastSkill][n]) {
                        n += 3;
                    }
                    byte unitType = pathBuffer[lastSkill][n + 1];
                    byte unitParam = pathBuffer[lastSkill][n + 2];
                    // Units spawn only on arrival in a cell, so a corridor step may use up the
                    // roll without spawning. The count grows with the cell value: 1 gives 1 to 3,
                    // 2 gives 3 to 7 and others give 5 to 9. At most 15 are loaded per loadUnits
                    // call, and any excess is kept in fadeLevel.
                    if (aimDir == 0) {
                        if (grid[curRow][curCol] == 1) {
                            fadeLevel = (byte) (2 + GameCanvas.randomBetween(-1, 1));
                        } else if (grid[curRow][curCol] == 2) {
                            fadeLevel = (byte) (5 + GameCanvas.randomBetween(-2, 2));
                        } else {
                            fadeLevel = (byte) (7 + GameCanvas.randomBetween(-2, 2));
                        }
                        if (fadeLevel > 0) {
                            if (fadeLevel > 15) {
                                loadUnits(new byte[]{unitType, unitParam, 15});
                                fadeLevel = (byte) (fadeLevel - 15);
                            } else {
                                loadUnits(new byte[]{unitType, unitParam, fadeLevel});
                                fadeLevel = 0;
                            }
                        }
                    }
                }
                loadRoom(room);
                // Each unit's facing and position are re-rolled until isInHeadZone accepts it;
                // units of kind 9 are always placed at the map centre.
                if (animIndex != null) {
                    for (byte u = 0; u < animIndex.length; u++) {
                        while (!isInHeadZone(enemyX[u], enemyY[u])) {
                            actionType2[u] = (new byte[]{4,
                                    -3, 3, -4})[GameCanvas.randomBetween(0, 3)];
                            animIndex[u] = actionType2[u] != 4
                                    && actionType2[u] != -3 ? (byte) (sprites2[dropChance[u]].data.length >> 1) : 0;
                            enemyX[u] = (short) (enemyKinds[u] == 9 ? mapWidth >> 1 : GameCanvas.randomBetween(0, mapWidth));
                            enemyY[u] = (short) (enemyKinds[u] == 9 ? mapHeight >> 1 : GameCanvas.randomBetween(0, mapHeight));
                        }
                    }
                }
                targetX = playerX;
                targetY = playerY;
            }
        }
    }

    /**
     * Sets up a chapter for play. The static tables are fetched once, on the first call, then
     * lastDoor is picked by the chapter's kind and camera, shake and per-screen state are reset.
     * Setting bossAlive and bossAwake both true makes the next updateBattle with timer 0 run the
     * loading step directly. The view is set to 240 by 256 at (0, 64), and screen 3 is requested.
     */
    private final void startLevel(byte i) {
        if (cellTypes == null) {
            cellTypes = LevelData.cellTypes;
            frameData2 = FrameTable.frameData;
            dialogueTypes = TextTable.dialogueTypes;
            dialogLines = TextTable.dialogLines;
            actionTable = PageTable.actionTable;
        }
        chapter = i;
        lastDoor = cellTypes[chapter][0] == 0 ? cellTypes[chapter][1]
                : cellTypes[chapter][2];

        frameTimer = 0;
        cameraX = 0;
        cameraY = 0;
        shakeX = 0;
        shakeY = 0;
        bossAlive = true;
        bossAwake = true;
        super.viewWidth = 240;
        super.viewHeight = 256;
        super.viewX = 0;
        super.viewY = 64;
        targetX = playerX;
        targetY = playerY;
        comboCount = 0;
        flashStep = 0;
        autoMoving = false;
        needsRedraw = false;
        fadeState = -1;
        background = null;
        message = "";
        GameCanvas.nextScreen = 3;
    }
}
