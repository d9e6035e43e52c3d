/*
 * Draws the intro credits, an isometric minimap and a bar-wipe screen fade for a 240x320 canvas,
 * all onto the shared graphics context from GameCanvas. drawIntro runs once per frame in three
 * stages: a credit scroll, then a logo and text fade, then it sets finishedIntro so a key press
 * can move to game state 9. loadLevel fills grid from a fixed scene table and sets the start cell,
 * goal cell and neighbour flags, which drawBoard then reads every frame. resetBars must fill
 * barHeights before updateFade runs either wipe.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    // ---- Intro/credits state ----
    private SpriteSheet guideEntity;
    /**
     * Three colour components (red, green, blue) per credit line. They start at 255, so each line
     * is white on the white background and hidden until it scrolls into the fade band.
     */
    private short[] creditLayout = null;
    private byte creditIndex = 0;
    private Image logoImage;
    /**
     * Top y of the first credit line. It drops by 2 each frame, so starting from 300 the scroll
     * stage ends after 346 frames, once it falls below -390.
     */
    private int delay = 300;

    // ---- Game / match state ----
    private byte[][] grid;
    private byte[][] gridMarks;
    private byte sceneId;
    private byte sceneStep;
    private byte goalCol;
    private byte goalRow;
    private byte chapter = -1;
    private boolean bossAlive;
    private byte curCol;
    private byte curRow;
    private byte aimDir;

    // ---- Fade screen ----
    private byte fadeState = -1;
    private byte fadeCounter = 0;
    private boolean blanked = false;

    // ---- Render context ----
    private byte[] barHeights = new byte[15];
    private Font font = Font.getFont(0, 0, 8);
    private boolean fontReady = false;
    private byte[][] cellTypes;
    private String message;

    private boolean freezeFlag;
    private boolean burnFlag;
    private boolean attackPressed;
    private boolean confuseFlag;

    // ---- Shared sprite resources ----
    private SpriteSheet menuSprite;

    // Tile symbols (symbol.png).
    private Image overlayImage;

    // Ending image (over.png).
    private Image background;

    private final void drawIntro() {
        int counter;
        if (graphics == null) {
            if (!musicStarted) {
                playMusic((byte) 0, (byte) 0, (byte) -1);
            }
            // Key bit 1024 is accepted only after the logo fade has set finishedIntro, so the
            // credits cannot be skipped.
            if (isKeyPressed(1024, (byte) 1) && finishedIntro) {
                // Clear intro/credits resources before entering the game state.
                GameCanvas.gameState = 9;
                creditLayout = null;
                logoImage = null;
                creditIndex = 0;
                return;
            }
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            guideEntity.drawFrame(graphics, guideEntity.getFrame(5, 0), 120, 160, false, false);
            if (!finishedIntro) {
                graphics.fillRect(192, 308, 48, 12);
            }
            // On the first frame the method only allocates the colours and returns; drawing starts
            // on the next frame.
            if (creditLayout == null) {
                creditLayout = new short[creditNames.length * 3];
                for (counter = 0; counter < creditLayout.length; counter++) {
                    creditLayout[counter] = (short) 255;
                }
                return;
            }
            if (delay >= -390) {
                graphics.setClip(0, 145, 240, 155);
                // Underline length for each credit index, centred on x=120. Only the heading
                // indices listed in the switch below use a non-zero entry.
                short[] width = new short[]{180, 0, 0, 60, 0, 0, 40, 0, 0, 0, 40, 0, 0, 80, 0, 0, 0, 60, 0, 0, 60, 0};
                graphics.setFont(font);
                for (counter = 0; counter < creditNames.length; counter++) {
                    graphics.setColor(creditLayout[counter * 3], creditLayout[counter * 3 + 1], creditLayout[counter * 3 + 2]);
                    graphics.drawString(creditNames[counter], 120, delay + counter * 25, 17);
                    switch (counter) {
                        case 0:
                        case 3:
                        case 6:
                        case 10:
                        case 13:
                        case 17:
                        case 20:
                            graphics.drawLine(120 - width[counter] / 2, delay + counter * 25 + 20, 120 + width[counter] / 2, delay + counter * 25 + 20);
                            break;
                        default:
                            break;
                    }
                    // Lines below y=280 stay white. Between 280 and 170 they darken by 20 per
                    // frame to black (255 clamps to 0 after 13 frames). Above 170 they lighten
                    // back to white and vanish into the background.
                    if (delay + counter * 25 <= 280) {
                        if (delay + counter * 25 <= 170) {
                            for (int i = 0; i < 3; i++) {
                                creditLayout[counter * 3 + i] = (short) (creditLayout[counter * 3 + i] + 20);
                                if (creditLayout[counter * 3 + i] >= 255) {
                                    creditLayout[counter * 3 + i] = (short) 255;
                                }
                            }
                        } else {
                            for (int i = 0; i < 3; i++) {
                                creditLayout[counter * 3 + i] = (short) (creditLayout[counter * 3 + i] - 20);
                                if (creditLayout[counter * 3 + i] <= 0) {
                                    creditLayout[counter * 3 + i] = (short) 0;
                                }
                            }
                        }
                    }
                }
                delay -= 2;
                return;
            }
            String[] lines = new String[]{"\u5317\u4eac\u6570\u5b57\u987d\u77f3", "\u65e0\u7ebf\u79d1\u6280\u6709\u9650\u516c\u53f8", "\u8363\u8a89\u51fa\u54c1"};
            // The logo loads on one frame and is first drawn on the next.
            if (logoImage == null) {
                logoImage = loadImage("logo_team.png", null);
                return;
            }
            // The next value goes to fillScreenRegion on each frame, so the white overlay steps
            // from 240 down to 0 over nine frames before finishedIntro is set.
            short[] logoAlpha = new short[]{240, 210, 180, 150, 120, 90, 60, 30, 0};
            graphics.drawImage(logoImage, 120, 170, 17);
            graphics.setColor(0);
            graphics.setFont(font);
            for (int i = 0; i < lines.length; i++) {
                // Text lines sit 10 px below the logo and 20 px apart.
                graphics.drawString(lines[i], 120, 170 + logoImage.getHeight() + 10 + i * 20, 17);
            }
            if (creditIndex < logoAlpha.length) {
                fillScreenRegion(0, 150, 240, 150, logoAlpha[creditIndex], 0xFFFFFF);
                creditIndex++;
                return;
            }
            finishedIntro = true;
        }
    }

    /**
     * Always draws the frame and a black 62x62 map window. The cells are drawn only when
     * cellTypes[chapter][0] is 2 and bossAlive is false, so chapter must already hold a valid
     * index.
     */
    private final void drawBoard() {
        byte y;
        byte x;
        graphics.setClip(143, 122, 88, 101);
        menuSprite.drawFrame(graphics, menuSprite.getFrame(3, 0), 120, 192, false, false);

        graphics.setClip(155, 149, 62, 62);
        graphics.setColor(0);
        graphics.fillRect(155, 149, 62, 62);
        if (cellTypes[chapter][0] != 2 || bossAlive) {
            return;
        }

        // Outer index y is the row and inner index x is the column, matching the grid[row][col]
        // layout from loadLevel.
        byte numcol = (byte) grid.length;
        byte numy = (byte) grid[0].length;

        if (overlayImage == null) {
            overlayImage = loadImage("symbol.png", null);
        }
        for (y = 0; y < numcol; y++) {
            for (x = 0; x < numy; x++) {

                if (!(grid[y][x] == 0)) {
                    // Cells use source x 36 for the start cell, 54 for the goal and 0 otherwise.
                    // The position formula keeps the current cell fixed: with x=curCol and
                    // y=curRow the offsets cancel to (171,165), so the map scrolls around the
                    // player.
                    if (y == sceneStep && x == sceneId) {
                        graphics.drawRegion(overlayImage, 36, 0, 18, 9, 0, 140 + 31 + (curCol - curRow) * 18 + (18 * y - 18 * x), 134 + 31 + (curCol + curRow) * -9 + (9 * x + 9 * y), 20);
                    } else if (y == goalRow && x == goalCol) {
                        graphics.drawRegion(overlayImage, 54, 0, 18, 9, 0, 140 + 31 + (curCol - curRow) * 18 + (18 * y - 18 * x), 134 + 31 + (curCol + curRow) * -9 + (9 * x + 9 * y), 20);
                    } else {
                        graphics.drawRegion(overlayImage, 0, 0, 18, 9, 0, 140 + 31 + (curCol - curRow) * 18 + (18 * y - 18 * x), 134 + 31 + (curCol + curRow) * -9 + (9 * x + 9 * y), 20);
                    }
                }

                // A connector piece is drawn halfway toward the left or upper neighbour (plus or
                // minus 9 px across, 4 px up), only when both cells are non-zero, so gaps in the
                // grid show no link.
                if (x > 0) {
                    if (!(grid[y][x - 1] == 0) && !(grid[y][x] == 0)) {
                        graphics.drawRegion(overlayImage, 18, 0, 18, 9, SpriteSheet.getTransform(true, false), 140 + 31 + (curCol - curRow) * 18 + (18 * y - 18 * x) + 9, 134 + 31 + (curCol + curRow) * -9 + (9 * x + 9 * y) - 4, 20);
                    }
                }
                if (y > 0) {
                    if (!(grid[y - 1][x] == 0) && !(grid[y][x] == 0)) {
                        graphics.drawRegion(overlayImage, 18, 0, 18, 9, SpriteSheet.getTransform(false, false), 140 + 31 + (curCol - curRow) * 18 + (18 * y - 18 * x) - 9, 134 + 31 + (curCol + curRow) * -9 + (9 * x + 9 * y) - 4, 20);
                    }
                }
            }
        }
        graphics.setColor(255, 0, 0);
        // Draws a 3x3 red dot for the aim: 0 is the centre, and 3, -4, -3 and 4 pick the four
        // diagonal positions. Other values draw nothing.
        if (aimDir == 0) {
            graphics.fillRect(180 - 2, 167, 3, 3);
        } else if (aimDir == 3) {
            graphics.fillRect(180 - 11, 163, 3, 3);
        } else if (aimDir == -4) {
            graphics.fillRect(180 + 7, 163, 3, 3);
        } else if (aimDir == -3) {
            graphics.fillRect(180 + 7, 172, 3, 3);
        } else if (aimDir == 4) {
            graphics.fillRect(180 - 11, 172, 3, 3);
        }
    }

    private final void loadLevel(int level) {
        // Each scene lists its grid rows, then start {column,row}, then goal {column,row}. For
        // level 0 that gives a 3x3 grid, a start at column 2 row 0, and a goal at column 0 row 2.
        // level must be 0 to 3.
        byte[][][] scenes = {
                {{0, 1, 1}, {0, 2, 0}, {1, 4, 0}, {2, 0}, {0, 2}},
                {{0, 3, 2, 1}, {1, 4, 0, 1}, {0, 3, 2, 2}, {3, 0}, {0, 1}},
                {{0, 3, 2, 1, 2}, {0, 2, 0, 0, 1}, {0, 1, 4, 2, 2}, {1, 3, 0, 3, 0}, {4, 0}, {0, 3}},
                {{0, 0, 3, 3, 0}, {0, 0, 1, 2, 1}, {0, 3, 2, 0, 1}, {0, 2, 0, 2, 2}, {1, 3, 2, 1, 0}, {1, 0, 2, 1, 0}, {4, 2}, {0, 5}},
        };

        // Width comes from row 0 and the last two entries are dropped, so every row of a scene
        // must have the same length.
        grid = new byte[scenes[level].length - 2][scenes[level][0].length];
        gridMarks = new byte[scenes[level].length - 2][scenes[level][0].length];

        for (byte y = 0; y < grid.length; y++) {
            for (byte x = 0; x < grid[y].length; x++) {
                gridMarks[y][x] = 0;
                // Values 4 and above are replaced with randomInt(1, 3), so those cells vary
                // between loads.
                if (scenes[level][y][x] < 4) {
                    grid[y][x] = (byte) (scenes[level][y][x]);
                } else {
                    grid[y][x] = (byte) randomInt(1, 3);
                }
            }
        }

        sceneId = (byte) (scenes[level][scenes[level].length - 2][0]);
        sceneStep = (byte) (scenes[level][scenes[level].length - 2][1]);
        goalCol = (byte) (scenes[level][scenes[level].length - 1][0]);
        goalRow = (byte) (scenes[level][scenes[level].length - 1][1]);

        // The player starts on the scene's start cell.
        curCol = sceneId;
        curRow = sceneStep;

        // Each flag is true when the neighbour above, left, right or below is non-zero, and false
        // at the grid edge. For level 0, starting at column 2 row 0, only burnFlag is true
        // (grid[0][1] is 1).
        freezeFlag = curRow == 0 ? false : grid[curRow - 1][curCol] != 0;
        burnFlag = curCol == 0 ? false : grid[curRow][curCol - 1] != 0;
        attackPressed = curCol == (grid[curRow].length - 1) ? false : grid[curRow][curCol + 1] != 0;
        confuseFlag = curRow == (grid.length - 1) ? false : grid[curRow + 1][curCol] != 0;
        aimDir = 0;
    }

    /**
     * A value of 20 means a full 22 px bar in updateFade.
     */
    private final void resetBars(byte variable) {
        for (byte row = 0; row < 15; row++) {
            barHeights[row] = 20;
        }
    }

    /**
     * Runs only when subState is 0. fadeState -1 is idle and releases the ending image, 0 opens
     * the bars and 1 closes them.
     */
    private final void updateFade() {
        if (subState != 0) {
            return;
        }
        if (fadeState == -1) {
            background = null;
            return;
        }
        if (fadeState == 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            for (int row = 0; row < 15; row++) {
                // Fifteen 22 px rows cover 330 px, which is more than the 320 px screen. Row 0
                // shrinks first, and each later row starts only once the row above drops below 8,
                // which gives the cascade.
                graphics.fillRect(0, row * 22, 240, 22 * (barHeights[row]) / 20);
                if ((row > 0 && barHeights[row - 1] < 8 && barHeights[row] > 0) || (row == 0 && barHeights[0] > 0)) {
                    barHeights[row] = (byte) (barHeights[row] - 7);
                }
            }
            // Row 14 goes 20, 13, 6, -1, so the wipe ends once it passes below 4.
            if (barHeights[14] < 4) {
                fontReady = false;
                fadeState = -1;
            }
        } else if (fadeState == 1) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            for (int row = 0; row < 15; row++) {
                // Bars grow as 20 minus the height. Row 14 goes 20, 14, 8, 2, -4, so the check
                // below fires when the bars fully cover the screen.
                graphics.fillRect(0, row * 22, 240, 22 * (20 - (barHeights[row])) / 20);
                if ((row > 0 && barHeights[row - 1] < 11 && barHeights[row] > 0) || (row == 0 && barHeights[0] > 0)) {
                    barHeights[row] = (byte) (barHeights[row] - 6);
                }
            }
            if (barHeights[14] < -3) {
                fontReady = true;
                // When message contains the marker text, the ending image is loaded and fadeState
                // stays 1, so the black cover keeps being redrawn. Otherwise the fade returns to
                // idle.
                if (message != null && message.indexOf("\u7ed3\u675f") != -1) {
                    if (background == null) {
                        background = loadImage("over.png", null);
                    }
                } else {
                    fadeState = -1;
                }
            }
        }
        // After a completed close (fontReady true) with phase 0, the screen is held black,
        // fadeCounter is reset and blanked is set each frame.
        if (phase == 0 && fadeState != 1 && fadeState != 0 && fontReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            fadeCounter = 0;
            blanked = true;
        }
    }

}
