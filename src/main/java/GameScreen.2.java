/*
 * Loads a layered tile map from the resource "/map.bin" and draws it scrolled by the camera. It
 * also places door and corner sprites using doorTable, tints the play area with red flash and
 * white fade overlays, tests points against diamond-shaped zones, and steps through arc-drawn
 * effect animations one frame per call. loadMap fills roomTiles, roomFlags and the three dimension
 * fields heroX, heroY and heroDir, which drawScene then iterates, so a map must be loaded before
 * tiles appear. mode, difficulty and busy form a small state machine that updateEffect advances
 * once per call. graphics, cameraX, cameraY, hudOffset and doorTable are inherited from
 * GameCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private byte level;
    private boolean freezeFlag;
    private boolean burnFlag;
    private boolean attackPressed;
    private boolean confuseFlag;

    private Image mapTiles = null;
    private Image doorUpImage = null;
    private Image doorLeftImage = null;
    private Image doorRightImage = null;
    private Image cornerImage = null;

    /**
     * Indexed [layer][row][column]; each byte is a tile number in the mapTiles sheet, and -1 marks
     * an empty cell that is never drawn.
     */
    private byte[][][] roomTiles;
    /**
     * Same shape as roomTiles; each byte is passed unchanged as the transform argument of
     * drawRegion for the matching cell.
     */
    private byte[][][] roomFlags;
    /**
     * Set by loadMap to the row count of every layer and used by drawScene as its row loop bound.
     */
    private short heroX;
    /**
     * Set by loadMap to the column count of every layer.
     */
    private short heroY;
    /**
     * Set by loadMap to the number of layers; drawScene draws them in order, so later layers paint
     * over earlier ones.
     */
    private byte heroDir = 0;
    /**
     * Pixel width of the map, columns × 48; for example, 10 columns give 480.
     */
    private short mapWidth;
    /**
     * Pixel height of the map, rows × 24; for example, 8 rows give 192.
     */
    private short mapHeight;

    private boolean flashActive = false;
    private boolean battleOver2 = false;
    private short comboCount = 0;
    private short flashStep = 0;
    /**
     * Alpha values for the white fade, one per drawScene call while battleOver2 holds, indexed by
     * comboCount.
     */
    private short[] fadeLevels = {30, 70, 110, 150, 190, 230, 250};
    /**
     * Alpha values cycled by the red flash, rising to 120 and falling back, indexed by flashStep.
     */
    private short[] attackCurve = {30, 50, 80, 100, 120, 100, 80, 50};

    /**
     * 0 means no effect; 1, 2 and 3 select the branch in updateEffect, and each branch sets it
     * back to 0 when its frame counter ends.
     */
    private byte mode = 0;
    /**
     * Used by updateEffect as the frame counter of the current mode; it picks which frame is
     * drawn.
     */
    private byte difficulty;
    /**
     * While true, updateEffect keeps redrawing the same frame without advancing difficulty.
     */
    private boolean busy;
    /**
     * Element 4 is read by mode 3 as a direction code (4, -3, -4 or other).
     */
    private byte[] playerState;
    private short playerX;
    private short playerY;
    /**
     * When it equals 5, drawScene skips the first door image.
     */
    private byte chapter = -1;

    /**
     * 加载地图数据
     */
    private final void loadMap(int mapIndex) {
        // Cleared first so that a failure before allocation leaves both null, and drawScene then
        // skips all tile drawing.
        roomTiles = null;
        roomFlags = null;

        try {
            InputStream is = null;
            DataInputStream dis = null;

            is = this.getClass().getResourceAsStream("/map.bin");
            dis = new DataInputStream(is);

            // 跳过 mapIndex 个 4 字节，到达指定地图的偏移
            dis.skipBytes(mapIndex << 2);

            int address = dis.readInt(); // 读取地图地址
            // skipBytes is relative to the current position, which is just past the entry read, so
            // the map record starts at mapIndex×4 + 4 + address.
            dis.skipBytes(address); // 跳过到地图数据

            // The record header is three signed bytes: row count, column count, then layer count.
            // Values above 127 read as negative, and the resulting array allocation failure lands
            // in the generic catch.
            heroX = (short) dis.readByte();
            heroY = (short) dis.readByte();
            heroDir = dis.readByte();

            roomTiles = new byte[heroDir][heroX][heroY];
            roomFlags = new byte[heroDir][heroX][heroY];
            // Each cell is 48 pixels wide and 24 high, so pixel size is the cell count times
            // these.
            mapWidth = (short) (heroY * 48);
            mapHeight = (short) (heroX * 24);

            // For each layer, the file holds all tile bytes row by row, followed by all flag bytes
            // in the same order; reading must follow exactly this sequence.
            for (int k = 0; k < heroDir; k++) {
                for (int i = 0; i < roomTiles[k].length; i++) {
                    for (int j = 0; j < roomTiles[k][i].length; j++) {
                        roomTiles[k][i][j] = dis.readByte();
                    }
                }
                for (int i = 0; i < roomFlags[k].length; i++) {
                    for (int j = 0; j < roomFlags[k][i].length; j++) {
                        roomFlags[k][i][j] = dis.readByte();
                    }
                }
            }
        } catch (IOException err) {
            err.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 绘制场景地图、门、闪光效果等
     */
    private final void drawScene() {
        int drawX, drawY;

        // Until the tile sheet is set, nothing is drawn at all, not even the flash or fade
        // overlays.
        if (mapTiles == null) {
            return;
        }

        // Map pixel (0,0) appears on screen at minus the camera offset.
        drawX = -cameraX;
        drawY = -cameraY;

        if (roomTiles != null && roomFlags != null) {
            for (int z = 0; z < heroDir; z++) {
                // yIdx and xIdx are the cell's pixel offset inside the map: row × 24 and column ×
                // 48.
                int yIdx = 0;
                for (int x = 0; x < heroX; x++) {
                    int xIdx = 0;
                    for (int y = 0; y < heroY; y++) {
                        // Skips empty cells and cells whose top-left corner is outside x −48..240
                        // or y 40..320 after hudOffset. Only cells at or near the visible play
                        // area are drawn.
                        if (roomTiles[z][x][y] != -1
                                && drawX + xIdx >= -48 && drawX + xIdx <= 240
                                && drawY + hudOffset + yIdx >= 40 && drawY + hudOffset + yIdx <= 320) {
                            // The sheet holds width/48 tiles per row. The source column is the
                            // tile number modulo that count, and the source row is the quotient.
                            // With a 192-wide sheet (4 per row), tile 9 gives column 1 and row 2,
                            // so the source is (48, 48). Anchor 20 is TOP|LEFT.
                            graphics.drawRegion(mapTiles,
                                    (roomTiles[z][x][y]
                                            - (roomTiles[z][x][y] / (mapTiles.getWidth() / 48)) * (mapTiles.getWidth() / 48))
                                    * 48, (roomTiles[z][x][y] / (mapTiles.getWidth() / 48)) * 24, 48, 24,
                                    roomFlags[z][x][y], drawX + xIdx, drawY + hudOffset + yIdx, 20);
                        }
                        xIdx += 48;
                    }
                    yIdx += 24;
                }
            }

            // Each door sprite is drawn only while its flag is false. Its position comes from a
            // column/row pair in doorTable[level] (indices 4/5, 6/7, 8/9, 10/11), converted with
            // ×48 and ×24 plus fixed pixel adjustments.
            if (!freezeFlag && chapter != 5) {
                graphics.drawImage(doorUpImage,
                        drawX + doorTable[level][4] * 48,
                        drawY + hudOffset + (doorTable[level][5] - 1) * 24, 20);
            }
            if (!burnFlag) {
                // Transform 2 is the MIDP mirror transform, so this second door reuses doorUpImage
                // flipped horizontally.
                graphics.drawRegion(doorUpImage, 0, 0, doorUpImage.getWidth(), doorUpImage.getHeight(),
                        2,
                        drawX + doorTable[level][6] * 48,
                        drawY + hudOffset + (doorTable[level][7] - 1) * 24,
                        20);
            }
            if (!attackPressed) {
                graphics.drawImage(doorLeftImage,
                        drawX + doorTable[level][8] * 48 - 42 - 9,
                        drawY + hudOffset + doorTable[level][9] * 24 - 15, 20);
                // The corner sprite is also mirrored and drawn beside the left door image, offset
                // from the same doorTable cell.
                graphics.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2,
                        drawX + doorTable[level][8] * 48 - 44 - 51, drawY + hudOffset + doorTable[level][9] * 24 + 12 - 15,
                        20);
            }
            if (!confuseFlag) {
                graphics.drawImage(doorRightImage,
                        drawX + doorTable[level][10] * 48 - 27,
                        drawY + hudOffset + doorTable[level][11] * 24 - 14, 20);
                graphics.drawImage(cornerImage,
                        drawX + doorTable[level][10] * 48 - 27 + 22,
                        drawY + hudOffset + doorTable[level][11] * 24 - 14 + 13, 20);
            }
        }

        // Each call tints the 240×256 area below y=64 red using the next attackCurve alpha,
        // wrapping after 8 steps. Turning the flash off resets the step, so the next flash starts
        // at alpha 30.
        if (flashActive) {
            fillScreenRegion(0, 64, 240, 256, attackCurve[flashStep], 0x00FF0000);
            flashStep++;
            if (flashStep >= attackCurve.length) {
                flashStep = 0;
            }
        } else {
            flashStep = 0;
        }

        // comboCount picks the fade alpha. After 7 calls, it switches to an opaque white fill. It
        // keeps increasing and is never reset here.
        if (battleOver2) {
            if (comboCount >= fadeLevels.length) {
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 64, 240, 256);
            } else {
                fillScreenRegion(0, 64, 240, 256, fadeLevels[comboCount], 0x00FFFFFF);
            }
            comboCount++;
        }
    }

    /**
     * Builds a width×height ARGB buffer with alpha hex01A in the top byte and colour hex01 in the
     * low bits. drawRGB with processAlpha true then blends it over the scene; a 240×256 area
     * allocates 61,440 ints per call.
     */
    private void fillScreenRegion(int x, int y, int width, int height, int hex01A, int hex01) {
        int[] pdata = new int[width * height];
        for (int i = 0; i < pdata.length; i++) {
            pdata[i] = (hex01A << 24) | hex01;
        }
        graphics.drawRGB(pdata, 0, width, x, y, width, height, true);
    }

    /**
     * 检查坐标是否在由左右两点围成的菱形区域内
     */
    private static boolean isInsideZone(int px, int py, int left, int top, int right, int bottom) {
        return px > left && px < right
                && Math.abs(py - top) << 1 < px - left
                && Math.abs(py - bottom) << 1 < right - px;
    }

    /**
     * Corners come from doorTable[level] cells 0..3 converted to pixels, with left inset by 10,
     * right pulled in by 20 and top moved down 5.
     */
    private final boolean isInHeadZone(int px, int py) {
        int left = doorTable[level][0] * 48 + 10;
        int right = doorTable[level][2] * 48 - 10 - 10;
        int top = doorTable[level][1] * 24 + 5;
        int bottom = doorTable[level][3] * 24 + 5 - 5;
        return isInsideZone(px, py, left, top, right, bottom);
    }

    /**
     * Same cells as the head zone, but the left and top corners start two cells further right and
     * down plus 24 and 12 pixels, giving a smaller zone nearer the right/bottom corner.
     */
    private final boolean isInBodyZone(int px, int py) {
        int left = (doorTable[level][0] + 2) * 48 + 10 + 24;
        int right = doorTable[level][2] * 48 - 10;
        int top = (doorTable[level][1] + 2) * 24 + 5 + 12;
        int bottom = doorTable[level][3] * 24 + 5;
        return isInsideZone(px, py, left, top, right, bottom);
    }

    /**
     * Maps direction codes to 0..3: 3→0, −4→1, 4→2, −3→3; any other value also gives 0, the same
     * as 3.
     */
    private static int directionToIndex(int dir) {
        switch (dir) {
            case -4:
                return 1;
            case -3:
                return 3;
            case 3:
                return 0;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 更新并绘制特效动画
     */
    private final void updateEffect() {
        int px, py;

        // Each frame stacks filled ellipses with a 2:1 ratio, all centred on (px, py+16): case 0
        // spans px−16..px+16 and py+8..py+24, and case 2 widens the same centre to 52×26. Frames
        // with no case (1, 6, 7, 9) draw nothing but still count.
        if (mode == 1) {
            px = playerX - cameraX;
            // The effect anchor is 20 pixels above playerY, converted to screen coordinates
            // through the camera and hudOffset.
            py = playerY - 20 - cameraY + hudOffset;
            switch (difficulty) {
                case 0:
                    graphics.setColor(255, 255, 184);
                    graphics.fillArc(px - 16, py + 8, 32, 16, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 8, py + 12, 16, 8, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 6, py + 13, 12, 6, 0, 360);
                    graphics.setColor(255, 64, 33);
                    graphics.fillArc(px - 4, py + 14, 8, 4, 0, 360);
                    break;
                case 2:
                    graphics.setColor(255, 255, 184);
                    graphics.fillArc(px - 26, py + 3, 52, 26, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 20, py + 6, 40, 20, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 16, py + 8, 32, 16, 0, 360);
                    graphics.setColor(255, 64, 33);
                    graphics.fillArc(px - 12, py + 10, 24, 12, 0, 360);
                    break;
                case 3:
                    graphics.setColor(255, 255, 184);
                    graphics.fillArc(px - 60, py - 14, 120, 60, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 50, py - 9, 100, 50, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 46, py - 7, 92, 46, 0, 360);
                    graphics.setColor(255, 64, 33);
                    graphics.fillArc(px - 42, py - 5, 84, 42, 0, 360);
                    break;
                case 4:
                    graphics.setColor(255, 255, 184);
                    graphics.fillArc(px - 66, py - 17, 132, 66, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 58, py - 13, 116, 58, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 54, py - 11, 108, 54, 0, 360);
                    graphics.setColor(255, 64, 33);
                    graphics.fillArc(px - 50, py - 9, 100, 50, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 26, py + 3, 52, 26, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 22, py + 5, 44, 22, 0, 360);
                    graphics.setColor(255, 255, 255);
                    graphics.fillArc(px - 18, py + 7, 36, 18, 0, 360);
                    break;
                case 5:
                    graphics.setColor(255, 255, 184);
                    graphics.fillArc(px - 66, py - 17, 132, 66, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 62, py - 15, 124, 62, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 58, py - 13, 116, 58, 0, 360);
                    graphics.setColor(255, 64, 33);
                    graphics.fillArc(px - 54, py - 11, 108, 54, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 42, py - 5, 84, 42, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 40, py - 4, 80, 40, 0, 360);
                    graphics.setColor(255, 255, 255);
                    graphics.fillArc(px - 38, py - 3, 76, 38, 0, 360);
                    break;
                case 8:
                case 10:
                    graphics.setColor(255, 255, 184);
                    graphics.fillArc(px - 72, py - 20, 144, 72, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 68, py - 18, 136, 68, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 67, py - 17, 134, 67, 0, 360);
                    graphics.setColor(255, 64, 33);
                    graphics.fillArc(px - 66, py - 17, 132, 66, 0, 360);
                    graphics.setColor(252, 129, 58);
                    graphics.fillArc(px - 58, py - 13, 116, 58, 0, 360);
                    graphics.setColor(250, 230, 109);
                    graphics.fillArc(px - 57, py - 12, 114, 57, 0, 360);
                    graphics.setColor(255, 255, 255);
                    graphics.fillArc(px - 56, py - 12, 112, 56, 0, 360);
                    break;
            }
            // Frame 10 is drawn before the reset, so an unbusy run shows frames 0 through 10, then
            // returns to mode 0.
            if (difficulty < 10) {
                if (!busy) {
                    difficulty++;
                }
            } else {
                difficulty = 0;
                mode = 0;
            }
        } else if (mode == 2) {
            // Mode 2 draws nothing; it only counts calls. The limit is checked before
            // incrementing, so it resets on the call that finds difficulty at 10.
            if (difficulty >= 10) {
                difficulty = 0;
                mode = 0;
            } else {
                if (!busy) {
                    difficulty++;
                }
            }
        } else if (mode == 3) {
            byte playerIndex = playerState[4];
            int dx, dy;

            // The anchor shifts 25 pixels sideways and 17 or 40 pixels up depending on the
            // direction code: 4 and −3 use 17 (left and right), −4 uses 40 to the right, and any
            // other code uses 40 to the left.
            if (playerIndex == 4) {
                dx = 25;
                dy = 17;
                px = playerX - dx - cameraX;
                py = playerY - dy - cameraY + hudOffset;
            } else if (playerIndex == -3) {
                dx = 25;
                dy = 17;
                px = playerX + dx - cameraX;
                py = playerY - dy - cameraY + hudOffset;
            } else if (playerIndex == -4) {
                dx = 25;
                dy = 40;
                px = playerX + dx - cameraX;
                py = playerY - dy - cameraY + hudOffset;
            } else {
                dx = 25;
                dy = 40;
                px = playerX - dx - cameraX;
                py = playerY - dy - cameraY + hudOffset;
            }

            // Frame 1 is a three-ring burst at the anchor. Frames 2 and 3 are full-width
            // horizontal bands at py that narrow from 16 to 8 pixels. Frame 0 draws nothing.
            switch (difficulty) {
                case 1:
                    graphics.setColor(165, 77, 255);
                    graphics.fillArc(px - 15, py - 15, 30, 30, 0, 360);
                    graphics.setColor(255, 134, 255);
                    graphics.fillArc(px - 13, py - 13, 26, 26, 0, 360);
                    graphics.setColor(252, 255, 255);
                    graphics.fillArc(px - 9, py - 9, 18, 18, 0, 360);
                    break;
                case 2:
                    graphics.setColor(165, 77, 255);
                    graphics.fillRect(0, py - 8, 240, 16);
                    graphics.setColor(255, 134, 255);
                    graphics.fillRect(0, py - 6, 240, 12);
                    graphics.setColor(252, 255, 255);
                    graphics.fillRect(0, py - 3, 240, 6);
                    break;
                case 3:
                    graphics.setColor(165, 77, 255);
                    graphics.fillRect(0, py - 4, 240, 8);
                    graphics.setColor(255, 134, 255);
                    graphics.fillRect(0, py - 3, 240, 6);
                    graphics.setColor(252, 255, 255);
                    graphics.fillRect(0, py - 1, 240, 2);
                    break;
            }

            // Frame 3 is drawn before mode 3 ends; busy holds the current frame the same way as in
            // mode 1.
            if (difficulty < 3) {
                if (!busy) {
                    difficulty++;
                }
            } else {
                difficulty = 0;
                mode = 0;
            }
        }
    }
}
