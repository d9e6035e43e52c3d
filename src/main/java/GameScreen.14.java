/*
 * Runs one screen of a game canvas that serves two menus, chosen by the inherited ready flag. When
 * ready is set, it paints the game scene under a pause panel with continue, music, help and
 * return-to-main-menu rows. When ready is clear, it shows a character menu whose tabs cover stats,
 * equipment, point spending, skill choice and combo editing. updateScreen does input when graphics
 * is null and painting otherwise, so both phases share state, cursor, the counters arrays and
 * comboSequence. collectTitles checks title rules against counters2 or a given state array, writes
 * earned names into effectList and sets up the message position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    /**
     * Set when the player continues from the pause menu, copying whether fadeState is 1 at that
     * moment.
     */
    private boolean blanked = false;
    /**
     * drawTimer is only called while this is zero or more, so -1 means no timer is shown.
     */
    private long animStartTime = -1L;
    /**
     * With mode 1 or 2 and difficulty below 6, the area below y=64 is blacked out. updateEffect
     * runs before the HUD for modes 1 and 2 and after paintParts for mode 3.
     */
    private byte mode = 0;
    private byte difficulty;
    private boolean busy;
	/**
	 * Indexed by counters[8]-1, so levels 1 to 9 map to entries 0 to 8; each entry is level
	 * squared minus one, e.g. level 3 gives 8.
	 */
	private short[] attackBonusTable = {0,3,8,15,24,35,48,63,80};
	/**
	 * Indexed by counters[9]-1; from level 2 on each entry is level squared, e.g. level 4 gives
	 * 16.
	 */
	private short[] defenseBonusTable = {0,4,9,16,25,36,49,64,81};
        /**
         * Points needed at each level to reach the next. Leveling stops at 9, so only entries 0 to
         * 7 gate level-ups; the last entry is only ever displayed.
         */
        private short[] expNeeded = {10,20,40,70,110,160,220,300,1000};
        /**
         * Holds the same array object as expNeeded, so both progress lines read the same
         * thresholds.
         */
        private short[] expRequired = expNeeded;
        // 装备名称与说明，两项一组
        private String[] itemNames = {"无装备","","护手盾","防御+3","皮制手套","攻击+3","皮制护甲","防御+5"};

	/**
	 * Holds Byte equipment ids in cycling order; the equipment tab moves counters[14] to the
	 * neighbouring id in this list.
	 */
	private Vector enemyList;
        /**
         * One slot per title: the text "???" marks a title not yet earned, and collectTitles
         * replaces it with the title name.
         */
        private Vector effectList = new Vector();

    /**
     * Index 7 holds the chosen skill code (-29 or -30). Index 2 values 19 and 20 block the first
     * group of titles.
     */
    private byte[] playerState;
    /**
     * Each slot holds one of -22, -23 or -27, drawn as frames 0, 1 and 2 of sprite row 9; at most
     * ten slots have screen positions.
     */
    private byte[] comboSequence;
    /**
     * Entries 0 and 1 gate the two skills on the skill tab; a value of 1 means usable.
     */
    private byte[] unlockFlags;
    /**
     * Index 8/9 are the two levels (1 to 9), 10/11 their progress, 12 the points left to spend and
     * 14 the current equipment id.
     */
    private short[] counters;
    /**
     * Compared entry by entry against title rules; index 4 is set to 1 when the equipment tab is
     * left with nonzero equipment.
     */
    private byte[] counters2;

    private Image arrowImage;
    private byte fadeState = -1;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean bossAlive;
    private byte[] damageBuffer;
    private String message;
    private byte dialogState = -1;
    private Image iconImage;
    private Image digitImage;
    private Image barFrameImage;
    private SpriteSheet hudEntity;
    private byte musicOffset;
    /**
     * Animation frame of the return-to-main-menu confirm box. It is reset to 0 when the box opens
     * and advanced once per paint.
     */
    private byte cursorFrame = 0;
	private SpriteSheet menuSprite; // 界面精灵
    /**
     * First help line shown. Only 0 and 8 are used, giving two pages of eight lines.
     */
    private int helpOffset = 0;
    /**
     * Start and end y of the title message, always 480 apart, as set by collectTitles.
     */
    private short[] dialogPos = new short[2];

    // 无绘图对象时处理菜单按键，否则绘制菜单画面
    private final void updateScreen()
    {
        // Input phase. Each branch handles at most one key action and returns, so a single call
        // never both moves and confirms.
        if (graphics == null)
        {
            if (!ready)
            {
                // In the character menu, cursor doubles as the panel's animation frame and
                // advances once per call until the last frame of this state's row. States 7 and 8
                // are skipped because there cursor is a selection, not an animation frame.
                if (cursor != menuSprite.frameCounts[state] - 1 && state != 8 && state != 7)
                {
                    cursor++;
                }
                // Tabs 0 to 2 wrap: key mask 1 goes back (0 to 2) and mask 2 goes forward (2 to
                // 0). Cursor resets so the new panel animates from its first frame.
                switch (state)
                {
                    case 0:
                    case 1:
                    case 2:
                        if (isKeyDown(1, (byte) 1))
                        {
                            if (state == 0)
                            {
                                state = 2;
                            }
                            else
                            {
                                state--;
                            }
                            cursor = 0;
                            return;
                        }
                        if (isKeyDown(2, (byte) 1))
                        {
                            if (state == 2)
                            {
                                state = 0;
                            }
                            else
                            {
                                state++;
                            }
                            cursor = 0;
                            return;
                        }
                        // Key mask 1024 leaves the menu: it clears held keys, restarts music at
                        // musicOffset and clears busy.
                        if (isKeyDown(1024, (byte) 1))
                        {
                            clearKeys();
                            tick = 0;
                            playMusic((byte) 0, musicOffset, (byte) -1);
                            busy = false;
                            return;
                        }
                        // Any of masks 512, 16 or 65536 confirms. Tab 0 opens state 4, tab 1 opens
                        // combo editing at slot 0, and tab 2 opens the skill tab.
                        if (!isKeyDown(512, (byte) 1) && !isKeyDown(16, (byte) 1)
                                && !isKeyDown(65536, (byte) 1))
                        {
                            break;
                        }
                        cursor = 0;
                        switch (state)
                        {
                            case 0:
                                state = 4;
                                return;
                            case 1:
                                state = 8;
                                comboPos = 0;
                                return;
                            case 2:
                                state = 7;
                                // The skill tab pre-selects its description. With skill 0 locked
                                // it shows entry 0; otherwise -29 selects 1 and -30 selects 2, and
                                // any other value leaves cursor at 0.
                                if (unlockFlags[0] == 0)
                                {
                                    cursor = 0;
                                    return;
                                }
                                switch (playerState[7])
                                {
                                    case -30:
                                        cursor = 2;
                                        return;
                                    case -29:
                                        cursor = 1;
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    case 4:
                    case 5:
                    case 6:
                        // Sub-tabs 4 to 6 wrap the same way as the top tabs, with 4 back to 6 and
                        // 6 forward to 4.
                        if (isKeyDown(1, (byte) 1))
                        {
                            if (state > 4)
                            {
                                state--;
                            }
                            else
                            {
                                state = 6;
                            }
                            cursor = 0;
                            return;
                        }
                        if (isKeyDown(2, (byte) 1))
                        {
                            if (state < 6)
                            {
                                state++;
                            }
                            else
                            {
                                state = 4;
                            }
                            cursor = 0;
                            return;
                        }
                        if (isKeyDown(8, (byte) 1))
                        {
                            // Forward cycling stops at the list's last id, because the loop never
                            // matches the final element. If counters[14] is not in the list,
                            // nothing changes.
                            if (state == 4)
                            {
                                // 换成列表中的下一件装备
                                if (enemyList.size() > 0)
                                {
                                    for (int i = 0; i < enemyList.size() - 1; i++)
                                    {
                                        if (((Byte) enemyList.elementAt(i)).byteValue() == counters[14])
                                        {
                                            counters[14] = ((Byte) enemyList.elementAt(i + 1)).byteValue();
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // In tabs 5 and 6, each press spends one point from counters[12] and
                            // adds one progress. Example: at level 1 the tenth point meets
                            // expNeeded[0]=10, so the level becomes 2 and progress resets to 0.
                            if (counters[12] > 0)
                            {
                                counters[12]--;
                                switch (state)
                                {
                                    case 5:
                                        counters[10]++;
                                        // At level 9 the level check fails, so further points
                                        // still raise progress but never the level.
                                        if (counters[8] < 9 && counters[10] >= expNeeded[counters[8] - 1])
                                        {
                                            counters[8]++;
                                            counters[10] = 0;
                                            // 满级后连招多一格
                                            if (counters[8] == 9)
                                            {
                                                // The copy keeps every existing slot and adds one
                                                // -22 slot at the end; comboPos is unaffected.
                                                byte[] longer = new byte[comboSequence.length + 1];
                                                System.arraycopy(comboSequence, 0, longer, 0, comboSequence.length);
                                                longer[comboSequence.length] = -22;
                                                comboSequence = longer;
                                                break;
                                            }
                                        }
                                        return;
                                    case 6:
                                        counters[11]++;
                                        if (counters[9] < 9 && counters[11] >= expNeeded[counters[9] - 1])
                                        {
                                            counters[9]++;
                                            counters[11] = 0;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                            break;
                        }
                        // Backward cycling mirrors the forward case: it stops at the first id and
                        // only acts on tab 4.
                        if (isKeyDown(4, (byte) 1))
                        {
                            // 换成列表中的上一件装备
                            if (state == 4 && enemyList.size() > 0)
                            {
                                for (int i = 1; i < enemyList.size(); i++)
                                {
                                    if (((Byte) enemyList.elementAt(i)).byteValue() == counters[14])
                                    {
                                        counters[14] = ((Byte) enemyList.elementAt(i - 1)).byteValue();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        if (!isKeyDown(512, (byte) 1) && !isKeyDown(65536, (byte) 1)
                                && !isKeyDown(16, (byte) 1))
                        {
                            break;
                        }
                        // Confirming returns to the top tabs. Leaving with nonzero equipment
                        // records that fact in counters2[4], which the title rules compare.
                        state = 0;
                        cursor = 0;
                        if (counters[14] != 0)
                        {
                            counters2[4] = 1;
                            return;
                        }
                        break;
                    case 7:
                        // Keys 4 and 8 pick skill -29 or -30 only when that skill is unlocked.
                        // cursor also picks the skill description drawn in the paint phase.
                        if (isKeyDown(4, (byte) 1) && unlockFlags[0] == 1)
                        {
                            playerState[7] = -29;
                            cursor = 1;
                            return;
                        }
                        if (isKeyDown(8, (byte) 1) && unlockFlags[1] == 1)
                        {
                            playerState[7] = -30;
                            cursor = 2;
                            return;
                        }
                        if (!isKeyDown(512, (byte) 1) && !isKeyDown(16, (byte) 1)
                                && !isKeyDown(65536, (byte) 1))
                        {
                            break;
                        }
                        state = 0;
                        cursor = 0;
                        break;
                    case 8:
                        // 上下键切换当前连招格的按键
                        if (isKeyDown(1, (byte) 1))
                        {
                            // Key 1 cycles -22, -27, -23 and back to -22; key 2 runs the reverse
                            // order. Any other value becomes -22 or -23 respectively.
                            if (comboSequence[comboPos] == -22)
                            {
                                comboSequence[comboPos] = -27;
                                return;
                            }
                            if (comboSequence[comboPos] == -27)
                            {
                                comboSequence[comboPos] = -23;
                                return;
                            }
                            comboSequence[comboPos] = -22;
                            return;
                        }
                        if (isKeyDown(2, (byte) 1))
                        {
                            if (comboSequence[comboPos] == -27)
                            {
                                comboSequence[comboPos] = -22;
                                return;
                            }
                            if (comboSequence[comboPos] == -23)
                            {
                                comboSequence[comboPos] = -27;
                                return;
                            }
                            comboSequence[comboPos] = -23;
                            return;
                        }
                        // comboPos and cursor move together within 0 to length-1; cursor is not
                        // reset here, since it marks the selected slot.
                        if (isKeyDown(4, (byte) 1) && comboPos > 0)
                        {
                            comboPos--;
                            cursor--;
                            return;
                        }
                        if (isKeyDown(8, (byte) 1) && comboPos < comboSequence.length - 1)
                        {
                            comboPos++;
                            cursor++;
                            return;
                        }
                        if (!isKeyDown(512, (byte) 1) && !isKeyDown(65536, (byte) 1)
                                && !isKeyDown(16, (byte) 1))
                        {
                            break;
                        }
                        // Edits are made in place in comboSequence, so confirming only changes
                        // state.
                        state = 0;
                        cursor = 0;
                        return;
                    default:
                        break;
                }
                return;
            }
            // 返回主菜单的确认框
            if (confirming)
            {
                // Confirm with Yes tears the game down to the main menu: initGame, loadData,
                // resetState, then the title music. Level, boss, damage and HUD fields are cleared
                // before screenMode switches to 2. With No it only closes the box and returns
                // cursor to the continue row.
                if (isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1))
                {
                    if (yesSelected)
                    {
                        yesSelected = false;
                        confirming = false;
                        clearKeys();
                        initGame();
                        loadData();
                        resetState();
                        playMusic((byte) 0, (byte) 0, (byte) -1);
                        levelIndex = -1;
                        damageBuffer = null;
                        bossAlive = false;
                        state = 0;
                        cursor = 0;
                        tick = 0;
                        hudEntity = null;
                        GameCanvas.screenMode = 2;
                        busy = false;
                        return;
                    }
                    confirming = false;
                    cursor = 0;
                    return;
                }
                // The box opens with No selected; key 4 picks Yes and key 8 picks No.
                if (isKeyDown(4, (byte) 1))
                {
                    yesSelected = true;
                    return;
                }
                if (isKeyDown(8, (byte) 1))
                {
                    yesSelected = false;
                    return;
                }
            }
            else if (helpOpen)
            {
                // Mask 1024 closes help and returns cursor to row 0; keys 1 and 2 jump to the
                // first or second page.
                if (isKeyDown(1024, (byte) 1))
                {
                    helpOpen = false;
                    cursor = 0;
                    this.helpOffset = 0;
                    return;
                }
                if (isKeyDown(1, (byte) 1))
                {
                    this.helpOffset = 0;
                    return;
                }
                if (isKeyDown(2, (byte) 1))
                {
                    this.helpOffset = 8;
                    return;
                }
            }
            else if (isKeyDown(1, (byte) 1))
            {
                // Pause rows 0 to 3 wrap around; the early return only happens on wrap, with the
                // same result as falling through.
                cursor--;
                if (cursor < 0)
                {
                    cursor = 3;
                    return;
                }
            }
            else if (isKeyDown(2, (byte) 1))
            {
                cursor++;
                if (cursor > 3)
                {
                    cursor = 0;
                    return;
                }
            }
            else if (isKeyDown(4, (byte) 1))
            {
                // Music is toggled only on row 1. Turning it off also calls playMusic with mode 1.
                if (cursor == 1)
                {
                    musicOn = true;
                    return;
                }
            }
            else if (isKeyDown(8, (byte) 1))
            {
                if (cursor == 1)
                {
                    musicOn = false;
                    playMusic((byte) 1, (byte) -1, (byte) -1);
                    return;
                }
            }
            else if (isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1))
            {
                // 继续游戏
                if (cursor == 0)
                {
                    clearKeys();
                    yesSelected = false;
                    cursor = 0;
                    tick = 0;
                    // Resuming keeps blanked in step with fadeState and restarts the music at
                    // musicOffset.
                    blanked = (fadeState == 1);
                    playMusic((byte) 0, musicOffset, (byte) -1);
                    busy = false;
                    return;
                }
                // 帮助
                if (cursor == 2)
                {
                    // cursor 4 selects the help panel frame in frameIndex(state, cursor).
                    cursor = 4;
                    helpOpen = true;
                    return;
                }
                // 返回主菜单
                if (cursor == 3)
                {
                    confirming = true;
                    yesSelected = false;
                    cursorFrame = 0;
                    return;
                }
            }
        }
        else
        {
            // Paint phase: the text color set here is also the fill used when ready is clear.
            graphics.setFont(font);
            graphics.setColor(0xB4946B);
            if (ready)
            {
                graphics.setColor(0);
                // The whole 240x320 screen is cleared and the game scene, HUD, bars, timer and
                // fade are redrawn under the pause panel.
                graphics.fillRect(0, 0, 240, 320);
                // 绘制场景
                drawScene();
                if ((mode == 1 && difficulty < 6) || (mode == 2 && difficulty < 6))
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 64, 240, 256);
                    graphics.fillRect(0, 64, 240, 256);
                }
                if (mode == 1 || mode == 2) {updateEffect();}
                drawStatus();
                // 绘制各实体部件
                paintParts();
                if (mode == 3) {updateEffect();}
                drawChoice();
                // 绘制HP、MP
                drawHpBar();
                drawMpBar();
                // 绘制计时器
                if (animStartTime >= 0L) {drawTimer();}
                // 绘制转场特效
                updateFade();

                // Fills the panel area (160x192 at 40,96) before the panel frame is drawn; the
                // clip stays set to it for the rest of this paint.
                graphics.setColor(0xB4946B);
                graphics.setClip(40, 96, 160, 192);
                graphics.fillRect(40, 96, 160, 192);
            }
            else
            {
                // Character menu: only the area below y=64 is cleared, so the top 64 pixels keep
                // what was drawn before.
                graphics.fillRect(0, 64, 240, 256);
            }

        // 绘制菜单面板
        menuSprite.drawFrame(graphics, menuSprite.frameIndex(state, cursor), 120, 192, false, false);
            // The marker x is 143 for on and 173 for off, 8 pixels right of the 开 and 关 labels.
            if(ready && !helpOpen)
            {
        //绘制选项和选项对应的光标
        menuSprite.drawFrame(graphics,menuSprite.frameIndex(11, 0),musicOn?143:173, 199,false,false);
                drawText("继续游戏", 88, 159, font, 0, 0, 5);
                drawText("音乐", 71,189, font, 0, 0, 5);
                drawText("开", 135,189, font, 0, 0, 5);
                drawText("关", 165,189, font, 0, 0, 5);
                drawText("帮助", 103,219, font, 0, 0, 5);
                drawText("返回主菜单", 79,249, font, 0, 0, 5);
            }
            if (ready)
            {
            // 帮助文本
            if (helpOpen)
            {
                if (arrowImage == null)
                {
                    arrowImage = loadImage("triangle.png",null);
                }
                // The help text is re-wrapped to width 134 on every paint. Up to eight lines are
                // drawn from helpOffset, one font height apart from y=115.
                Vector help = splitText(helpTexts[4], 134, font);
                graphics.setColor(0);
                graphics.setFont(font);
                for (int i = this.helpOffset; i < 8 + this.helpOffset && i < help.size(); i++)
                {
                    graphics.drawString(help.elementAt(i).toString(), 54, 115 + (i - this.helpOffset) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // 翻页提示三角形
                if (this.helpOffset != 0)
                {
                    graphics.drawImage(arrowImage, 120, 109, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    graphics.drawRegion(arrowImage, 0, 0, 8, 4, 3, 120, 263, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else if (confirming)
                {
                    menuSprite.drawFrame(graphics, menuSprite.frameIndex(12, cursorFrame), 120, 192, false, false);
                    // cursorFrame stops at the last frame of row 12, so the box stays on its final
                    // frame while open.
                    if (cursorFrame < menuSprite.frameCounts[12] - 1)
                    {
                        cursorFrame++;
                    }
                    if (cursorFrame > 3)
                    {
                        // 第三帧后才画是和否
                        menuSprite.drawFrame(graphics, menuSprite.frameIndex(13, 0), yesSelected ? 95 : 144, 192, false, false);
                        graphics.setColor(0);
                        drawText("是", 87,183, font, 0, 0, 5);
                        drawText("否", 136,183, font, 0, 0, 5);
                    }
                }
                }
            else
            {
                switch (state)
                {
                    case 0:
                    case 1:
                    case 2:
                        // Each value is centered in a 62-pixel field with 10-pixel digits.
                        // Example: "12+3" has 4 characters, so x = 45 + (62-40)/2 = 56.
                        String attack = "" + getStatTotal((byte) 3) + "+" + attackBonusTable[counters[8] - 1];
                        drawDigits(attack, 45 + (62 - attack.length() * 10) / 2, 280, "1234567890/+", digitImage);
                        String defence = "" + getStatTotal((byte) 4) + "+" + defenseBonusTable[counters[9] - 1];
                        drawDigits(defence, 153 + (62 - defence.length() * 10) / 2, 280,"1234567890/+",digitImage);
                        attack = "" + getStatTotal((byte) 1);
                        drawDigits(attack, 45 + (62 - attack.length() * 10) / 2, 256,"1234567890/+",digitImage);
                        defence = "" + getStatTotal((byte) 2);
                        drawDigits(defence, 153 + (62 - defence.length() * 10) / 2, 256,"1234567890/+",digitImage);
                        drawBoard();
                        break;
                    case 4:
                    case 5:
                    case 6:
                        {
                            graphics.setColor(0xffffff);
                            graphics.drawString(
                                        itemNames[counters[14] * 2],
                                        120+41,
                                        0+88,
                                        Graphics.HCENTER | Graphics.TOP);
                            drawTextBox(
                                        itemNames[counters[14] * 2 + 1],
                                        30+5,
                                        0+112,
                                        0, 185,
                                        font, 0, 0xffffff, 2);
                            String satiety = "" + counters[12];
                            drawDigits(satiety, 180, 159, "1234567890%", iconImage);
                            // Progress reads current/needed for the current level. Example: "5/20"
                            // is 4 characters, so x = 38 + (162-40)/2 = 99.
                            satiety = "" + counters[10] + "/" + expNeeded[counters[8] - 1];
                            drawDigits(satiety, 38 + (162 - satiety.length() * 10) / 2, 212, "1234567890/+", digitImage);
                            satiety =""+counters[11]+"/"+expRequired[counters[9]-1];
                            drawDigits(satiety,38+(162-satiety.length()*10)/2,274,"1234567890/+",digitImage);
                            satiety=""+counters[8];
                            drawDigits(satiety,188,183,"1234567890%",iconImage);
                            satiety=""+counters[9];
                            drawDigits(satiety,188,245,"1234567890%",iconImage);
                            break;
                        }
                    case 7:
                        // Each skill icon is a 56x56 cell of barFrameImage: x 0 for skill 0 and 56
                        // for skill 1 when unlocked, or the cell at 112 when locked. They are
                        // drawn at x 44 and 140.
                        if (unlockFlags[0] == 1)
                        {
                            graphics.drawRegion(barFrameImage, 0, 0, 56 , 56 , 0, 20+24, 128, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphics.drawRegion(barFrameImage, 112 , 0, 56, 56 , 0, 20+24, 128, Graphics.TOP | Graphics.LEFT);
                        }
                        if (unlockFlags[1] == 1)
                        {
                            graphics.drawRegion(barFrameImage, 56 , 0, 56, 56 , 0, 20+24+96, 128, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphics.drawRegion(barFrameImage, 112 , 0, 56, 56 , 0, 20+24+96, 128, Graphics.TOP | Graphics.LEFT);
                        }
                        drawTextBox(skillDescriptions[cursor], 40, 224, 1, 174, font, 0, 16777215, 2);
                        break;
                    case 8:
                        // Ten x,y pairs, one per combo slot: four at y 151, three at y 211, then
                        // three at y 171. Slot i reads entries 2i and 2i+1.
                        short[] coordinates = {39,151,93,151,147,151,201,151,66,211,120,211,175,211,39,171,93,171,147,171};
                        for (int i = 0; i < comboSequence.length; i++)
                        {
                            if (comboSequence[i] == -22)
                            {
                                menuSprite.drawFrame(graphics, menuSprite.frameIndex(9, 0), coordinates[i << 1], coordinates[(i << 1) + 1], false, false);
                            }
                            else if (comboSequence[i] == -23)
                            {
                                menuSprite.drawFrame(graphics, menuSprite.frameIndex(9, 1), coordinates[i << 1], coordinates[(i << 1) + 1], false, false);
                            }
                            else if (comboSequence[i] == -27)
                            {
                                menuSprite.drawFrame(graphics, menuSprite.frameIndex(9, 2), coordinates[i << 1], coordinates[(i << 1) + 1], false, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // 检查可获得的称号，返回新获得称号的序号
    private Vector collectTitles(byte[] state)
    {
        // Each rule row ends with the effectList slot it fills; an entry of -1 matches anything.
        // Returned values are c<<1, the index of the title's name in achievementNames.
        Vector ret = new Vector();
        int i = 0;
        // When state[8] is 0, only rules 0 to 7 are checked; otherwise rules 8 onward are.
        if (state[8] == 0)
        {
            for (int c = 0; c < 8; c++)
            {
                if (effectList.elementAt(achievementRules[c][achievementRules[c].length - 1]).toString().equals("???"))
                {
                    boolean f = true;
                    // Rules 3 to 6 need each state entry to be at least the threshold, while rules
                    // 0 to 2 and 7 need counters2 to match exactly.
                    if (c >= 3 && c != 7)
                    {
                        for (int j = 0; j < achievementRules[c].length - 1; j++)
                        {
                            if (achievementRules[c][j] == -1)
                            {
                                continue;
                            }
                            if (state[j] < achievementRules[c][j])
                            {
                                f = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (int j = 0; j < achievementRules[c].length - 1; j++)
                        {
                            if (achievementRules[c][j] == -1)
                            {
                                continue;
                            }
                            if (achievementRules[c][j] != counters2[j])
                            {
                                f = false;
                                break;
                            }
                        }
                    }
                    // A matching title is still withheld while playerState[2] is 19 or 20. textY
                    // moves down 30 per title earned in this call.
                    if (f && playerState[2] != 19 && playerState[2] != 20)
                    {
                        ret.addElement(new Integer(c << 1));
                        effectList.setElementAt(achievementNames[c << 1], achievementRules[c][achievementRules[c].length - 1]);
                        message = "获得称号";
                        textY = (short) (30 * ret.size());
                    }
                }
            }
        }
        else
        {
            for (int c = 8; c < achievementRules.length; c++)
            {

                if (effectList.elementAt(achievementRules[c][achievementRules[c].length - 1]).toString().equals("???"))
                {
                    boolean f = true;
                    // Rules 8 to 12 need an exact counters2 match, and rules 13 onward need each
                    // counters2 entry to be at most the threshold.
                    if (c < 13)
                    {
                        for (int j = 0; j < achievementRules[c].length - 1; j++)
                        {
                            if (achievementRules[c][j] == -1)
                            {
                                continue;
                            }
                            if (achievementRules[c][j] != counters2[j])
                            {
                                f = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (int j = 0; j < achievementRules[c].length - 1; j++)
                        {
                            if (achievementRules[c][j] == -1)
                            {
                                continue;
                            }
                            if (counters2[j] > achievementRules[c][j])
                            {
                                f = false;
                                break;
                            }
                        }
                    }
                    if (f)
                    {
                        ret.addElement(new Integer(c << 1));
                        effectList.setElementAt(achievementNames[c << 1], achievementRules[c][achievementRules[c].length - 1]);
                        message = "获得称号";
                        textY = 40;

                        // Example: one title gives textY 40+30=70, so dialogPos becomes {70, 550}.
                        textY += (short) (30 * ret.size());
                        dialogPos[0] = textY;
                        textY += 480;
                        dialogPos[1] = textY;
                        dialogState = 0;
                        // The first title earned from rule 13 or later ends the scan, so at most
                        // one of those is awarded per call.
                        if (c > 12)
                        {
                            break;
                        }
                    }
                }
            }

            // 没有新称号时也弹出消息框
            if (ret.isEmpty())
            {
                message = "获得称号";
                textY = 40;

                dialogPos[0] = textY;
                textY += 480;
                dialogPos[1] = textY;
            }
            dialogState = 0;
        }
        return ret;
    }
}
