/*
 * Runs one tick of the game screen in two passes chosen by whether graphics is null. The logic
 * pass pages dialog text, interprets the scripted scene stored in frameData2 for currentRoom, and
 * otherwise runs gameplay once no earned titles are pending. The render pass moves and clamps the
 * camera, draws the world and HUD, and then draws the popup that message and timer select,
 * including the ending title and credits sequence. The two passes share scene, dialogueIndex, hudX
 * and hudY for dialog, frameTimer and eventTick for the script, and message, timer and charIndex
 * for popups, so a value the logic pass sets is what the next render pass draws.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Names such as graphics, timer, scene, choice, pending, phase and viewX are not declared in this
 * class, so they are inherited through GameCanvas. All per-scene state lives in the fields below
 * and is read by both passes of update3.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Counts black frames painted while blanked is set. It stops at 10, and is pushed to 11 once
     * the fade has cleared.
     */
    private byte fadeCounter = 0;
    /**
     * While true, the render pass paints the whole 240x320 screen black for up to ten frames.
     */
    private boolean blanked = false;
    /**
     * Row of levelTable whose columns 2 and 3 size the proximity zones tested in the render pass.
     */
    private byte level;
    /**
     * Script opcode -2 sets this and the next three flags from 0/1 values before it calls
     * loadRoom, so loadRoom runs with them already in place.
     */
    private boolean freezeFlag;
    private boolean burnFlag;
    private boolean attackPressed;
    private boolean confuseFlag;
    /**
     * Map size in pixels; it is the upper bound for clamping viewX and viewY.
     */
    private short mapWidth;
    private short mapHeight;
    /**
     * When this equals 20, the combo counter is not drawn.
     */
    private byte heroState = -1;
    /**
     * Camera focus in map pixels. Scripts give positions as tileX*48+offX and tileY*24+offY.
     */
    private short targetX;
    private short targetY;
    /**
     * Per-tick camera pan set by script opcode -8. It is added to targetX and targetY on every
     * script tick until changed.
     */
    private byte cameraX;
    private byte cameraY;
    /**
     * Set from a 0/1 value by timed opcode -10.
     */
    private boolean flashActive = false;
    /**
     * Set from a 0/1 value by timed opcode -14.
     */
    private boolean battleOver2 = false;
    /**
     * Frames spent in the game-over sequence: frames 0 to 19 set it up and later frames play it
     * out.
     */
    private short comboCount = 0;
    /**
     * Countdown in milliseconds. The logic pass takes 1000 off it per second of wall time when no
     * fade is running, and drawTimer is only called while it is not negative.
     */
    private long animStartTime = -1L;
    /**
     * Together with a negative animStartTime, this starts the game-over sequence in the render
     * pass. Opcode -19 sets it in chapter 7.
     */
    private boolean autoMoving;
    /**
     * Set by opcode -15. Values 1 and 2 black out the play area when difficulty is below 6 and
     * call updateEffect before the zones are drawn; value 3 calls updateEffect after them.
     */
    private byte mode = 0;
    private byte difficulty;
    /**
     * Set when the 512/1024 exit path is taken.
     */
    private boolean busy;
    private boolean dialogOpen;
    /**
     * Pairs of strings: an even index holds a name and the next odd index its bonus text. Opcode
     * -9 reads the name at id<<1, so id 2 gives index 4, "皮制手套".
     */
    private String[] itemNames = {"无装备", "", "护手盾", "防御+3", "皮制手套",
            "攻击+3", "皮制护甲", "防御+5"};
    /**
     * Holds item ids as Byte. Opcode -9 removes the id before appending it, so each id appears
     * once and the newest one is last.
     */
    private Vector enemyList;
    /**
     * Rebuilt from counters2 by collectTitles on each idle logic tick. Each entry's text parses to
     * an index into achievementNames.
     */
    private Vector dialogQueue;
    /**
     * Opcode -18 stores (nowTime - startTime) / 60000, the whole minutes between the two, into
     * lastKey and counters2[9].
     */
    private long startTime;
    private long nowTime;
    private byte lastKey;
    /**
     * Set by opcode -18. While true, the 512/1024 exit at the top of update3 is blocked.
     */
    private boolean needsRedraw;
    /**
     * Picks which sprite row the combo digits use. Value 1 draws row 0 and moves to 2; any other
     * value draws row 1 and moves to 0.
     */
    private byte cursor;
    private SpriteSheet fontSheet;
    private SpriteSheet animData;
    private SpriteSheet auraSprite;
    /**
     * Slot 0 is the animation row in animData, slot 1 the frame in that row, slot 2 is compared
     * with 20 to pick the camera speed, and slot 4 is set by scripts.
     */
    private byte[] playerState;
    /**
     * Slots used here: 1 indexes levelUpSkills (minus one), 2 must be above 0 for the exit and
     * becomes -1 on game over, 3 and 5 are restored into 2 and 4 on revive, 14 is cleared before
     * the chapter 3 save, and 15 is the combo count that gets drawn.
     */
    private short[] counters;
    private short playerX;
    private short playerY;
    private short shakeX;
    private short shakeY;
    private byte layer;
    private boolean boostedAttack;
    private boolean attacking;
    private boolean dodging;
    private boolean escapeTried;
    private byte auraFrame;
    private boolean backPicked;
    private byte[] counters2;
    /**
     * Once this reaches damageTable.length (4), input 4194304 can skip dialog and whole scripts.
     */
    private byte comboStep;
    /**
     * Only the length of this array (4) is read here, as the threshold for comboStep.
     */
    private int[] damageTable = new int[]{4096, 2048, 2048, 4096};
    /**
     * Zone origins relative to baseX and baseY. The render pass reads rows 0 and 1.
     */
    private static final short[][] offsets = new short[][]{{36, 52}, {106, 17}, {126, 27}, {192, 60}, {606, 267}};
    private SpriteSheet bloodEffect;
    private SpriteSheet enemySprite;
    private SpriteSheet bossSprite;
    /**
     * Indexed through decoration[n], so each unit's sheet is decalSheet[decoration[n]].
     */
    private SpriteSheet[] decalSheet;
    /**
     * Its length is the number of scripted units. animIndex, frameTick, actionType2, bloodFrames,
     * enemyX/Y and flagsB/C/D are parallel arrays indexed by unit.
     */
    private byte[] decoration;
    private byte[] animIndex;
    private byte[] frameTick;
    private byte[] actionType2;
    /**
     * Per-unit blood animation frame. It counts up to bloodEffect.frameCounts[0], and opcode -17
     * sets it back to 0 to restart it.
     */
    private byte[] bloodFrames;
    /**
     * Slot 0 counts up to bossSprite.frameCounts[0] on script ticks; opcode -15 restarts it.
     */
    private byte[] modeFrames;
    private short[] enemyX;
    private short[] enemyY;
    private byte[] flagsB;
    private byte[] flagsC;
    private byte[] flagsD;
    private short baseX;
    private short baseY;
    private boolean battleEnded;
    private short bannerIndex = 0;
    /**
     * Current RGB of each credit line, three shorts per entry of creditNames, each kept within
     * 0..255.
     */
    private short[] creditLayout = null;
    /**
     * Step through the nine fill values shown under the logo after the credits.
     */
    private byte creditIndex = 0;
    private Image logoImage;
    /**
     * Screen y of the first credit line. It starts at 300 and drops by 2 per frame until it passes
     * -530, about 416 frames.
     */
    private int delay = 300;
    /**
     * Indexed by [scene][dialogueIndex], giving the text lines of one dialog.
     */
    private String[][] dialogLines;
    /**
     * Line shown in the current dialog; -1 means no dialog is open.
     */
    private short dialogueIndex = -1;
    /**
     * Row of frameData2 being played; -1 means no script is running and gameplay runs instead.
     */
    private byte currentRoom = -1;
    /**
     * Index of the next step in frameData2[currentRoom]. Step 0 holds the set-up opcodes and later
     * steps are timed.
     */
    private short frameTimer = 0;
    /**
     * Ticks since the set-up step ran. A timed step fires when its column 0 equals this value.
     */
    private int eventTick = 0;
    private byte actionCount = 0;
    /**
     * True when the dialog ends in a yes/no choice that has not been offered yet.
     */
    private boolean choiceMode;
    /**
     * Frame of menuSprite row 12 used by popups. Choices only move while it sits on the last frame
     * of that row.
     */
    private byte charIndex = 0;
    /**
     * Indexed [room][step][value]. Negative values act as opcodes, and positions are given as tile
     * plus pixel offset.
     */
    private short[][][] frameData2;
    /**
     * Ticks spent waiting on a set-up fade opcode -6.
     */
    private byte frameIndex = 0;
    /**
     * Shake duration in ticks. On ticks where it is nonzero and even, the view moves randomly by
     * up to effectLevel in each axis.
     */
    private byte effectTimer;
    private byte effectLevel;
    /**
     * Fade passed on through resetBars; -1 means no fade, and only then do the exit and the
     * once-per-second countdown run.
     */
    private byte fadeState = -1;
    /**
     * MIDP face 0, style 0 and size 8 select the small plain system font.
     */
    private Font font = Font.getFont(0, 0, 8);
    /**
     * When [chapter][0] is 0, the world is blanked outside scripts and the title popup runs the
     * ending sequence.
     */
    private byte[][] cellTypes;
    private byte chapter = -1;
    /**
     * Popup text. Which substring it contains picks how the render pass draws and times the popup.
     */
    private String message;
    /**
     * Second page of the level-up popup; when null the popup has one page.
     */
    private String itemMessage = null;
    /**
     * 1-based item shown in the "物品" popup. It selects the description pair at 2*(itemIndex-1) and
     * column itemIndex of enemySprite.
     */
    private byte itemIndex = 0;
    /**
     * Last time the countdown was charged; elapsed is the wall time since then.
     */
    private long lastTime;
    private long elapsed;
    /**
     * When set, it is drawn centered over everything else at the end of each render pass.
     */
    private Image background;
    private Image continueImage;
    /**
     * Stage of the ending title popup: 0 shows the continue image, 1 shows titles, 2 rolls
     * credits, -1 is idle.
     */
    private byte dialogState = -1;
    private Image barImage;
    private Image barFrameImage;
    /**
     * Dialog paging: hudX is the index of the first character on the current page and hudY is how
     * many characters of it are shown, at most 20.
     */
    private short hudX;
    private short hudY;
    /**
     * Must be non-null for the exit path. Its row 1 frame count bounds animFrame2.
     */
    private SpriteSheet hudEntity;
    private int animFrame2 = 0;
    /**
     * Both are set to 200 while a script runs, and climb back toward 200 by one per frame while no
     * popup is open.
     */
    private int dimTimerA = 0;
    private int dimTimerB = 0;
    private byte currentTrack;
    private SpriteSheet menuSprite;
    /**
     * Slots 0 and 1 set the timer values at which the ending popup leaves stage 0 and removes
     * titles.
     */
    private short[] dialogPos = new short[2];

    /**
     * Both passes share one method, so any early return skips everything after it for that tick,
     * including the countdown charge or the final overlays.
     */
    private final void update3() {
        // Input 512 or 1024 leaves the scene only when there is no fade, slot 2 of counters is
        // above 0, no minute record is pending, and hudEntity exists; 1024 sets lit and exitType
        // 10, and 512 sets exitType 0.
        if (isHeld(512, (byte) 1) || isHeld(1024, (byte) 1)) {
            if (fadeState == -1 && counters[2] > 0 && !needsRedraw && hudEntity != null) {
                lit = isHeld(1024, (byte) 1);
                playMusic((byte) 1, (byte) -1, (byte) -1);
                resetScene();
                phase = 1;
                timer = 0;
                exitType = (byte) (lit ? 10 : 0);
                exitStep = 0;
                busy = true;
                return;
            }
        }

        // A null graphics means this call is the logic pass; the else branch draws.
        if (graphics == null) {
            // The label lets script steps that must wait break out to the countdown bookkeeping
            // below without running the rest of the tick.
            scriptBlock:
            {
                // A dialog is open, so script steps do not advance on this tick.
                if (scene != -1) {
                    // Skips the dialog. A yes/no dialog is not skipped; it is turned into its
                    // pending question instead.
                    if (comboStep >= damageTable.length && isHeld(4194304, (byte) 1)) {
                        if (choiceMode == false) {
                            // The answer was already given. frameTimer has moved past the -7 step,
                            // so frameTimer-1 is that step, and choice 1 jumps to its column 4 as
                            // an absolute index; with the value 3 the script goes to step 3.
                            if (pending == true) {
                                if (choice == 1)
                                    frameTimer = frameData2[currentRoom][frameTimer - 1][4];
                                pending = false;
                            }
                            dialogueIndex = -1;
                            scene = -1;
                            resetScene();
                            return;
                        } else {
                            // Turns the dialog into a question: pending is set and charIndex goes
                            // back to 0 so the popup animation plays again before the choice can
                            // move.
                            pending = true;
                            charIndex = 0;
                            choiceMode = false;
                        }
                        return;
                    }
                    // Input 16 advances text. A full page moves hudX on by 20, a finished line
                    // moves to the next line or ends the dialog, and a partly shown page is filled
                    // at once.
                    if (isHeld(16, (byte) 1)) {
                        if (hudY == 20) {
                            hudX += hudY;
                            hudY = 0;
                        } else {
                            // The whole line is shown when hudX plus hudY reaches its length.
                            if (hudX + hudY == dialogLines[scene][dialogueIndex].length()) {
                                if (dialogueIndex < dialogLines[scene].length - 1) {
                                    dialogueIndex++;
                                    hudX = 0;
                                    hudY = 0;
                                    return;
                                }
                                if (choiceMode == false) {
                                    if (pending == false) {
                                        dialogueIndex = -1;
                                        scene = -1;
                                        resetScene();
                                        return;
                                    } else if (charIndex == menuSprite.frameCounts[12] - 1) {
                                        if (choice == 1) {
                                            frameTimer = frameData2[currentRoom][frameTimer - 1][4];
                                        }
                                        pending = false;
                                        dialogueIndex = -1;
                                        scene = -1;
                                        charIndex = 0;
                                        resetScene();
                                        return;
                                    }
                                } else {
                                    pending = true;
                                    charIndex = 0;
                                    choiceMode = false;
                                }
                                return;
                            } else {
                                // Shows the rest of the page at once, capped at 20. With a line of
                                // 45 characters and hudX at 40, hudY becomes 5.
                                hudY = (short) (dialogLines[scene][dialogueIndex].length() - hudX > 20 ? 20 : dialogLines[scene][dialogueIndex].length() - hudX);
                            }
                        }
                    } else if (isHeld(4, (byte) 1)) {
                        if (choiceMode == false && charIndex == menuSprite.frameCounts[12] - 1) {
                            choice = (byte) (choice == 0 ? 0 : choice - 1);
                        }
                    } else if (isHeld(8, (byte) 1)) {
                        if (choiceMode == false && charIndex == menuSprite.frameCounts[12] - 1) {
                            choice = (byte) (choice == 1 ? 1 : choice + 1);
                        }
                    } else {
                        // With no input, one more character appears per tick until the page holds
                        // 20 or the line ends.
                        if (hudY != 20 && hudY != dialogLines[scene][dialogueIndex].length() - hudX)
                            hudY++;
                    }
                    // Units and the player keep looping their animations while a dialog is open,
                    // but do not move.
                    if (decoration != null) {
                        for (int n = 0; n < decoration.length; n++) {
                            frameTick[n] = (byte) (frameTick[n] >= decalSheet[decoration[n]].frameCounts[animIndex[n]] - 1 ? 0 : frameTick[n] + 1);
                        }
                    }
                    if (animData != null) {
                        if (playerState[1] >= animData.frameCounts[playerState[0]] - 1) {
                            playerState[1] = 0;
                        } else {
                            playerState[1]++;
                        }
                    }
                } else {
                    // A script is running. The combat flags and counters cleared below keep
                    // gameplay state from carrying into the scene.
                    if (currentRoom != -1) {
                        dimTimerB = 200;
                        dimTimerA = 200;

                        attacking = false;
                        boostedAttack = false;
                        escapeTried = false;
                        dodging = false;
                        counters[15] = 0;
                        counters2[3] = 0;
                        // Skips the whole scene through resetScene with a delay of 5; currentRoom
                        // is not changed here.
                        if (comboStep >= damageTable.length && isHeld(4194304, (byte) 1)) {
                            delayTicks = 5;
                            resetScene();
                        } else if (frameTimer == 0) {
                            // First step of a scripted scene: a chain of set-up opcodes
                            int pos = 0;
                            // Opcode -6 holds the set-up step for column 2 ticks and starts the
                            // fade on the first of them. With column 2 equal to 3, three ticks
                            // break out and the fourth goes on; when battleEnded is set the wait
                            // is skipped.
                            if (frameData2[currentRoom][frameTimer][0] == -6) {
                                if (battleEnded == false) {
                                    if (frameIndex < frameData2[currentRoom][frameTimer][2]) {
                                        if (frameIndex == 0) {
                                            fadeState = (byte) frameData2[currentRoom][frameTimer][1];
                                            resetBars((byte) 20);
                                        }
                                        frameIndex++;
                                        break scriptBlock;
                                    } else {
                                        frameIndex = 0;
                                    }
                                }
                                // The set-up opcodes are checked in a fixed order (-6, -1, -2, -3,
                                // -4, -11, -12, -5), so a set-up row must list them in that order.
                                pos += 3;
                            }
                            if (frameData2[currentRoom][frameTimer][pos] == -1) {
                                releaseBuffers();
                                pos++;
                            }
                            // Opcode -2 takes 7 values: the room id at pos+1, four flags at
                            // pos+2..pos+5, and the fade at pos+6.
                            if (frameData2[currentRoom][frameTimer][pos] == -2) {
                                freezeFlag = frameData2[currentRoom][frameTimer][pos + 2] == 1;
                                burnFlag = frameData2[currentRoom][frameTimer][pos + 3] == 1;
                                attackPressed = frameData2[currentRoom][frameTimer][pos + 4] == 1;
                                confuseFlag = frameData2[currentRoom][frameTimer][pos + 5] == 1;
                                loadRoom((byte) frameData2[currentRoom][frameTimer][pos + 1]);
                                fadeState = (byte) frameData2[currentRoom][frameTimer][pos + 6];
                                resetBars((byte) 20);
                                pos += 7;
                            }
                            // Opcode -3 takes the group count g, then g pairs of type and unit
                            // count, then five values per unit: action, tileX, tileY, offX, offY.
                            // The triples (type, 1, count) go to loadUnits.
                            if (frameData2[currentRoom][frameTimer][pos] == -3) {
                                byte[] types = new byte[frameData2[currentRoom][frameTimer][pos + 1] * 3];
                                byte count = 0;
                                byte n;
                                for (n = 0; n < frameData2[currentRoom][frameTimer][pos + 1]; n++) {
                                    // (n << 1) steps over the two values of each pair. After the
                                    // loop n equals g, so unit data starts at pos+2+2g.
                                    types[n * 3] = (byte) frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + 1];
                                    types[n * 3 + 1] = 1;
                                    types[n * 3 + 2] = (byte) frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + 2];
                                    count += types[n * 3 + 2];
                                }
                                loadUnits(types);
                                for (byte n2 = 0; n2 < count; n2++) {
                                    actionCount++;
                                    // Each unit record is five values wide. A unit at tile (3, 2)
                                    // with offsets (5, -4) is placed at x 149 and y 44.
                                    actionType2[n2] = (byte) frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + n2 * 5 + 1];
                                    // Actions 4 and -3 start on row 0; any other action starts at
                                    // half the length of the sheet's data.
                                    animIndex[n2] = (byte) (actionType2[n2] == 4 || actionType2[n2] == -3 ? 0 : decalSheet[decoration[n2]].data.length >> 1);
                                    enemyX[n2] = (short) (frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + n2 * 5 + 2] * 48 + frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + n2 * 5 + 4]);
                                    enemyY[n2] = (short) (frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + n2 * 5 + 3] * 24 + frameData2[currentRoom][frameTimer][pos + 1 + (n << 1) + n2 * 5 + 5]);
                                }
                                // Moves pos past the block: 1 for g, 2 per pair plus 5 per unit,
                                // then 1 more. For g 2 with counts 1 and 3, that is 2+4+20, so pos
                                // moves by 26.
                                pos++;
                                int n2 = pos;
                                for (int n3 = 1; n3 <= frameData2[currentRoom][frameTimer][n2]; n3++) {
                                    for (int n4 = 0; n4 < frameData2[currentRoom][frameTimer][n2 + (n3 << 1)]; n4++) {
                                        pos += 5;
                                    }
                                    pos += 2;
                                }
                                pos++;
                            }
                            // Opcode -4 takes 6 values: slot 4 of playerState, then the player's
                            // tile and pixel offset.
                            if (frameData2[currentRoom][frameTimer][pos] == -4) {
                                playerState[4] = (byte) frameData2[currentRoom][frameTimer][pos + 1];
                                playerX = (short) (frameData2[currentRoom][frameTimer][pos + 2] * 48 + frameData2[currentRoom][frameTimer][pos + 4]);
                                playerY = (short) (frameData2[currentRoom][frameTimer][pos + 3] * 24 + frameData2[currentRoom][frameTimer][pos + 5]);
                                pos += 6;
                            }
                            // Opcode -11 takes 3 values; currentTrack records the track only while
                            // musicOff is false, but playMusic is called either way.
                            if (frameData2[currentRoom][frameTimer][pos] == -11) {
                                if (musicOff == false) {
                                    currentTrack = (byte) frameData2[currentRoom][frameTimer][pos + 1];
                                }
                                playMusic((byte) 0, (byte) frameData2[currentRoom][frameTimer][pos + 1], (byte) frameData2[currentRoom][frameTimer][pos + 2]);
                                pos += 3;
                            }
                            if (frameData2[currentRoom][frameTimer][pos] == -12) {
                                playMusic((byte) 1, (byte) -1, (byte) -1);
                                currentTrack = -1;
                                pos++;
                            }
                            // Opcode -5 is checked last, so pos is not advanced after it.
                            if (frameData2[currentRoom][frameTimer][pos] == -5) {
                                targetX = (short) (frameData2[currentRoom][frameTimer][pos + 1] * 48 + frameData2[currentRoom][frameTimer][pos + 3]);
                                targetY = (short) (frameData2[currentRoom][frameTimer][pos + 2] * 24 + frameData2[currentRoom][frameTimer][pos + 4]);
                            }
                            // The set-up step runs once; the timed steps that follow count from
                            // eventTick 0.
                            frameTimer++;
                            eventTick = 0;
                        } else {
                            // Later steps fire once the scene tick reaches their time
                            if (frameData2[currentRoom][frameTimer][0] == eventTick) {
                                if (frameData2[currentRoom][frameTimer][1] == -8) {
                                    cameraX = (byte) frameData2[currentRoom][frameTimer][2];
                                    cameraY = (byte) frameData2[currentRoom][frameTimer][3];
                                } else if (frameData2[currentRoom][frameTimer][1] == -5) {
                                    targetX = (short) (frameData2[currentRoom][frameTimer][2] * 48 + frameData2[currentRoom][frameTimer][4]);
                                    targetY = (short) (frameData2[currentRoom][frameTimer][3] * 24 + frameData2[currentRoom][frameTimer][5]);
                                } else if (frameData2[currentRoom][frameTimer][1] == -7) {
                                    if (barImage == null) {
                                        barImage = loadImage("face.png", null);
                                    }
                                    scene = (short) (frameData2[currentRoom][frameTimer][2] & 255);
                                    choiceMode = frameData2[currentRoom][frameTimer][3] == 1;
                                    if (choiceMode == false) {
                                        frameTimer += frameData2[currentRoom][frameTimer][4];
                                    } else {
                                        message = "是      否";
                                    }
                                    // Setting dialogueIndex with scene makes the next logic tick
                                    // enter the dialog branch.
                                    dialogueIndex = 0;
                                    hudX = 0;
                                    hudY = 0;
                                    choice = 0;
                                } else if (frameData2[currentRoom][frameTimer][1] == -6) {
                                    fadeState = (byte) frameData2[currentRoom][frameTimer][2];
                                    resetBars((byte) 20);
                                } else if (frameData2[currentRoom][frameTimer][1] == -9) {
                                    enemyList.removeElement(new Byte((byte) frameData2[currentRoom][frameTimer][2]));
                                    enemyList.addElement(new Byte((byte) frameData2[currentRoom][frameTimer][2]));
                                    message = "得到 " + itemNames[frameData2[currentRoom][frameTimer][2] << 1];
                                    timer = (byte) frameData2[currentRoom][frameTimer][3];
                                    charIndex = 0;
                                    frameTimer += frameData2[currentRoom][frameTimer][4];
                                } else if (frameData2[currentRoom][frameTimer][1] == -1) {
                                    int pos = 0;
                                    releaseBuffers();
                                    pos += 2;
                                    if (frameData2[currentRoom][frameTimer][2] == -3) {
                                        byte[] types = new byte[frameData2[currentRoom][frameTimer][3] * 3];
                                        byte count = 0;
                                        byte n;
                                        for (n = 0; n < frameData2[currentRoom][frameTimer][3]; n++) {
                                            types[n * 3] = (byte) frameData2[currentRoom][frameTimer][3 + (n << 1) + 1];
                                            types[n * 3 + 1] = 1;
                                            types[n * 3 + 2] = (byte) frameData2[currentRoom][frameTimer][3 + (n << 1) + 2];
                                            count += types[n * 3 + 2];
                                        }
                                        loadUnits(types);
                                        for (byte n2 = 0; n2 < count; n2++) {
                                            actionCount++;
                                            actionType2[n2] = (byte) frameData2[currentRoom][frameTimer][3 + (n << 1) + n2 * 5 + 1];
                                            animIndex[n2] = (byte) (actionType2[n2] == 4 || actionType2[n2] == -3 ? 0 : decalSheet[decoration[n2]].data.length >> 1);
                                            enemyX[n2] = (short) (frameData2[currentRoom][frameTimer][3 + (n << 1) + n2 * 5 + 2] * 48 + frameData2[currentRoom][frameTimer][3 + (n << 1) + n2 * 5 + 4]);
                                            enemyY[n2] = (short) (frameData2[currentRoom][frameTimer][3 + (n << 1) + n2 * 5 + 3] * 24 + frameData2[currentRoom][frameTimer][3 + (n << 1) + n2 * 5 + 5]);
                                        }
                                        // The same skip as in set-up, starting from 2: pos ends at
                                        // 4+2g+5N, right after the last unit record.
                                        pos++;
                                        for (int n3 = 1; n3 <= frameData2[currentRoom][frameTimer][3]; n3++) {
                                            for (int n4 = 0; n4 < frameData2[currentRoom][frameTimer][3 + (n3 << 1)]; n4++) {
                                                pos += 5;
                                            }
                                            pos += 2;
                                        }
                                        pos++;
                                    }
                                    if (frameData2[currentRoom][frameTimer][pos] == -2) {
                                        freezeFlag = frameData2[currentRoom][frameTimer][pos + 2] == 1;
                                        burnFlag = frameData2[currentRoom][frameTimer][pos + 3] == 1;
                                        attackPressed = frameData2[currentRoom][frameTimer][pos + 4] == 1;
                                        confuseFlag = frameData2[currentRoom][frameTimer][pos + 5] == 1;
                                        loadRoom((byte) frameData2[currentRoom][frameTimer][pos + 1]);
                                        fadeState = (byte) frameData2[currentRoom][frameTimer][pos + 6];
                                        resetBars((byte) 20);
                                    }
                                } else if (frameData2[currentRoom][frameTimer][1] == -2) {
                                    freezeFlag = frameData2[currentRoom][frameTimer][3] == 1;
                                    burnFlag = frameData2[currentRoom][frameTimer][4] == 1;
                                    attackPressed = frameData2[currentRoom][frameTimer][5] == 1;
                                    confuseFlag = frameData2[currentRoom][frameTimer][6] == 1;
                                    loadRoom((byte) frameData2[currentRoom][frameTimer][2]);
                                    fadeState = (byte) frameData2[currentRoom][frameTimer][7];
                                    resetBars((byte) 20);
                                } else if (frameData2[currentRoom][frameTimer][1] == -10) {
                                    flashActive = frameData2[currentRoom][frameTimer][2] == 1;
                                } else if (frameData2[currentRoom][frameTimer][1] == -14) {
                                    battleOver2 = frameData2[currentRoom][frameTimer][2] == 1;
                                } else if (frameData2[currentRoom][frameTimer][1] == -11) {
                                    if (musicOff == false) {
                                        currentTrack = (byte) frameData2[currentRoom][frameTimer][2];
                                    }
                                    playMusic((byte) 0, (byte) frameData2[currentRoom][frameTimer][2], (byte) frameData2[currentRoom][frameTimer][3]);
                                } else if (frameData2[currentRoom][frameTimer][1] == -12) {
                                    playMusic((byte) 1, (byte) -1, (byte) -1);
                                    currentTrack = -1;
                                } else if (frameData2[currentRoom][frameTimer][1] == -13) {
                                    effectTimer = (byte) frameData2[currentRoom][frameTimer][2];
                                    effectLevel = 4;
                                } else if (frameData2[currentRoom][frameTimer][1] == -15) {
                                    mode = (byte) frameData2[currentRoom][frameTimer][2];
                                    modeFrames[0] = 0;
                                } else if (frameData2[currentRoom][frameTimer][1] == -16) {
                                    if (battleEnded == false) {
                                        message = "保存完毕！";
                                        if (chapter == 3) {
                                            counters[14] = 0;
                                        }
                                        saveGame((byte) frameData2[currentRoom][frameTimer][2]);
                                        timer = 20;
                                        charIndex = 0;
                                    }
                                } else if (frameData2[currentRoom][frameTimer][1] == -17) {
                                    bloodFrames[frameData2[currentRoom][frameTimer][2]] = 0;
                                } else if (frameData2[currentRoom][frameTimer][1] == -18) {
                                    counters2[8] = 1;
                                    nowTime = System.currentTimeMillis();
                                    lastKey = (byte) ((nowTime - startTime) / 60000);
                                    counters2[9] = lastKey;
                                    needsRedraw = true;
                                } else if (frameData2[currentRoom][frameTimer][1] == -19) {
                                    battleEnded = false;
                                    delayTicks = 90;
                                    currentRoom = -1;
                                    frameTimer = 0;
                                    if (animData.data.length < 3) {
                                        animData = new SpriteSheet(loadImage("hero.png", null), new DataInputStream(new ByteArrayInputStream(loadBytes("hero.dat"))));
                                    }
                                    playerState[2] = 0;
                                    playerState[0] = (byte) (playerState[4] == 4 || playerState[4] == -3 ? 0 : 24);
                                    playerState[1] = 0;
                                    if (chapter == 7) {
                                        autoMoving = true;
                                        animStartTime = 300000;
                                    }
                                    // Breaking here skips frameTimer++ and the per-tick motion for
                                    // this final step.
                                    break scriptBlock;
                                } else {
                                    // Any other step is a list of 11-value keyframes starting at
                                    // index 1. Target -127 is the player and any other target is a
                                    // unit index; a step of length 23 holds records at k 1 and k
                                    // 12.
                                    for (int k = 1; k < frameData2[currentRoom][frameTimer].length - 1; k += 11) {
                                        if (frameData2[currentRoom][frameTimer][k] == -127) {
                                            playerState[0] = (byte) frameData2[currentRoom][frameTimer][k + 1];
                                            playerState[4] = (byte) frameData2[currentRoom][frameTimer][k + 2];
                                            playerState[1] = (byte) frameData2[currentRoom][frameTimer][k + 3];
                                            layer = (byte) frameData2[currentRoom][frameTimer][k + 4];
                                            // Tile x -9999 keeps the current position; the last
                                            // two values are a per-tick velocity added on every
                                            // later tick.
                                            if (frameData2[currentRoom][frameTimer][k + 5] != -9999) {
                                                playerX = (short) (frameData2[currentRoom][frameTimer][k + 5] * 48 + frameData2[currentRoom][frameTimer][k + 7]);
                                                playerY = (short) (frameData2[currentRoom][frameTimer][k + 6] * 24 + frameData2[currentRoom][frameTimer][k + 8]);
                                            }
                                            shakeX = (byte) frameData2[currentRoom][frameTimer][k + 9];
                                            shakeY = (byte) frameData2[currentRoom][frameTimer][k + 10];
                                        } else {
                                            animIndex[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 1];
                                            actionType2[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 2];
                                            frameTick[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 3];
                                            flagsB[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 4];
                                            if (frameData2[currentRoom][frameTimer][k + 5] != -9999) {
                                                enemyX[frameData2[currentRoom][frameTimer][k]] = (short) (frameData2[currentRoom][frameTimer][k + 5] * 48 + frameData2[currentRoom][frameTimer][k + 7]);
                                                enemyY[frameData2[currentRoom][frameTimer][k]] = (short) (frameData2[currentRoom][frameTimer][k + 6] * 24 + frameData2[currentRoom][frameTimer][k + 8]);
                                            }
                                            flagsC[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 9];
                                            flagsD[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 10];
                                        }
                                    }
                                }
                                // Advances after any fired step. For -7 and -9 this comes on top
                                // of their column 4 jump.
                                frameTimer++;
                            }
                            // The pan and all motion below run on every script tick, whether or
                            // not a step fired.
                            targetX = (short) (targetX + cameraX);
                            targetY = (short) (targetY + cameraY);
                            if (decoration != null) {
                                for (int n = 0; n < decoration.length; n++) {
                                    SpriteSheet sheet = decalSheet[decoration[n]];
                                    // Flag 1 loops the animation; otherwise it stops on the last
                                    // frame.
                                    if (flagsB[n] == 1) {
                                        frameTick[n]++;
                                        if (frameTick[n] >= sheet.frameCounts[animIndex[n]]) {
                                            frameTick[n] = 0;
                                        }
                                    } else if (frameTick[n] < sheet.frameCounts[animIndex[n]] - 1) {
                                        frameTick[n]++;
                                    }
                                    enemyX[n] += flagsC[n];
                                    enemyY[n] += flagsD[n];
                                    // This stops at frameCounts[0] itself, one past the last frame
                                    // index.
                                    if (bloodFrames[n] < bloodEffect.frameCounts[0]) {
                                        bloodFrames[n]++;
                                    }
                                }
                            }
                            // layer plays the player's loop flag, and shakeX and shakeY its
                            // velocity.
                            if (layer == 1) {
                                playerState[1]++;
                                if (playerState[1] >= animData.frameCounts[playerState[0]]) {
                                    playerState[1] = 0;
                                }
                            } else if (playerState[1] < animData.frameCounts[playerState[0]] - 1) {
                                playerState[1]++;
                            }
                            playerX = (short) (playerX + shakeX);
                            playerY = (short) (playerY + shakeY);
                            if (modeFrames[0] < bossSprite.frameCounts[0]) {
                                modeFrames[0]++;
                            }
                            eventTick++;
                        }
                    } else if (timer == 0) {
                        dialogQueue = collectTitles(counters2);
                        if (dialogQueue.isEmpty()) {
                            update2();
                            updateEntities();
                            updateBattle();
                        }
                    }
                }
            }
            // Charges the countdown by at most 1000 per call, so 2500 ms spent in a fade is
            // charged as 1000 once the fade ends, because lastTime is reset here.
            elapsed = System.currentTimeMillis() - lastTime;
            if (elapsed > 1000L && fadeState == -1) {
                animStartTime -= 1000;
                lastTime = System.currentTimeMillis();
                return;
            }
        } else {
            // The countdown ran out during the timed phase. The first frame frees the scene, the
            // next 19 frames keep the game-over popup primed with timer 50, and then the play area
            // stays white for those 50 frames before autoMoving is cleared.
            if (autoMoving && animStartTime < 0) {
                if (comboCount < 20) {
                    if (comboCount == 0) {
                        scene = -1;
                        currentRoom = -1;
                        releaseBuffers();
                        animData = null;
                        System.gc();
                    }
                    fillScreenRegion(0, 64, 240, 256, 40, 16777215);
                    timer = 50;
                    counters[2] = -1;
                    charIndex = (byte) 0;
                    message = "游戏结束！";
                    fadeState = (byte) 1;
                    resetBars((byte) 20);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 64, 240, 256);
                    updateFade();
                    if (timer > 0) {
                        timer--;
                        if (background != null) {
                            graphics.drawImage(background, 120, 160, 3);
                        }
                    } else {
                        autoMoving = false;
                    }
                }
                comboCount++;
                return;
            }
            // Outside scripts the camera chases the player by at most speed per frame without
            // overshoot. Speed is 8, or (frame << 3) + 10 when slot 2 is 20, so frame 3 gives 34;
            // vertical moves use half of it, matching 48x24 tiles.
            if (currentRoom == -1) {
                int speed = playerState[2] != 20 ? 8 : (playerState[1] << 3) + 10;
                if (targetX > playerX) {
                    targetX -= targetX - playerX > speed ? speed : targetX - playerX;
                } else if (targetX < playerX) {
                    targetX += playerX - targetX > speed ? speed : playerX - targetX;
                }
                if (targetY > playerY) {
                    targetY -= targetY - playerY > speed >> 1 ? speed >> 1 : targetY - playerY;
                } else if (targetY < playerY) {
                    targetY += playerY - targetY > speed >> 1 ? speed >> 1 : playerY - targetY;
                }
            }
            if (effectTimer > 0) effectTimer--;
            // The shake offset applies only on nonzero even values of effectTimer.
            int offsetX = effectTimer == 0 || effectTimer % 2 == 1 ? 0 : randomRange(-effectLevel, (int) effectLevel);
            int offsetY = effectTimer == 0 || effectTimer % 2 == 1 ? 0 : randomRange(-effectLevel, (int) effectLevel);
            // Centers the view on the target, raised by 25 pixels.
            viewX = (short) ((targetX + offsetX) - (viewWidth >> 1));
            viewY = (short) ((targetY + offsetY - 25) - (viewHeight >> 1));
            // Clamping applies everywhere except chapter 0 while a script runs.
            if ((chapter == 0 && currentRoom == -1) || chapter != 0) {
                if (viewX < 0) {
                    viewX = 0;
                } else {
                    if (viewX > mapWidth - viewWidth) {
                        viewX = (short) (mapWidth - viewWidth);
                    }
                }
                if (viewY < 0) {
                    viewY = 0;
                } else {
                    if (viewY > mapHeight - viewHeight) {
                        viewY = (short) (mapHeight - viewHeight);
                    }
                }
            }
            if (auraFrame < auraSprite.frameCounts[0]) {
                auraFrame++;
            }
            // The whole 240x320 screen is cleared first, so anything drawn later lies over the
            // scene.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawScene();
            // These modes hide the play area below y 64 unless difficulty is at least 6.
            if ((mode == 1 && difficulty < 6) || (mode == 2 && difficulty < 6)) {
                graphics.setColor(0);
                graphics.fillRect(0, 64, 240, 256);
            }
            if (mode == 1 || mode == 2) updateEffect();
            paintParts();
            // Each effect is drawn only when the player is inside the zone before it. Zone size is
            // levelTable[level][2]*48-10 by [3]*24+5, so 4 and 3 give 182 by 77.
            if (isInsideZone(playerX, playerY, baseX + offsets[0][0], baseY + offsets[0][1], levelTable[level][2] * 48 - 10, levelTable[level][3] * 24 + 5)) {
                drawEffect(1);
                if (isInsideZone(playerX, playerY, baseX + offsets[1][0] - 30, baseY + offsets[1][1] + 15, levelTable[level][2] * 48 - 10, levelTable[level][3] * 24 + 5)) {
                    drawEffect(2);
                    if (isInsideZone(playerX, playerY, baseX + offsets[1][0], baseY + offsets[1][1], levelTable[level][2] * 48 - 10, levelTable[level][3] * 24 + 5)) {
                        drawEffect(0);
                    }
                }
            }
            if (mode == 3) updateEffect();
            // Draws the combo count as two digits, and the tens digit only from 10 up; 27 draws
            // frames 2 and 7 followed by frame 10.
            if (currentRoom == -1 && heroState != 20 && counters[15] > 0) {
                if (cursor == 1) {
                    if (counters[15] / 10 > 0)
                        fontSheet.drawFrame(graphics, fontSheet.frameOf(counters[15] / 10, 0), 130, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.frameOf(counters[15] % 10, 0), 160, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.frameOf(10, 0), 200, 70, false, false);
                    cursor = 2;
                } else {
                    if (counters[15] / 10 > 0)
                        fontSheet.drawFrame(graphics, fontSheet.frameOf(counters[15] / 10, 1), 130, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.frameOf(counters[15] % 10, 1), 160, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.frameOf(10, 1), 200, 70, false, false);
                    cursor = 0;
                }
            }
            drawStatus();
            drawHpBar();
            drawMpBar();
            // In these chapters the world is hidden outside scripts; the popups drawn below still
            // show.
            if (cellTypes[chapter][0] == 0 && currentRoom == -1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            // The first substring that matches in message picks the popup style, tested in this
            // order.
            if (timer > 0) {
                // The level-up popup appears only while timer is below 287 and takes input below
                // 277. Input jumps to the second page at 150 when there is one, else ends the
                // popup.
                if (message.indexOf("升级") != -1) {
                    timer--;
                    if (timer < 287) {
                        graphics.setClip(0, 64, 240, 256);
                        if (timer < 277 && (isHeld(512, (byte) 1) || isHeld(16, (byte) 1) || isHeld(65536, (byte) 1))) {
                            if (timer >= 150 && itemMessage != null) {
                                timer = 150;
                            } else {
                                timer = 0;
                            }
                        }
                        graphics.setColor(11834475);
                        graphics.fillRect(40, 96, 160, 192);
                        menuSprite.drawFrame(graphics, menuSprite.frameOf(10, 5), 120, 192, false, false);
                        if (itemMessage == null) {
                            drawText(message, 50, 112, 3, 136, font, 0, 0, 5);
                        } else {
                            if (timer > 150) {
                                drawText(message, 50, 112, 3, 136, font, 0, 0, 5);
                            } else {
                                drawText(itemMessage, 79, 109, font, 0, 0, 5);
                                // Picks a 56x56 cell of barFrameImage by the skill column for the
                                // current level, centered at x 120 by anchor 17 (HCENTER|TOP).
                                graphics.drawRegion(barFrameImage, levelUpSkills[counters[1] - 1][2] * 56, 0, 56, 56, 0, 120, 130, 17);
                                drawText(skillDescriptions[levelUpSkills[counters[1] - 1][2] + 1], 56, 200, 1, 136, font, 0, 0, 5);
                            }
                        }
                    }
                } else if (message.indexOf("复活") != -1) {
                    graphics.setClip(0, 64, 240, 256);
                    graphics.setColor(11834475);
                    graphics.fillRect(40, 96, 160, 192);
                    menuSprite.drawFrame(graphics, menuSprite.frameOf(10, 5), 120, 192, false, false);
                    graphics.setColor(0);
                    graphics.setFont(font);
                    graphics.drawString(message, 120, 142, 17);
                    menuSprite.drawFrame(graphics, menuSprite.frameOf(13, 0), backPicked ? 95 : 145, 202, false, false);
                    graphics.drawString("是", 95, 193, 17);
                    graphics.drawString("否", 145, 193, 17);
                    if (isHeld(512, (byte) 1) || isHeld(16, (byte) 1) || isHeld(65536, (byte) 1)) {
                        if (backPicked) {
                            timer = 0;
                            counters[2] = counters[3];
                            counters[4] = counters[5];
                        } else {
                            counters[2] = -1;
                            message = "游戏结束！";
                            timer = 20;
                            charIndex = (byte) 0;
                        }
                    } else if (isHeld(4, (byte) 1) || isHeld(32768, (byte) 1)) {
                        backPicked = true;
                    } else if (isHeld(8, (byte) 1) || isHeld(131072, (byte) 1)) {
                        backPicked = false;
                    }
                } else if (message.indexOf("物品") != -1) {
                    timer--;
                    graphics.setClip(0, 64, 240, 256);
                    graphics.setColor(11834475);
                    graphics.fillRect(40, 96, 160, 192);
                    menuSprite.drawFrame(graphics, menuSprite.frameOf(10, 5), 120, 192, false, false);
                    graphics.setColor(0);
                    graphics.setFont(font);
                    graphics.drawString(itemDescriptions[(itemIndex - 1) << 1], 120, 170, 17);
                    if (font.stringWidth(itemDescriptions[((itemIndex - 1) << 1) + 1]) <= 136) {
                        graphics.drawString(itemDescriptions[((itemIndex - 1) << 1) + 1], 120, 215, 17);
                    } else {
                        drawText(itemDescriptions[((itemIndex - 1) << 1) + 1], 56, 215, 3, 136, font, 0, 0, 0);
                    }
                    enemySprite.drawFrame(graphics, enemySprite.frameOf(0, itemIndex), 120, 140, false, false);
                    if (timer < 45) {
                        if (isHeld(512, (byte) 1) || isHeld(16, (byte) 1) || isHeld(65536, (byte) 1)) {
                            timer = 0;
                        }
                    }
                } else if (message.indexOf("称号") != -1) {
                    timer--;
                    if (cellTypes[chapter][0] == 0) {
                        if (dialogState == 0) {
                            if (continueImage == null) {
                                continueImage = loadImage("be_continue.png", null);
                            }
                            // Anchor 40 is RIGHT|BOTTOM, so the image sits in the bottom-right
                            // corner.
                            graphics.drawImage(continueImage, 235, 315, 40);
                            if (timer <= dialogPos[1] - 40) {
                                dialogState = 1;
                                delay = 300;
                            }
                        } else if (dialogState == 1) {
                            if (dialogQueue.isEmpty()) {
                                dialogState = 2;
                                return;
                            }
                            graphics.setClip(0, 64, 240, 320);
                            graphics.setColor(11834475);
                            graphics.fillRect(40, 64, 160, 192);
                            menuSprite.drawFrame(graphics, menuSprite.frameOf(10, 5), 120, 160, false, false);
                            graphics.setColor(0);
                            graphics.setFont(font);
                            graphics.drawString(message, 120, 110, 17);
                            // A queue entry n shows the name at achievementNames[n] and its text
                            // at n+1.
                            graphics.drawString(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString())], 120, 145, 17);
                            if (font.stringWidth(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString()) + 1]) <= 136) {
                                graphics.drawString(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString()) + 1], 120, 180, 17);
                            } else {
                                drawText(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString()) + 1], 56, 180, 3, 136, font, 0, 0, 0);
                            }
                            // Titles leave at timer 30*(size-1) + (dialogPos[1]-dialogPos[0]).
                            // With three titles and dialogPos {100, 200} they leave at 160, 130
                            // and 100; the last one saves to slot 12 and starts the credits.
                            if (timer == 30 * (dialogQueue.size() - 1) + (dialogPos[1] - dialogPos[0]) && !dialogQueue.isEmpty()) {
                                if (dialogQueue.size() == 1 && cellTypes[chapter][0] == 0) {
                                    saveGame((byte) 12);
                                    dialogState = 2;
                                    dialogQueue.removeElementAt(0);
                                    return;
                                }
                                saveGame((byte) -2);
                                dialogQueue.removeElementAt(0);
                            }
                        } else if (dialogState == 2) {
                            playMusic((byte) 0, (byte) 0, (byte) -1);
                            // The first frame only allocates the colors, all starting at 0.
                            if (creditLayout == null) {
                                creditLayout = new short[creditNames.length * 3];
                                for (int m = 0; m < creditLayout.length; m++) {
                                    creditLayout[m] = 0;
                                }
                            } else {
                                // Line m is drawn at delay + 25m. Lines between y 280 and 40
                                // brighten by 20 per frame up to 255, and lines at or above 40
                                // darken to 0.
                                if (delay >= -530) {
                                    graphics.setFont(font);
                                    short[] widths = {180, 0, 0, 60, 0, 0, 40, 0, 0, 0, 40, 0, 0, 80, 0, 0, 0, 60, 0, 0, 60, 0};
                                    for (int m = 0; m < creditNames.length; m++) {
                                        graphics.setColor(creditLayout[m * 3], creditLayout[m * 3 + 1], creditLayout[m * 3 + 2]);
                                        graphics.drawString(creditNames[m], 120, delay + m * 25, 17);
                                        // These lines get an underline as wide as widths[m],
                                        // centered on x 120.
                                        switch (m) {
                                            case 0:
                                            case 3:
                                            case 6:
                                            case 10:
                                            case 13:
                                            case 17:
                                            case 20:
                                                graphics.drawLine(120 - (widths[m] / 2), delay + m * 25 + 20, 120 + (widths[m] / 2), delay + m * 25 + 20);
                                                break;
                                        }
                                        if (delay + m * 25 <= 280) {
                                            if (delay + m * 25 <= 40) {
                                                for (int n = 0; n < 3; n++) {
                                                    creditLayout[m * 3 + n] -= 20;
                                                    if (creditLayout[m * 3 + n] <= 0) {
                                                        creditLayout[m * 3 + n] = 0;
                                                    }
                                                }
                                            } else {
                                                for (int n = 0; n < 3; n++) {
                                                    creditLayout[m * 3 + n] += 20;
                                                    if (creditLayout[m * 3 + n] >= 255) {
                                                        creditLayout[m * 3 + n] = 255;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    delay -= 2;
                                } else {
                                    String[] credits = {"示例游戏工作室", "演示互动娱乐", "荣誉出品"};
                                    if (logoImage == null) {
                                        logoImage = loadImage("logo.png", null);
                                    } else {
                                        short[] values = {240, 210, 180, 150, 120, 90, 60, 30, 0};
                                        graphics.drawImage(logoImage, 120, 100, 17);
                                        graphics.setColor(16777215);
                                        graphics.setFont(font);
                                        for (int m = 0; m < credits.length; m++) {
                                            graphics.drawString(credits[m], 120, 100 + logoImage.getHeight() + 10 + m * 20, 17);
                                        }
                                        if (creditIndex < values.length) {
                                            fillScreenRegion(0, 100, 240, 150, values[creditIndex], 0);
                                            creditIndex++;
                                        }
                                        if (timer == 0) {
                                            logoImage = null;
                                            resetState();
                                            chapter = 0;
                                            bannerIndex = 0;
                                            nextState = 2;
                                            creditIndex = 0;
                                            dialogState = -1;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        graphics.setClip(0, 64, 240, 256);
                        graphics.setColor(11834475);
                        graphics.fillRect(40, 96, 160, 192);
                        menuSprite.drawFrame(graphics, menuSprite.frameOf(10, 5), 120, 192, false, false);
                        graphics.setColor(0);
                        graphics.setFont(font);
                        graphics.drawString(message, 120, 140, 17);
                        graphics.drawString(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString())], 120, 175, 17);
                        if (font.stringWidth(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString()) + 1]) <= 136) {
                            graphics.drawString(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString()) + 1], 120, 210, 17);
                        } else {
                            drawText(achievementNames[Integer.parseInt(dialogQueue.firstElement().toString()) + 1], 56, 210, 3, 136, font, 0, 0, 0);
                        }
                        // Titles leave at timer 30*(size-1); with a timer of 90 and three titles
                        // they leave at 60, 30 and 0, each one saving to slot -2.
                        if (timer == 30 * (dialogQueue.size() - 1) && !dialogQueue.isEmpty()) {
                            if (dialogQueue.size() == 1 && cellTypes[chapter][0] == 0) {
                                resetState();
                                chapter = 0;
                                bannerIndex = 0;
                                nextState = 2;
                                dialogQueue.removeElementAt(0);
                                return;
                            }
                            saveGame((byte) -2);
                            dialogQueue.removeElementAt(0);
                        }
                    }
                } else if (message.indexOf("结束") != -1) {
                    timer--;
                } else {
                    graphics.setClip(0, 64, 240, 256);
                    timer--;
                    menuSprite.drawFrame(graphics, menuSprite.frameOf(12, charIndex), 120, 192, false, false);
                    if (charIndex < menuSprite.frameCounts[12] - 1) {
                        charIndex++;
                    }
                    if (charIndex > 4) {
                        drawText(message, 46 + ((148 - font.stringWidth(message)) >> 1), 182, font, 16777215, 16777215, 5);
                    }
                }
                // A pending autosave runs once the popup ends, and then shows the saved message
                // for 20 ticks.
                if (dialogOpen && timer == 0 && !battleEnded) {
                    saveGame(chapter);
                    timer = 20;
                    dialogOpen = false;
                    message = "保存完毕！";
                    charIndex = 0;
                }
            } else {
                // With no popup open, each dim timer climbs back toward 200 by one per frame.
                if (200 - dimTimerB > 0) {
                    dimTimerB++;
                }
                if (200 - dimTimerA > 0) {
                    dimTimerA++;
                }
            }
            drawChoice();
            if (animStartTime >= 0) {
                drawTimer();
            }
            updateFade();
            // After nine blank frames with no fade, blanked is cleared and fadeCounter is set to
            // 11, which stops this overlay.
            if (fadeCounter < 10 && blanked) {
                fadeCounter++;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (fadeState == -1 && fadeCounter >= 9) {
                    blanked = false;
                    fadeState = (byte) -1;
                    fadeCounter = 11;
                }
            }
            // Anchor 3 is HCENTER|VCENTER, so the image is centered on the 240x320 screen on top
            // of everything else.
            if (background != null) graphics.drawImage(background, 120, 160, 3);
            // Loops over row 1 of hudEntity; the frame count must be above 0 for the wrap to work.
            animFrame2++;
            if (animFrame2 >= hudEntity.frameCounts[1]) {
                animFrame2 = 0;
            }
        }
    }
}
