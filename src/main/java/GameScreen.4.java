/**
 * Paints one frame of the play field. It draws either the player sprite alone, or a sorted list of
 * every enemy plus the player along with their overlay layers. paintParts copies the parallel
 * per-enemy arrays and the player fields into rows of a shared int table, sorts the rows with
 * quickSortRows, then walks them and draws each entity's layers in a fixed order. Every screen
 * position is the world coordinate minus viewX or viewY, with offsetY added on y. Each overlay is
 * switched off by storing a frame index equal to its sheet's frame count, so an "index < count"
 * test acts as the on switch.
 */
public final class GameScreen extends BaseCanvas
{
    /**
     * Selects the beam pattern for a kind-4 enemy. A value of 1 gives two parallel beams on ticks
     * 21 to 24, a value of 2 gives one beam on selected ticks, and the initial 0 draws none.
     */
    private byte mode2 = 0;

    /**
     * Holds the enemy sheets with the player's animData in the last slot, so column 0 of any row
     * indexes this one array. It is allocated on the first list-building call and reused
     * afterwards.
     */
    private SpriteSheet[] sprites;

    /**
     * The draw list, with one row of 15 ints per enemy plus a final player row. Column 0 is the
     * sheet index, 1 the frame, 2 the facing, 3 and 4 world x and y, 5 the bloodEffect frame, 6
     * the bossSprite frame, 7 the overlay flag, 8 to 11 frameData frames, 12 the bossEntity gate,
     * 13 the bloodEffect row and 14 the beam flag.
     */
    private int[][] animationFrames;

    /**
     * The player's sheet. It is used alone when sprites2 is null, and as the last entry of sprites
     * otherwise.
     */
    private SpriteSheet animData;

    /**
     * Overlay sheet. Row 0 is drawn above an entity and row 1 beneath it, and both rows are gated
     * against frameCounts[0].
     */
    private SpriteSheet frameData;

    /**
     * Always drawn at frame effectTick of row 0. Enemy rows store its frame count in column 12, so
     * only the player row can show it.
     */
    private SpriteSheet bossEntity;

    /**
     * Indexes 0 and 1 pick the animData row and frame. Index 4 is the facing, and a value of -4 or
     * -3 sets the flip flag.
     */
    private byte[] playerState;

    private short playerX;

    private short playerY;

    /**
     * When true, the player row gets the four badgeSlots overlays from frameData.
     */
    private boolean attacking;

    /**
     * Four frameData frame indices. Entries 0 and 1 come from row 0 and are drawn above the
     * player, flipped and unflipped. Entries 2 and 3 come from row 1 and are drawn beneath it.
     */
    private byte[] badgeSlots;

    /**
     * The bossEntity frame. Values at or beyond that sheet's frame count hide it.
     */
    private byte effectTick;

    /**
     * Effect sheet drawn 30 pixels above its entity. enemyDrop picks the row and chestData picks
     * the frame; player rows never show it.
     */
    private SpriteSheet bloodEffect;

    /**
     * Drawn 70 pixels above its entity at frame enemySpecial, never flipped. Player rows never
     * show it.
     */
    private SpriteSheet bossSprite;

    /**
     * Per-kind enemy sheets. When null, only the player is drawn and no draw list is built.
     */
    private SpriteSheet[] sprites2;

    /**
     * A value of 4 marks an enemy whose row gets the beam effect.
     */
    private byte[] enemyKinds;

    /**
     * Used as each enemy's index into sprites2. Its length sets how many enemy rows are built, so
     * every other per-enemy array must be at least as long.
     */
    private byte[] dropChance;

    /**
     * The animation row passed to getFrame for each enemy.
     */
    private byte[] animIndex;

    /**
     * The frame within the row for each enemy. When there is exactly one enemy, frameTick[0] also
     * chooses the beam shape.
     */
    private byte[] frameTick;

    /**
     * Enemy facing; -4 or -3 sets the flip flag, as for the player.
     */
    private byte[] actionType2;

    private byte[] chestData;

    private byte[] enemySpecial;

    private short[] enemyX;

    private short[] enemyY;

    /**
     * Selects which bloodEffect animation row each enemy uses.
     */
    private byte[] enemyDrop;

    /**
     * Origin of the beam lines. Beams are placed from baseX and baseY, not from the row's own
     * position.
     */
    private short baseX;

    private short baseY;

