/**
 * Runs one game tick for the player in a battle scene: level-ups, regeneration, death, input,
 * action changes, movement, item pickups, door proximity and attack hits on enemies. updateLevelUp
 * is the single entry point and works in a fixed order. It reads input, picks the next action from
 * actionTable, moves the player against enemy circles and the walkable zone, then checks the
 * current attack box against each enemy's hit box. Player state lives in playerState (animation,
 * frame, action, row, facing, and more), counters and counters2. Enemies are parallel arrays
 * indexed by slot, and every enemy array must have the same length as enemySpriteIds.
 */
public final class GameScreen extends BaseCanvas {
    //地图编号
    private byte level;
    private boolean freezeFlag;
    private boolean burnFlag;
    private boolean attackPressed;
    private boolean confuseFlag;
    private byte sceneType = -1;
    private byte mode = 0;
    private byte difficulty;
    //攻击奖励
    private short[] attackBonusTable = {0, 3, 8, 15, 24, 35, 48, 63, 80};
    //奖励表
    private short[][] bonusTable = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 3, 0, 0, 0}, {0, 0, 0, 0, 5, 0, 0}};
    /**
     * Used as a wrapping tick counter for regeneration timing, not as a slot index.
     */
    private byte equipSlot;
    /**
     * Reloaded into cooldownTimer on every landed hit; while the timer is above zero the hit
     * streak counters survive.
     */
    private byte attackCooldown = 25;
    private byte cooldownTimer;
    private byte cursor;
    private boolean chargingFlag;
    private boolean battleOver;
    private SpriteSheet animData;
    private SpriteSheet frameData;
    private byte[][] actionTable;
    private byte[] playerState;
    private byte[] animData2;
    private byte[] comboSequence;
    private byte[] unlockFlags;
    private short[] counters;
    private short playerX;
    private short playerY;
    private short[] hitBox, attackBox;
    private byte hitTarget = -1;
    private boolean boostedAttack;
    private boolean attacking;
    private boolean dodging;
    private boolean escapeTried;
    private byte[] badgeSlots;
    private byte effectTimer;
    //技能攻击范围
    private static final short[][] attackOffsets = {
            {-100, -50, 200, 100}, {-120, -120, 240, 240}};
    private byte[] counters2;
    /**
     * One counter per pickup type, indexed by the pickup's frameTick value minus one; a zero entry
     * means the pickup message has not been shown yet.
     */
    private byte[] itemUseCounts = new byte[5];
    private boolean comboActive;
    private byte flashIndex;
    /**
     * Key masks that must be matched one per tick in this order while key 8388608 is held;
     * flashIndex records how many have matched so far.
     */
    private int[] damageTable = {4096, 2048, 2048, 4096};
    //动画群组
    private SpriteSheet[] sprites2;
    //敌人类型,等级,动画
    private byte[] enemyKinds;
    private byte[] enemyLevels;
    private byte[] enemySpriteIds;
    //动画位置,当前帧
    private byte[] animIndex, frameTick;
    private byte[] enemyFlag;
    private byte[] actionType2;
    private byte[] actionType;
    private byte[] actionTimer;
    private byte[] chestData, enemySpecial;
    //敌人血量,位置
    private short[] enemyHp, enemyX, enemyY;
    //被打,要掉落
    private boolean[] enemyHit;
    private byte[] enemyDrop;
    private byte lastSpawnType, flashLevel;
    private byte doorState = 0;
    private byte charIndex = 0;
    private byte effectTick, effectLevel;
    private byte fadeState = -1;
    private byte chapter = -1;
    private String message;
    private String itemMessage = null;
    private byte itemIndex = 0;
    private int dimTimerA = 0, dimTimerB = 0;

    /**
     * Does all per-tick work in a fixed order, so later steps see the results of earlier ones in
     * the same call. Any collision or door step reads playerX and playerY only after they have
     * moved this tick, and the hit step uses the action chosen this tick. After the death
     * animation finishes, counters[2] becomes -1, and neither the death branch nor the living
     * branch runs again.
     */
    private final void updateLevelUp() {
        // Each badge slot counts up by one per tick and stops at the frame count of sequence 0.
        for (int i = 0; i < badgeSlots.length; i++)
            if (badgeSlots[i] < frameData.frameCounts[0]) badgeSlots[i]++;
        //升级
        if (counters[0] >= levelTable[counters[1] - 1][0] && counters[1] < levelTable.length) {
            // On a level-up, counters[0] restarts at zero and the new level's row supplies the
            // stat increases. For example, going from level 2 to 3 reads levelTable[2] and adds
            // column 3 to counters[3], column 4 to counters[5], column 5 to counters[6] and column
            // 6 to counters[7].
            effectTimer = 0;
            counters[0] = 0;
            counters[1]++;
            counters[3] += levelTable[counters[1] - 1][3];
            counters[5] += levelTable[counters[1] - 1][4];
            counters[6] += levelTable[counters[1] - 1][5];
            counters[7] += levelTable[counters[1] - 1][6];
            // Current values are refilled to the new totals from getStatTotal, which run after the
            // base stats have been raised.
            counters[2] = (short) getStatTotal((byte) 1);
            counters[4] = (short) getStatTotal((byte) 2);
            counters2[1]++;
            message = "         >>升级<<      \n\n" + "    生命值增至  " + counters[3] + "\n" + "    念力值增至  " + counters[5] + "\n" + "    攻击力增至  " + counters[6] + "\n" + "    防御力增至  " + counters[7] + "\n";
            // The combo grows by one random entry only while it has fewer than 3 entries. The
            // picked value is one of -22..-25, matching the values that animData2[7] is compared
            // against in actionTable.
            if (levelTable[counters[1] - 1][1] > 0 && comboSequence.length < 3) {
                byte[] tmpCombo = new byte[comboSequence.length + 1];
                System.arraycopy(comboSequence, 0, tmpCombo, 0, comboSequence.length);
                tmpCombo[comboSequence.length] = new byte[]{-22, -23, -24, -25}[BaseCanvas.randomInt(0, 3)];
                comboSequence = tmpCombo;
                message += "\n" + "    连击数增至  " + comboSequence.length;
            }
            // Column 2 holds the index of an unlocked skill flag, either 0 or 1, which also
            // selects the name in itemMessage; -1 means no unlock.
            if (levelTable[counters[1] - 1][2] != -1) {
                unlockFlags[levelTable[counters[1] - 1][2]] = 1;
                itemMessage = "获得念" + new String[]{"“震”", "“雷”"}[levelTable[counters[1] - 1][2]];
            } else itemMessage = null;
            super.messageTimer = 300;
            if (chapter == 2) playMusic((byte) 0, (byte) 2, (byte) 1);
        }
        // When the hit cooldown runs out, the hit streak counters counters[15] and counters2[3]
        // are cleared.
        if (cooldownTimer > 0) cooldownTimer--;
        else {
            counters[15] = 0;
            counters2[3] = 0;
        }
        //按键序列
        if (flashIndex < damageTable.length) {
            // The else belongs to the inner check. flashIndex therefore resets only when key
            // 8388608 is held but the expected key is not, and stays where it is when 8388608 is
            // not held.
            if (checkKey(8388608, (byte) 1)) if (checkKey(damageTable[flashIndex], (byte) 1)) flashIndex++;
            else flashIndex = 0;
        } else {
            // Once all four entries have matched, this branch runs every tick from then on. It
            // refills counters[2] and counters[4] and sets all four unlock flags.
            counters[2] = (short) getStatTotal((byte) 1);
            counters[4] = (short) getStatTotal((byte) 2);
            unlockFlags = new byte[]{1, 1, 1, 1};
        }
        if (counters[2] == 0) {
            //玩家死亡
            if (!battleOver) {
                playMusic((byte) 0, (byte) 5, (byte) 1);
                battleOver = true;
                if (playerState[4] == 3 || playerState[4] == -4) playerState[0] = 47;
                else if (playerState[4] == 4 || playerState[4] == -3) playerState[0] = 23;
                playerState[1] = 0;
                return;
            }
            if (playerState[4] == 3 || playerState[4] == -4) playerState[0] = 47;
            else if (playerState[4] == 4 || playerState[4] == -3) playerState[0] = 23;
            // Advances one frame per tick until the last frame. Then counters[2] becomes -1, which
            // stops both branches from running again, and the game-over message and fade begin.
            if (playerState[1] != animData.frameCounts[playerState[0]] - 1) playerState[1]++;
            else {
                counters[2] = -1;
                message = "游戏结束！";
                super.messageTimer = 50;
                charIndex = 0;
                fadeState = 1;
                resetBars((byte) 20);
            }
        } else if (counters[2] >= 0) {
            //回血回念
            equipSlot = equipSlot < 0 ? 0 : (byte) (equipSlot + 1);
            if (counters[14] != 0 && equipSlot % 16 == 0) {
                counters[2] += bonusTable[counters[14]][5];
                if (counters[2] > getStatTotal((byte) 1)) counters[2] = (short) getStatTotal((byte) 1);
                else if (counters[2] < 0) counters[2] = 0;
                counters[4] += bonusTable[counters[14]][6];
                if (counters[4] > getStatTotal((byte) 2)) counters[4] = (short) getStatTotal((byte) 2);
                else if (counters[4] < 0) counters[4] = 0;
            }
            // Mana gains 1 every 40 ticks only when the equipped bonus row gives no mana of its
            // own and mana is below its total.
            if (equipSlot % 40 == 0 && counters[4] < getStatTotal((byte) 2) && bonusTable[counters[14]][6] == 0)
                counters[4]++;
            //方向
            byte dir8 = -1;
            if (chargingFlag) dir8 = -3;
            // dir is the facing requested by the direction keys, using the codes -4, -3, 3 and 4.
            // It stays 0 while action 2 is running, so that action cannot turn.
            int dir = 0;
            if (checkKey(4, (byte) 0)) {
                if (playerState[2] != 2) dir = 3;
                dir8 = -2;
            } else if (checkKey(1, (byte) 0)) {
                if (playerState[2] != 2) dir = -4;
                dir8 = -2;
            } else if (checkKey(2, (byte) 0)) {
                if (playerState[2] != 2) dir = 4;
                dir8 = -2;
            } else if (checkKey(8, (byte) 0)) {
                if (playerState[2] != 2) dir = -3;
                dir8 = -2;
            }
            //按键
            if (checkKey(16, (byte) 1)) {
                dir8 = -3;
                // Charging stays on only when attack is pressed during one of the combo attack
                // actions 7..12; it makes the next tick report -3 even without a key.
                chargingFlag = playerState[2] == 0x07 || playerState[2] == 0x08 || playerState[2] == 0x09 || playerState[2] == 0xa || playerState[2] == 0xb || playerState[2] == 0xc;
            } else if (playerState[5] == -16 && mode == 0 && checkKey(0x100000, (byte) 1)) {
                dir8 = -4;
                difficulty = 0;
            } else if (checkKey(0x040000, (byte) 1)) dir8 = -5;
            // animData2 is the condition vector for actionTable: [0] input, [1] a fixed -6, [2]
            // playerState[5], [4] -11 or -12, [5] combo continuation, [6] skill availability, [7]
            // next combo entry, [8] playerState[7].
            animData2[0] = dir8;
            animData2[2] = playerState[5];
            // -12 is set only during action 2, when attack is pressed within the first three
            // frames while playerState[5] is -16; any other action resets it to -11.
            if (playerState[2] != 2) animData2[4] = -11;
            else if (animData2[4] != -12 && checkKey(16, (byte) 1) && playerState[1] < 3 && playerState[5] == -16) {
                animData2[4] = -12;
            }
            animData2[8] = playerState[7];
            animData2[7] = comboSequence[playerState[6]];
            // A skill reports -20 only when it is unlocked and there is enough mana for its cost:
            // 10 for -29 and 20 for -30. These are the amounts deducted when actions 0x13 and 0x14
            // start.
            if (playerState[7] == -28) animData2[6] = -19;
            else if (playerState[7] == -29)
                animData2[6] = counters[4] >= 10 && unlockFlags[0] == 1 ? (byte) -20 : (byte) -19;
            else if (playerState[7] == -30)
                animData2[6] = counters[4] >= 20 && unlockFlags[1] == 1 ? (byte) -20 : (byte) -19;
            // The frame advances before the transition check, so a value equal to the frame count
            // means the animation has just finished.
            playerState[1]++;
            comboActive = playerState[1] > 3 ? false : comboActive;
            //更新动作
            byte[] bs = actionTable[playerState[3]];
            byte anmTxy = -99;
            for (int i = 0x02; i < bs.length; i += 0x0c)
                if (bs[i + 1] == 1 || playerState[1] == animData.frameCounts[playerState[0]])
                    if (bs[i + 2] == 0 || bs[i + 2] == animData2[0])
                        if (bs[i + 3] == 0 || bs[i + 3] == animData2[1])
                            if (bs[i + 5] == 0 || bs[i + 5] == animData2[4])
                                if (bs[i + 6] == 0 || bs[i + 6] == animData2[3])
                                    if (bs[i + 7] == 0 || bs[i + 7] == animData2[2])
                                        if (bs[i + 8] == 0 || bs[i + 8] == animData2[7])
                                            if (bs[i + 9] == 0 || bs[i + 9] == animData2[5])
                                                if (bs[i + 10] == 0 || bs[i + 10] == animData2[6])
                                                    if (bs[i + 11] == 0 || bs[i + 11] == animData2[8]) {
                                                        anmTxy = bs[i];
                                                        break;
                                                    }
            // Slot 1 is reset to -6 here, after matching, so transitions that test it compare
            // against -6 on the next tick.
            animData2[1] = -6;
            if (anmTxy != -99) {
                chargingFlag = false;
                // Interrupting action 0x15 or 0x16 restarts the combo from entry 0. When the new
                // action is a skill, its mana is also charged and the skill use count rises,
                // capped at 100.
                if (playerState[2] == 0x15 || playerState[2] == 0x16) {
                    animData2[1] = -6;
                    animData2[5] = -17;
                    playerState[6] = 0;
                    animData2[7] = comboSequence[0];
                    switch (anmTxy) {
                        case 0x13 -> {
                            counters[4] -= 10;
                            counters2[6] = 1;
                            if (counters2[7] < 100) counters2[7]++;
                        }
                        case 0x14 -> {
                            counters[4] -= 20;
                            counters2[6] = 1;
                            if (counters2[7] < 100) counters2[7]++;
                        }
                    }
                } else if (anmTxy == 0x07 || anmTxy == 0x08 || anmTxy == 0x09 || anmTxy == 0x0a || anmTxy == 0x0b || anmTxy == 0x0c) {
                    animData2[1] = -6;
                    if (anmTxy == 0x07) {
                        if (playerState[2] == 2) {
                            // Action 7 started from action 2 reverses the facing, marks
                            // comboActive and ends the combo chain.
                            comboActive = true;
                            playerState[4] = BaseCanvas.oppositeDirection(playerState[4]);
                            animData2[5] = -18;
                        } else {
                            playerState[6]++;
                            // Advances the combo index. Reaching the end reports -18 and wraps to
                            // 0. Otherwise -18 is reported when the next entry repeats the
                            // previous one (except for action 9), and -17 otherwise. Example: with
                            // {-22, -22}, after the first hit the index is 1, both entries are
                            // equal, and the result is -18.
                            if (playerState[6] == comboSequence.length) {
                                animData2[5] = -18;
                                playerState[6] = 0;
                            } else animData2[5] = (byte) (comboSequence[playerState[6]] == comboSequence[playerState[6] - 1] && anmTxy != 0x09 ? -18 : -17);
                        }
                    } else {
                        playerState[6]++;
                        if (playerState[6] == comboSequence.length) {
                            animData2[5] = -18;
                            playerState[6] = 0;
                        } else animData2[5] = (byte) (comboSequence[playerState[6]] == comboSequence[playerState[6] - 1] && anmTxy != 0x09 ? -18 : -17);
                    }
                } else if (anmTxy != 0x0d && anmTxy != 0x0e && anmTxy != 0x0f && anmTxy != 0x10 && anmTxy != 0x11 && anmTxy != 0x12) {
                    // Any action outside the combo attacks and 0x0d..0x12 resets the combo.
                    // Actions 4 and 5 switch playerState[5] between -16 and -15.
                    playerState[6] = 0;
                    animData2[5] = -17;
                    if (anmTxy == 0x05) playerState[5] = -15;
                    else if (anmTxy == 0x04) playerState[5] = -16;
                    else if (anmTxy == 0x13) {
                        animData2[1] = -6;
                        animData2[5] = -17;
                        playerState[6] = 0;
                        animData2[7] = comboSequence[0];
                        counters[4] -= 10;
                        counters2[6] = 1;
                        if (counters2[7] < 100) counters2[7]++;
                    } else if (anmTxy == 0x14) {
                        animData2[1] = -6;
                        animData2[5] = -17;
                        playerState[6] = 0;
                        animData2[7] = comboSequence[0];
                        counters[4] -= 20;
                        counters2[6] = 1;
                        if (counters2[7] < 100) counters2[7]++;
                    } else if (anmTxy == 0x15) {
                        effectTick = 5;
                        effectLevel = 2;
                    } else if (anmTxy == 0x16) {
                        effectTick = 8;
                        effectLevel = 3;
                    }
                }
                //动作设置
                if (dir != 0 && anmTxy != 0x0d && anmTxy != 0x0e && anmTxy != 0x0f && anmTxy != 0x10 && anmTxy != 0x11 && anmTxy != 0x12 && (anmTxy != 0x07 || playerState[1] == 0) && (anmTxy != 0x08 || playerState[1] == 0) && (anmTxy != 0x09 || playerState[1] == 0) && (anmTxy != 0x0a || playerState[1] == 0) && (anmTxy != 0x0b || playerState[1] == 0) && (anmTxy != 0x0c || playerState[1] == 0))
                    playerState[4] = (byte) dir;
                for (byte i = 0; i < actionTable.length; i++) {
                    if (actionTable[i][0] == anmTxy) {
                        // The frame restarts when the action changes or the previous run has
                        // finished, so re-entering the same action mid-animation keeps its frame.
                        if (anmTxy != playerState[2] || playerState[1] == animData.frameCounts[playerState[0]]) {
                            playerState[1] = 0;
                        }
                        playerState[0] = (byte) actionTable[i][1];
                        // Sequences are stored in two halves by facing: 3 and -4 use the upper
                        // half, while 4 and -3 use the lower half. The index is shifted by half
                        // the sequence count when it is in the wrong half.
                        if (playerState[4] == 3 || playerState[4] == -4) {
                            if (playerState[0] < animData.sequences.length / 2)
                                playerState[0] += animData.sequences.length >> 1;
                        } else if (playerState[4] == 4 || playerState[4] == -3)
                            if (playerState[0] >= animData.sequences.length / 2)
                                playerState[0] -= animData.sequences.length >> 1;
                        playerState[3] = i;
                        playerState[2] = anmTxy;
                        if (anmTxy == 19) {
                            mode = 1;
                            effectTick = 15;
                            effectLevel = 4;
                        } else if (anmTxy == 20) mode = 2;
                        break;
                    }
                }
            }
            //移动
            byte dx = 0, dy = 0;
            byte act = playerState[2];
            byte face = playerState[4];
            if (act == 0x01) {
                if (face == -4) {
                    dx = 8;
                    dy = -4;
                } else if (face == -3) {
                    dx = 8;
                    dy = 4;
                } else if (face == 3) {
                    dx = -8;
                    dy = -4;
                } else if (face == 4) {
                    dx = -8;
                    dy = 4;
                }
            } else if (act == 0x16 && playerState[1] < 5) {
                // Action 0x16 moves away from the direction in playerState[8] during its first 5
                // frames, slowing as the frame grows. Frame 0 gives 8/4, frame 2 gives 6/3 and
                // frame 4 gives 4/2.
                switch (BaseCanvas.oppositeDirection(playerState[8])) {
                    case -4 -> {
                        dx = (byte) (0 - (8 - playerState[1]));
                        dy = (byte) (0 + (4 - (playerState[1] >> 1)));
                    }
                    case -3 -> {
                        dx = (byte) (0 - (8 - playerState[1]));
                        dy = (byte) (0 - (4 - (playerState[1] >> 1)));
                    }
                    case 4 -> {
                        dx = (byte) (0 + (8 - playerState[1]));
                        dy = (byte) (0 - (4 - (playerState[1] >> 1)));
                    }
                    case 3 -> {
                        dx = (byte) (0 + (8 - playerState[1]));
                        dy = (byte) (0 + (4 - (playerState[1] >> 1)));
                    }
                }
            } else if (act == 0x02) {
                if (face == -4) {
                    dx = 10;
                    dy = -5;
                } else if (face == -3) {
                    dx = 10;
                    dy = 5;
                } else if (face == 3) {
                    dx = -10;
                    dy = -5;
                } else if (face == 4) {
                    dx = -10;
                    dy = 5;
                }
            } else if (act == 0x03) {
                if (face == -4) {
                    dx = 4;
                    dy = -2;
                } else if (face == -3) {
                    dx = 4;
                    dy = 2;
                } else if (face == 3) {
                    dx = -4;
                    dy = -2;
                } else if (face == 4) {
                    dx = -4;
                    dy = 2;
                }
            }
            // Only live enemies within 120 in x and 160 in y are checked; hitTarget is rebuilt
            // here every tick.
            hitTarget = -1;
            boolean blockX = false;
            boolean blockY = false;
            if (enemySpriteIds != null) {
                for (byte i = 0; i < enemySpriteIds.length; i++) {
                    if (enemyHp[i] <= 0) continue;
                    if (Math.abs(enemyX[i] - playerX) <= 120 && Math.abs(enemyY[i] - playerY) <= 160) {
                        byte kind = enemyKinds[i];
                        // Kind 9 slots are pickups whose frameTick holds the item type from 1 to
                        // 7. Touching one within radius 14 applies its effect, shows the message
                        // the first time that type is collected, clamps hp and mana to their
                        // totals, and turns the slot into a dead enemy of lastSpawnType on its
                        // last frame.
                        if (kind == 9 && frameTick[i] != 0 && BaseCanvas.circlesOverlap(playerX, playerY, 14, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            switch (frameTick[i]) {
                                case 0x01 -> counters[2] += 30;
                                case 0x02 -> counters[4] += 10;
                                case 0x03 -> counters[12]++;
                                case 0x04 -> {
                                    boostedAttack = true;
                                    if (!escapeTried) dodging = true;
                                    dimTimerA = 0;
                                }
                                case 0x05 -> {
                                    attacking = true;
                                    if (!dodging) escapeTried = true;
                                    dimTimerB = 0;
                                }
                                case 0x06 -> counters[2] += 100;
                                case 0x07 -> counters[4] += 30;
                            }
                            if (itemUseCounts[frameTick[i] - 1] == 0) {
                                message = "物品";
                                itemIndex = frameTick[i];
                                super.messageTimer = 50;
                                itemUseCounts[frameTick[i] - 1]++;
                            }
                            if (counters[2] > getStatTotal((byte) 1)) counters[2] = (short) getStatTotal((byte) 1);
                            if (counters[4] > getStatTotal((byte) 2)) counters[4] = (short) getStatTotal((byte) 2);
                            enemyHp[i] = -1;
                            enemyKinds[i] = lastSpawnType;
                            enemySpriteIds[i] = flashLevel;
                            animIndex[i] = (byte) ((sprites2[enemySpriteIds[i]].sequences.length >> 1) - 1);
                            frameTick[i] = (byte) (sprites2[enemySpriteIds[i]].frameCounts[animIndex[i]] - 1);
                            continue;
                        }
                        //敌人障碍物
                        if ((act == 0x07 || act == 0x08 || act == 0x09 || act == 0x0a || act == 0x0b || act == 0x0c) && BaseCanvas.circlesOverlap(playerX + dx, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            blockX = true;
                            blockY = true;
                            continue;
                        }
                        //推开敌人
                        if ((act == 0x14 || act == 0x02) && playerState[1] == animData.frameCounts[playerState[0]] - 1 && BaseCanvas.circlesOverlap(playerX + dx, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            byte side;
                            if (playerX > enemyX[i])
                                side = (byte) (playerY > enemyY[i] ? 3 : 4);
                            else side = (byte) (playerY > enemyY[i] ? -4 : -3);
                            byte pushX = 0, pushY = 0;
                            switch (side) {
                                case -4 -> {
                                    pushX = (byte) (0 + (10 + frameTable[kind][0]));
                                    pushY = (byte) (0 - (10 + frameTable[kind][0]));
                                }
                                case -3 -> {
                                    pushX = (byte) (0 + (10 + frameTable[kind][0]));
                                    pushY = (byte) (0 + (10 + frameTable[kind][0]));
                                }
                                case 4 -> {
                                    pushX = (byte) (0 - (10 + frameTable[kind][0]));
                                    pushY = (byte) (0 + (10 + frameTable[kind][0]));
                                }
                                case 3 -> {
                                    pushX = (byte) (0 - (10 + frameTable[kind][0]));
                                    pushY = (byte) (0 - (10 + frameTable[kind][0]));
                                }
                            }
                            if (isInHeadZone(enemyX[i] + pushX, enemyY[i]))
                                enemyX[i] += pushX;
                            if (isInHeadZone(enemyX[i], enemyY[i] + pushY))
                                enemyY[i] += pushY;
                            continue;
                        }
                        // While walking (action 1), the step along the blocked axis first shrinks
                        // to 2 in y or 4 in x and is blocked only if that still overlaps.
                        // Knockback (0x16) blocks at once.
                        if (dy != 0 && BaseCanvas.circlesOverlap(playerX, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            if (act == 0x01) {
                                dy = (byte) (dy > 0 ? 2 : -2);
                                if (BaseCanvas.circlesOverlap(playerX, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0]))
                                    blockY = true;
                            } else if (act == 0x16) blockY = true;
                        }
                        if (dx != 0 && BaseCanvas.circlesOverlap(playerX + dx, playerY, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            if (act == 0x01) {
                                dx = (byte) (dx > 0 ? 4 : -4);
                                if (BaseCanvas.circlesOverlap(playerX + dx, playerY, 10, enemyX[i], enemyY[i], frameTable[kind][0]))
                                    blockX = true;
                            } else if (act == 0x16) blockX = true;
                        }
                        // Blocks cancel the step only when it heads toward this enemy, so the
                        // player can still walk away from an enemy it touches.
                        if (BaseCanvas.isMovingToward(enemyX[i], enemyY[i], playerX + dx, playerY + dy, playerX, playerY)) {
                            if (blockX) dx = 0;
                            if (blockY) dy = 0;
                        }
                        // An enemy becomes hitTarget only when its kind is above 4, its frameTick
                        // is 0, and it is within radius 30. The last such enemy in slot order is
                        // kept.
                        if (kind <= 4 || frameTick[i] != 0) continue;
                        if (BaseCanvas.circlesOverlap(playerX, playerY, 30, enemyX[i], enemyY[i], frameTable[kind][0]))
                            hitTarget = i;
                    }
                }
            }
            //有操作后 移动
            if (dx != 0 || dy != 0) {
                // Zone test: chapter 9 uses isInBodyZone and all other chapters use isInHeadZone.
                // A rejected step is retried smaller: action 2 goes 10/5, then 4/2, then 2/1, then
                // stops. Action 3 goes 4/2, then 2/1, then stops. Knockback stops at once.
                if (act != 0x01 && act != 0x07 && act != 0x08 && act != 0x09 && act != 0x0a && act != 0x0b && act != 0x0c) {
                    if (act == 0x02) {
                        if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) {
                            dx = (byte) (dx > 0 ? 4 : -4);
                            dy = (byte) (dy > 0 ? 2 : -2);
                            if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) {
                                dx = (byte) (dx > 0 ? 2 : -2);
                                dy = (byte) (dy > 0 ? 1 : -1);
                                if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) dx = dy = 0;
                            }
                        }
                    } else if (act == 0x03) {
                        if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) {
                            dx = (byte) (dx > 0 ? 2 : -2);
                            dy = (byte) (dy > 0 ? 1 : -1);
                            if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) dx = dy = 0;
                        }
                    } else if (act == 0x16) {
                        if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) dx = dy = 0;
                    }
                } else if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy)) {
                    dx = (byte) (dx > 0 ? 4 : -4);
                    dy = (byte) (dy > 0 ? 2 : -2);
                    if (chapter == 9 ? !isInBodyZone(playerX + dx, playerY + dy) : !isInHeadZone(playerX + dx, playerY + dy))
                        dx = dy = 0;
                }
                playerX += dx;
                playerY += dy;
            }
            //靠近门口时记录方向
            doorState = 0;
            if (sceneType == 21 || sceneType == 22) {
                if (burnFlag && BaseCanvas.circlesOverlap(doorTable[level][6] * 48 + 48 - 17, (doorTable[level][7] + 1) * 24 + 6, 85, playerX, playerY, 0))
                    doorState = -4;
            } else if (sceneType == 23) {
                if (burnFlag && BaseCanvas.circlesOverlap(doorTable[level][6] * 48, doorTable[level][7] * 24 + 8, 30, playerX, playerY, 10))
                    doorState = -4;
            } else if (sceneType != 20) {
                if (freezeFlag && BaseCanvas.circlesOverlap(doorTable[level][4] * 48 + 17, (doorTable[level][5] + 1) * 24 + 6, 35, playerX, playerY, 10))
                    doorState = 3;
                if (burnFlag && BaseCanvas.circlesOverlap(doorTable[level][6] * 48 + 48 - 17, (doorTable[level][7] + 1) * 24 + 6, 35, playerX, playerY, 10))
                    doorState = -4;
                if (attackPressed && BaseCanvas.circlesOverlap(doorTable[level][8] * 48 + 17, (doorTable[level][9] + 2) * 24 - 6, 35, playerX, playerY, 10))
                    doorState = 4;
                if (confuseFlag && BaseCanvas.circlesOverlap((doorTable[level][10] + 1) * 48 - 5 - 6, (doorTable[level][11] + 1) * 24 + 16 - 3, 35, playerX, playerY, 10))
                    doorState = -3;
            }
            int frmXy = animData.getFrame(playerState[0], playerState[1]);
            hitBox = animData.getHitBox(frmXy);
            attackBox = animData.getAttackBox(frmXy);
            // Boxes are authored for one facing and mirrored for -3 and -4 with x' = -(x + w).
            // Example: x = 5 and w = 20 give -25, so the box spans -25..-5.
            if (playerState[4] == -3 || playerState[4] == -4) {
                hitBox[0] = (short) -(hitBox[0] + hitBox[2]);
                attackBox[0] = (short) -(attackBox[0] + attackBox[2]);
            }
            //碰撞
            if (act == 0x07 || act == 0x08 || act == 0x09 || act == 0x0a || act == 0x0b || act == 0x0c || act == 0x13 || act == 0x14) {
                if (enemySpriteIds != null) {
                    for (int i = 0; i < enemySpriteIds.length; i++) {
                        // Only live enemies of kind 0 to 4 within 120 by 160 can be hit.
                        if (enemyKinds[i] > 4) continue;
                        if (enemyHp[i] <= 0) continue;
                        if (Math.abs(enemyX[i] - playerX) > 120 || Math.abs(enemyY[i] - playerY) > 160) continue;
                        //怪的受击范围
                        short[] hitBox2 = sprites2[enemySpriteIds[i]].getHitBox(sprites2[enemySpriteIds[i]].getFrame(animIndex[i], frameTick[i]));
                        if (actionType2[i] == -3 || actionType2[i] == -4)
                            hitBox2[0] = (short) -(hitBox2[0] + hitBox2[2]);
                        // A hit is tested only when both the enemy hit box and the player attack
                        // box are non-empty. A frame with a zero-size attack box deals nothing.
                        if (hitBox2[2] != 0 || hitBox2[3] != 0) {
                            if (attackBox[2] != 0 || attackBox[3] != 0) {
                                if (act == 0x13 || act == 0x14)
                                    for (int j = 0; j < attackBox.length; j++)
                                        attackBox[j] = attackOffsets[act - 0x13][j];
                                enemyHit[i] = BaseCanvas.rectsIntersect(playerX + attackBox[0], playerY + attackBox[1], attackBox[2], attackBox[3], enemyX[i] + hitBox2[0], enemyY[i] + hitBox2[1], hitBox2[2], hitBox2[3]);
                                if (enemyHit[i]) {
                                    int damage = 0;
                                    //技能伤害
                                    if (act == 0x13) damage = 10;
                                    else if (act == 0x14) damage = 200 / enemySpriteIds.length;
                                    else {
                                        //攻击伤害
                                        int attackDamage = (getStatTotal((byte) 3) + attackBonusTable[counters[8] - 1]) * (new short[]{100, 80, 0, 0, 0, 150}[act - 0x07]) / 100;
                                        // Side 1 applies when the enemy's facing is the negation
                                        // of the player's, and side 2 otherwise. Each enemy level
                                        // has a block of 5 reward entries, and the side picks one
                                        // entry from the block as defence. A side 1 hit on kind 0
                                        // without flag 8 marks a drop.
                                        byte attackSide = -playerState[4] == actionType2[i] ? (byte) 1 : (byte) 2;
                                        if (enemyKinds[i] != 4)
                                            enemyDrop[i] = (byte) (attackSide == 1 && enemyKinds[i] == 0 && enemyFlag[i] != 8 ? 1 : 0);
                                        damage = attackDamage - rewardTable[enemyKinds[i]][(enemyLevels[i] - 1) * 5 + attackSide];
                                        if (comboActive) {
                                            mode = 3;
                                            difficulty = 0;
                                        }
                                    }
                                    //随机浮动,至少1点
                                    enemyHp[i] -= damage + BaseCanvas.randomInt(-2, 2) <= 0 ? 1 : damage;
                                    //防负数
                                    if (enemyHp[i] <= 0) {
                                        // A kill by a normal attack sets chestData to -1; skill
                                        // kills leave it as it was.
                                        if (act != 0x13 && act != 0x14) chestData[i] = -1;
                                        enemyHp[i] = 0;
                                    }
                                    if (enemyHit[i] && cursor == 0) cursor = 1;
                                    // Every hit restarts the cooldown and raises the hit streak,
                                    // which is capped at 99.
                                    cooldownTimer = attackCooldown;
                                    if (counters[15] < 99) {
                                        counters[15]++;
                                        counters2[3]++;
                                    }
                                    //怪物动画
                                    if (playerState[2] == 12) actionTimer[i] = (byte) animData.frameCounts[playerState[0]];
                                    else {
                                        actionType[i] = 1;
                                        actionTimer[i] = frameTable[enemyKinds[i]][4];
                                    }
                                    byte kind = enemyKinds[i];
                                    // After frame 7 of action 0x13, the enemy is turned by the
                                    // quadrant it lies in relative to the player. It does not
                                    // move.
                                    if (playerState[2] == 0x13) {
                                        if (playerState[1] > 7 && kind != 4) {
                                            byte quadrant = 0;
                                            if (playerX < enemyX[i]) quadrant = (byte) (playerY > enemyY[i] ? -4 : -3);
                                            else quadrant = (byte) (playerY > enemyY[i] ? 3 : 4);
                                            switch (quadrant) {
                                                case -4 -> actionType2[i] = 4;
                                                case -3 -> actionType2[i] = 3;
                                                case 4 -> actionType2[i] = -4;
                                                case 3 -> actionType2[i] = -3;
                                            }
                                        }
                                    } else {
                                        // Other hits push the enemy along the player's facing by
                                        // frameTable column 3 in x and half of that in y. This is
                                        // added to the dx and dy already left from the player's
                                        // step.
                                        if (playerState[2] == 0x14) enemySpecial[i] = 0;
                                        else chestData[i] = 0;
                                        switch (playerState[4]) {
                                            case -4 -> {
                                                dx += frameTable[kind][3];
                                                dy -= frameTable[kind][3] >> 1;
                                            }
                                            case -3 -> {
                                                dx += frameTable[kind][3];
                                                dy += frameTable[kind][3] >> 1;
                                            }
                                            case 4 -> {
                                                dx -= frameTable[kind][3];
                                                dy += frameTable[kind][3] >> 1;
                                            }
                                            case 3 -> {
                                                dx -= frameTable[kind][3];
                                                dy -= frameTable[kind][3] >> 1;
                                            }
                                        }
                                    }
                                    // Action 0x14, kind 4, or a target outside isInHeadZone leave
                                    // the enemy in place.
                                    if (act == 0x14 || kind == 4 || !isInHeadZone(enemyX[i] + dx, enemyY[i] + dy)) dx = dy = 0;
                                    enemyX[i] += dx;
                                    enemyY[i] += dy;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