    /**
     * Rows are reused between calls, so every column read by the draw loop is rewritten before
     * sorting.
     */
    private final void paintParts()
    {
        // Player-only path. It draws the animData frame chosen by playerState and returns without
        // touching the draw list.
        if (sprites2 == null)
        {
            animData.drawFrame(graphics, animData.getFrame(playerState[0], playerState[1]), playerX - viewX, playerY - viewY + offsetY, playerState[4] == -4 || playerState[4] == -3, false);
            return;
        }

        // Both arrays are sized from the sprites2 and dropChance lengths on the first call only,
        // and are reused afterwards.
        if (sprites == null)
        {
            sprites = new SpriteSheet[sprites2.length + 1];
            animationFrames = new int[dropChance.length + 1][15];
        }

        // Refreshes the enemy slots on every call and keeps animData last, so the player row's
        // index sprites.length - 1 resolves to it.
        System.arraycopy(sprites2, 0, sprites, 0, sprites2.length);
        sprites[sprites.length - 1] = animData;

        for (int i = 0; i < dropChance.length; i++)
        {
            animationFrames[i][0] = dropChance[i];
            animationFrames[i][1] = sprites2[dropChance[i]].getFrame(animIndex[i], frameTick[i]);
            animationFrames[i][2] = actionType2[i];
            animationFrames[i][3] = enemyX[i];
            animationFrames[i][4] = enemyY[i];
            animationFrames[i][5] = chestData[i];
            animationFrames[i][6] = enemySpecial[i];
            // Column 7 set to 0, and columns 8 to 12 set to frame counts, switch off the frameData
            // and bossEntity overlays for enemies. For example, if frameData row 0 has 6 frames,
            // column 10 holds 6 and the test 6 < 6 fails.
            animationFrames[i][7] = 0;
            animationFrames[i][8] = frameData.frameCounts[0];
            animationFrames[i][9] = frameData.frameCounts[0];
            animationFrames[i][10] = frameData.frameCounts[0];
            animationFrames[i][11] = frameData.frameCounts[0];
            animationFrames[i][12] = bossEntity.frameCounts[0];
            animationFrames[i][13] = enemyDrop[i];
            // Sets the beam flag only for kind-4 enemies.
            animationFrames[i][14] = enemyKinds[i] == 4 ? 1 : 0;
        }

        // Fills the player row, which points at animData in the last sprites slot.
        animationFrames[animationFrames.length - 1][0] = sprites.length - 1;
        animationFrames[animationFrames.length - 1][1] = animData.getFrame(playerState[0], playerState[1]);
        animationFrames[animationFrames.length - 1][2] = playerState[4];
        animationFrames[animationFrames.length - 1][3] = playerX;
        animationFrames[animationFrames.length - 1][4] = playerY;
        // Column 13 is 0, so the bloodEffect test compares row 0's count with itself and never
        // draws for the player. Column 6 does the same for bossSprite.
        animationFrames[animationFrames.length - 1][5] = bloodEffect.frameCounts[0];
        animationFrames[animationFrames.length - 1][6] = bossSprite.frameCounts[0];
        animationFrames[animationFrames.length - 1][7] = attacking ? 1 : 0;
        animationFrames[animationFrames.length - 1][8] = badgeSlots[0];
        animationFrames[animationFrames.length - 1][9] = badgeSlots[1];
        animationFrames[animationFrames.length - 1][10] = badgeSlots[2];
        animationFrames[animationFrames.length - 1][11] = badgeSlots[3];
        animationFrames[animationFrames.length - 1][12] = effectTick;
        animationFrames[animationFrames.length - 1][13] = 0;
        animationFrames[animationFrames.length - 1][14] = 0;
        // sort the draw list before painting
        quickSortRows(animationFrames, 0, animationFrames.length - 1);

        // Layers are drawn per row from bottom to top: row-1 frameData underlays, the main sprite,
        // beams, bloodEffect, bossSprite, row-0 frameData overlays, then bossEntity. After
        // sorting, i no longer matches an enemy index, so all data comes from row columns except
        // the beam tick and effectTick, which come from fields.
        for (int i = 0; i < animationFrames.length; i++)
        {
            if (animationFrames[i][7] == 1)
            {
                // Underlays from frameData row 1. Column 10 is drawn with the flip flag set and
                // column 11 without it, so a pair can be drawn mirrored.
                if (animationFrames[i][10] < frameData.frameCounts[0])
                    frameData.drawFrame(graphics, frameData.getFrame(1, animationFrames[i][10]), animationFrames[i][3] - viewX, animationFrames[i][4] - viewY + offsetY,
                                true, false);
                if (animationFrames[i][11] < frameData.frameCounts[0])
                    frameData.drawFrame(graphics, frameData.getFrame(1, animationFrames[i][11]), animationFrames[i][3] - viewX, animationFrames[i][4] - viewY + offsetY,
                                false, false);
            }

            // Draws the entity's own frame, flipping it when the facing column is -4 or -3.
            sprites[animationFrames[i][0]].drawFrame(graphics, animationFrames[i][1], animationFrames[i][3] - viewX,
                                             animationFrames[i][4] - viewY + offsetY,
                                             animationFrames[i][2] == -4 || animationFrames[i][2] == -3, false);

            // Beams are drawn right after the flagged entity's sprite, so later rows can paint
            // over them.
            if (animationFrames[i][14] == 1)
            {
                if (mode2 == 1)
                {
                    // Requiring exactly one enemy ensures frameTick[0] is the tick of the enemy
                    // that owns this row, even after sorting.
                    if (frameTick.length == 1)
                    {
                        int id = baseX - viewX;
                        int ya = baseY - viewY + offsetY;

                        // Each line runs 500 pixels right and 250 down from its start, a slope of
                        // one half. Case 21 builds a 15-line band starting at ya - 22: an
                        // edge-color line at offset 0, cyan at 1 to 3, white at 4 to 10, cyan at
                        // 11 to 13 and edge color at 14.
                        switch (frameTick[0])
                        {
                            case 21:
                                id += 26;
                                ya -= 22;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 3; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 7; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 7;

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 3; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 4;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                // After the first band, ya sits at start + 14, which is base - 8.
                                // Subtracting 48 therefore starts the second beam at base - 56,
                                // and 88 pixels to the right of base.
                                id += 62;
                                ya -= 48;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 3; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 7; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 7;

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 3; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 4;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            // Tick 22 narrows each beam to 11 lines: edge, 2 cyan, 5 white, 2
                            // cyan, edge. The second beam starts at -21 + 10 - 43 = -54, 88 pixels
                            // right of base.
                            case 22:
                                id += 26;
                                ya -= 21;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 2;

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 5;

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                id += 62;
                                ya -= 43;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 2;

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 5;

                                graphics.setColor(0xffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            // Tick 23 narrows each beam to 9 lines: edge, cyan, 5 white, cyan,
                            // edge. The second beam starts at -19 + 8 - 42 = -53.
                            case 23:
                                id += 26;
                                ya -= 19;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 6;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                id += 62;
                                ya -= 42;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 6;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            // Tick 24 draws 4 lines with no edge color: cyan, 2 white, cyan. The
                            // second beam starts at -17 + 3 - 37 = -51. Ticks outside 21 to 24
                            // fall through the switch and draw nothing.
                            case 24:
                                id += 26;
                                ya -= 17;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                id += 62;
                                ya -= 37;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                        }
                    }
                }
                else if (mode2 == 2)
                {
                    // Mode 2 draws a single beam. Ticks 11, 16, 21 and 26 draw the 9-line band,
                    // and the following ticks 12, 17, 22 and 27 draw the 4-line band a pixel or
                    // two up and left. For example, tick 11 starts at base +90, -43 and tick 12 at
                    // +88, -42.
                    if (frameTick.length == 1)
                    {
                        int id = baseX - viewX;
                        int ya = baseY - viewY + offsetY;

                        switch (frameTick[0])
                        {
                            case 11:
                                id += 90;
                                ya -= 43;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 6;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);


                                break;
                            case 12:
                                id += 88;
                                ya -= 42;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            case 16:
                                id += 64;
                                ya -= 31;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 6;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            case 17:
                                id += 62;
                                ya -= 30;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            case 21:
                                id += 76;
                                ya -= 40;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 6;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            case 22:
                                id += 74;
                                ya -= 38;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            case 26:
                                id += 66;
                                ya -= 36;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 5; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 6;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                ya += 1;

                                graphics.setColor(0xa2ff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                            case 27:
                                id += 65;
                                ya -= 35;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                graphics.setColor(0xffffff);
                                for (int j = 1; j <= 2; j++)
                                    graphics.drawLine(id, ya + j, id + 500, ya + j + 250);

                                ya += 3;

                                graphics.setColor(0xffff);
                                graphics.drawLine(id, ya, id + 500, ya + 250);

                                break;
                        }
                    }
                }
            }

            // The frame count is taken from the row chosen by column 13, so the gate is checked
            // against the animation actually being drawn.
            if (animationFrames[i][5] < bloodEffect.frameCounts[animationFrames[i][13]])
                bloodEffect.drawFrame(graphics, bloodEffect.getFrame(animationFrames[i][13], animationFrames[i][5]), animationFrames[i][3] - viewX,
                              animationFrames[i][4] - 30 - viewY + offsetY,
                              animationFrames[i][2] == -4 || animationFrames[i][2] == -3,
                              false);

            // Drawn 70 pixels above the entity from row 0, never flipped.
            if (animationFrames[i][6] < bossSprite.frameCounts[0])
                bossSprite.drawFrame(graphics, bossSprite.getFrame(0, animationFrames[i][6]), animationFrames[i][3] - viewX,
                             animationFrames[i][4] - viewY + offsetY - 70, false, false);

            // Overlays from frameData row 0, drawn after the main sprite so they appear on top of
            // it.
            if (animationFrames[i][7] == 1)
            {
                if (animationFrames[i][8] < frameData.frameCounts[0])
                    frameData.drawFrame(graphics, frameData.getFrame(0, animationFrames[i][8]), animationFrames[i][3] - viewX,
                                animationFrames[i][4] - viewY + offsetY, true, false);
                if (animationFrames[i][9] < frameData.frameCounts[0])
                    frameData.drawFrame(graphics, frameData.getFrame(0, animationFrames[i][9]), animationFrames[i][3] - viewX,
                                animationFrames[i][4] - viewY + offsetY, false, false);
            }

            // Column 12 gates the draw, but the frame comes from the effectTick field, which
            // matches column 12 only on the player row.
            if (animationFrames[i][12] < bossEntity.frameCounts[0])
                bossEntity.drawFrame(graphics, bossEntity.getFrame(0, effectTick), animationFrames[i][3] - viewX,
                             animationFrames[i][4] - viewY + offsetY, false, false);
        }
    }

}
