/**
 * Advances every enemy on the map by one tick: it picks behaviour, changes animation state, moves
 * the enemy, resolves attacks on the player, and handles death, item drops and respawns. Per-enemy
 * state lives in parallel arrays indexed by slot, and the length of dropChance sets the slot
 * count. A live enemy draws a behaviour flag from a probability table and turns it into an event
 * code. That code drives a per-kind transition table, which sets the state and animation. The
 * state then decides the step size and whether the current frame can hurt the player. Kind 4 uses
 * rectangle tests instead of distance tests, and kinds above 4 are inert pickups.
 */
public final class GameScreen extends GameCanvas {
	private byte level;
	private short mapWidth;
	private short mapHeight;

	private long animStartTime = -1L;
	private boolean autoMoving;
	private byte mode = 0;
	private byte mode2 = 0;
	/**
	 * Added to enemy damage at index counters[9] - 1, so counters[9] must be 1 to 9. After the
	 * leading 0, the entries are the squares 4, 9 and so on up to 81.
	 */
	private short[] defenseBonusTable = { 0x0, 0x4, 0x9, 0x10, 0x19, 0x24, 0x31, 0x40, 0x51 };
	private byte cooldownTimer;

	private byte[] playerState;
	private byte[] animData2;

	private short[] counters;
	private short playerX;
	private short playerY;
	private short[] hitBox;
	private boolean attacking;
	private byte[] badgeSlots;
	private byte[] counters2;

	/**
	 * Indexed by enemy kind. Each row holds a state, an animation index, then triples of target
	 * state, immediate flag and event code, read as updateEntities walks them. Kinds 2 and 3 have
	 * no table.
	 */
	private final byte[][][] layerTiles = new byte[][][] { PageTable.minionStates, PageTable.minionStates, null, null,
			PageTable.bossStates };

	/**
	 * Kind 4 decision rows indexed by zone 0 to 3, read as triples of percent chance, flag and
	 * timer. Every triple rolls afresh, so in row 0 flag 3 wins 50% of the time, flag 1 25%, and
	 * 25% of the time nothing changes.
	 */
	private byte[][] actionTable2 = { { 0x32, 0x3, 0x1e, 0x32, 0x1, 0x1e }, { 0x32, 0x4, 0x1e, 0x28, 0x3, 0x1e, 0xa, 0x1, 0x1e },
			{ 0x32, 0x5, 0x1e, 0x1e, 0x4, 0x1e, 0x14, 0x1, 0x1e }, { 0x32, 0x2, 0x14, 0x32, 0x1, 0x14 } };

	/**
	 * Points relative to the kind 4 enemy's position, used as corners of the rectangles that pick
	 * its zone and test its state 6 and flag 2 reach.
	 */
	private static final short[][] offsets = { { 0x24, 0x34 }, { 0x66, 0x11 }, { 0x7e, 0x1b }, { 0xc0, 0x3c },
			{ 0x25e, 0x10b } };
	private SpriteSheet bloodEffect;
	private SpriteSheet bossSprite;
	private SpriteSheet[] sprites2;

	private byte[] enemyKinds;
	private byte[] enemyLevels;
	private byte[] dropTable;
	/**
	 * Index into sprites2 for each enemy; its length is the number of slots processed.
	 */
	private byte[] dropChance;
	private byte[] animIndex;
	private byte[] frameTick;
	private byte[] actionType;
	private byte[] actionType2;
	private byte[] subState;
	private byte[] enemyFlag;
	/**
	 * Ticks left before a new behaviour is drawn. It is held at 0 in states 8 and 9.
	 */
	private byte[] actionTimer;
	private byte[] chestData;
	private byte[] enemySpecial;
	private short[] enemyHp;
	private short[] enemyX;
	private short[] enemyY;
	private boolean[] enemyHit;
	private boolean[] alerted;
	/**
	 * Step index into the shrinking state 8 push distances; it wraps to 0 after four steps.
	 */
	private byte[] flagsA;
	private byte[] enemyDrop;

	private short baseX;
	private short baseY;
	/**
	 * Respawns still available; each revived enemy uses one.
	 */
	private byte fadeLevel;

	private byte chapter = -1;

	/**
	 * Slots are handled in order. A hit on the player while attacking is set returns early, so
	 * later slots skip that call.
	 */
	private final void updateEntities() {
		// Ends as -14 when any slot holds a live enemy of kind 0 to 4 or respawns remain, and -13
		// otherwise.
		animData2[3] = -13;
		if (dropChance != null) {
			for (int idx = 0; idx < dropChance.length; idx++) {
				if (fadeLevel > 0 || (enemyHp[idx] > 0 && enemyKinds[idx] <= 4)) {
					animData2[3] = -14;
				}
				// Effect counters climb to the first sequence's frame count and stay there. A
				// respawn sets them straight to those counts.
				if (chestData[idx] < bloodEffect.frameCounts[0]) {
					chestData[idx]++;
				}
				if (enemySpecial[idx] < bossSprite.frameCounts[0]) {
					enemySpecial[idx]++;
				}
				byte lvl = enemyLevels[idx], kind = enemyKinds[idx];
				// Enemies freeze outside modes 0 to 2, and also in modes 1 and 2 while
				// playerState[1] is 7 or less. Dead slots (hp -1) and pickups always take this
				// branch.
				if (mode != 0 && mode != 1 && mode != 2 || mode == 1 && playerState[1] <= 7
						|| mode == 2 && playerState[1] <= 7 || enemyHp[idx] < 0 || enemyKinds[idx] > 4) {
					// respawn a dead enemy somewhere off screen
					if (enemyHp[idx] < 0 && fadeLevel > 0) {
						fadeLevel--;
						// dropTable picks which of the zone's three monsterTable rows the enemy
						// uses. Kinds 0 and 1 at level 3 or more use row 0, at level 2 row 1, and
						// everything else row 2.
						if ((kind == 1 || kind == 0) && lvl > 2) {
							dropTable[idx] = 0;
						} else if ((kind == 1 || kind == 0) && lvl == 2) {
							dropTable[idx] = 1;
						} else {
							dropTable[idx] = 2;
						}
						actionType[idx] = 0;
						actionType2[idx] = 4;
						subState[idx] = (byte) 0xff;
						enemyFlag[idx] = 1;
						actionTimer[idx] = 0;
						enemyDrop[idx] = (byte) (enemyKinds[idx] == 4 ? 1 : 0);
						chestData[idx] = (byte) bloodEffect.frameCounts[enemyDrop[idx]];
						enemySpecial[idx] = (byte) bossSprite.frameCounts[0];
						// Each level has five rewardTable entries: 0 is attack, 3 is starting hp
						// and 4 is the experience reward. So level 2 hp sits at index 8.
						enemyHp[idx] = (short) (kind > 4 ? 0 : rewardTable[kind][(lvl - 1) * 5 + 3]);
						enemyHit[idx] = false;
						animIndex[idx] = 0;
						frameTick[idx] = 0;
						// The old spot is tried first. Random spots are drawn until one lies in
						// the head zone and is at least half a view width or half a view height
						// from the player.
						while (!isInHeadZone(enemyX[idx], enemyY[idx]) || (Math.abs(enemyX[idx] - playerX) < super.viewWidth >> 1
								&& Math.abs(enemyY[idx] - playerY) < super.viewHeight >> 1)) {
							enemyX[idx] = (short) GameCanvas.randomInt(0, mapWidth);
							enemyY[idx] = (short) GameCanvas.randomInt(0, mapHeight);
						}
					}
					// Pickups other than kind 9 loop their animation. Kind 9 keeps frameTick
					// because it stores the pickup type.
					if (enemyKinds[idx] > 4 && !(enemyKinds[idx] == 9)) {
						frameTick[idx] = (byte) (frameTick[idx] >= sprites2[dropChance[idx]].frameCounts[animIndex[idx]] - 1 ? 0
								: frameTick[idx] + 1);
					}
				} else {
					SpriteSheet sprite = sprites2[dropChance[idx]];
					byte[][] layer = layerTiles[kind];
					// Positive hp runs the AI. Hp 0 starts or plays the state 10 death animation,
					// and hp becomes -1 only when that animation ends.
					if (enemyHp[idx] != 0) {
						animData2[3] = -14;
						// Zone rises as the player nears: 0 beyond range 0x78, 1 inside it, 2
						// inside 0xa. Reaching zone 1 marks the enemy alerted for good.
						int zone = 0;
						if (kind != 4) {
							if (GameCanvas.isWithinRange(playerX, playerY, 0x78, enemyX[idx], enemyY[idx], frameTable[kind][1])) {
								zone = 1;
								if (!alerted[idx]) {
									alerted[idx] = true;
								}
								if (GameCanvas.isWithinRange(playerX, playerY, 0xa, enemyX[idx], enemyY[idx], frameTable[kind][1])) {
									zone = 2;
								}
							}
						} else {
							// the boss picks its zone from where the player stands around it
							zone = 3;
							if (isInsideZone(playerX, playerY,
									enemyX[idx] + offsets[0][0] - 0x18, enemyY[idx] + offsets[0][1] + 0xc,
									enemyX[idx] + offsets[2][0] + 0x18, enemyY[idx] + offsets[2][1] - 0xc)) {
								zone = 2;
							} else if (isInsideZone(playerX, playerY,
									enemyX[idx] + 0x38, enemyY[idx] + 0x3e,
									enemyX[idx] + offsets[3][0], enemyY[idx] + offsets[3][1])) {
								zone = 1;
							} else if (isInsideZone(playerX, playerY,
									enemyX[idx] + 0x7a, enemyY[idx] + 0x5f,
									enemyX[idx] + offsets[4][0], enemyY[idx] + offsets[4][1])) {
								zone = 0;
							}
							subState[idx] = (byte) zone;
						}
						if (alerted[idx]) {
							// Alerted enemies draw a new behaviour only when the timer runs out.
							// States 8 and 9 pin the timer at 0, so a draw follows as soon as they
							// end.
							if (actionTimer[idx] == 0 && actionType[idx] != 8 && actionType[idx] != 9) {
								if (kind != 4) {
									subState[idx] = (byte) zone;
									// Each triple is (percent, flag, timer) and rolls 1 to 100
									// afresh; the first success wins, so later triples have lower
									// real odds. With no success, the flag and timer stay as they
									// were.
									searchRandom:
										for (int k = 0; k < monsterTable[zone * 3 + dropTable[idx]].length; k += 3) {
											if (GameCanvas.randomInt(1, 100) <= monsterTable[zone * 3 + dropTable[idx]][k]) {
												enemyFlag[idx] = monsterTable[zone * 3 + dropTable[idx]][k + 1];
												if (enemyFlag[idx] == 0x4) {
													enemyFlag[idx] = 1;
												}
												actionTimer[idx] = monsterTable[zone * 3 + dropTable[idx]][k + 2];
												switch (enemyFlag[idx]) {
												case 0:
													// Flag 0 wanders in a random diagonal direction.
													actionType2[idx] = new byte[] { 0x4, 0x3, -0x3, -0x4 }[GameCanvas
													                                                       .randomInt(0, 3)];
													break searchRandom;
												case 2:
													// Flag 2 faces the player unless already in state 5.
													// Direction 3 moves toward lower x and y, so a
													// player up and to the left gives 3.
													if (actionType[idx] != 5) {
														if (playerX < enemyX[idx]) {
															actionType2[idx] = playerY < enemyY[idx] ? (byte) 0x3
																	: (byte) 0x4;
														} else {
															actionType2[idx] = playerY < enemyY[idx] ? (byte) -0x4
																	: (byte) -0x3;
														}
													}
													break searchRandom;
												case 7:
													// Flag 7 picks the direction away from the player,
													// the mirror of flag 2.
													if (playerX > enemyX[idx]) {
														actionType2[idx] = playerY > enemyY[idx] ? (byte) 0x3 : (byte) 0x4;
													} else {
														actionType2[idx] = playerY > enemyY[idx] ? (byte) -0x4 : (byte) -0x3;
													}
													break searchRandom;
												default:
													break searchRandom;
												}
											}
										}
								} else {
									for (int k = 0; k < actionTable2[zone].length; k += 3) {
										if (GameCanvas.randomInt(1, 100) <= actionTable2[zone][k]) {
											enemyFlag[idx] = actionTable2[zone][k + 1];
											actionTimer[idx] = actionTable2[zone][k + 2];
											break;
										}
									}
								}
							} else if (actionType[idx] == 8 || actionType[idx] == 9) {
								actionTimer[idx] = 0;
							} else {
								actionTimer[idx]--;
							}
						} else {
							enemyFlag[idx] = 1;
						}
						// The event code matched against the transition table. -1 matches no
						// event, as for a hit kind 4 enemy or flag 1 with subState 0.
						int animDelta = (byte) -1;
						if (enemyHit[idx]) {
							if (enemyKinds[idx] != 4) {
								// A hit enemy other than kind 4 reports -9 when playerState[2] is
								// 12 or mode is 2, and -8 in mode 1. Otherwise it reports the code
								// its flag gives when unhit.
								if (playerState[2] != 12 && mode != 2) {
									if (mode == 1) {
										animDelta = (byte) -8;
									} else {
										switch (enemyFlag[idx]) {
										case 0:
											animDelta = (byte) -3;
											break;
										case 1:
											if (subState[idx] > 0) {
												animDelta = (byte) -2;
											}
											break;
										case 2:
											animDelta = (byte) -3;
											break;
										case 3:
											animDelta = (byte) -5;
											break;
										case 4:
											animDelta = (byte) -6;
											break;
										case 6:
											animDelta = (byte) -4;
											break;
										case 7:
											animDelta = (byte) -3;
										}
									}
								} else {
									animDelta = (byte) -9;
								}
							}
							enemyHit[idx] = false;
						} else {
							if (enemyHit[idx]) {
								enemyHit[idx] = false;
							}
							if (enemyKinds[idx] != 4) {
								switch (enemyFlag[idx]) {
								case 0:
									animDelta = (byte) -3;
									break;
								case 1:
									if (subState[idx] > 0) {
										animDelta = (byte) -2;
									}
									break;
								case 2:
									animDelta = (byte) -3;
									break;
								case 3:
									animDelta = (byte) -5;
									break;
								case 4:
									animDelta = (byte) -6;
									break;
								case 6:
									animDelta = (byte) -4;
									break;
								case 7:
									animDelta = (byte) -3;
								}
							} else {
								// For kind 4, flag 2 becomes -3 or -4 depending on which rectangle
								// holds the player. The rectangles are bounded by the level's
								// doorTable corners scaled by 48 and 24. Flags 3 to 5 fire once
								// and fall back to 1.
								switch (enemyFlag[idx]) {
								case 2:
									if (isInsideZone(playerX, playerY,
											enemyX[idx] + offsets[1][0], enemyY[idx] + offsets[1][1],
											doorTable[level][2] * 48 - 10, doorTable[level][3] * 24 + 5)) {
										animDelta = (byte) -3;
									} else if (isInsideZone(playerX, playerY,
											(doorTable[level][0] + 2) * 48 + 10 + 24, (doorTable[level][1] + 2) * 24 + 5 + 12,
											enemyX[idx] + offsets[0][0] + 500, enemyY[idx] + offsets[0][1] + 250)) {
										animDelta = (byte) -4;
									}
									break;
								case 3:
									enemyFlag[idx] = 1;
									animDelta = (byte) -5;
									break;
								case 4:
									enemyFlag[idx] = 1;
									animDelta = (byte) -6;
									break;
								case 5:
									enemyFlag[idx] = 1;
									animDelta = (byte) -7;
								}
							}
						}
						// frameTick advances before the table is read, so equality with the frame
						// count means the sequence has just run out.
						frameTick[idx]++;
						// follow the first matching transition out of the current state
						for (int row = 0; row < layer.length; row++) {
							if (layer[row][0] == actionType[idx]) {
								for (int col = 2; col < layer[row].length; col += 3) {
									// A transition fires at once when its flag is 1, otherwise
									// only at the end of the animation, and only when its event
									// equals animDelta. The target state's row then supplies
									// animIndex.
									if (layer[row][col + 1] == 1 || frameTick[idx] == sprite.frameCounts[animIndex[idx]]) {
										if (animDelta == layer[row][col + 2]) {
											actionType[idx] = layer[row][col];
											for (int k2 = 0; k2 < layer.length; k2++) {
												if (layer[k2][0] == actionType[idx]) {
													animIndex[idx] = layer[k2][1];
													frameTick[idx] = 0;
													// Entering state 5 turns an enemy other than kind 4
													// toward the player and resets its flag to 1.
													if (actionType[idx] == 5 && enemyKinds[idx] != 4) {
														enemyFlag[idx] = 1;
														if (playerX < enemyX[idx]) {
															actionType2[idx] = playerY < enemyY[idx] ? (byte) 0x3 : (byte) 0x4;
														} else {
															actionType2[idx] = playerY < enemyY[idx] ? (byte) -0x4
																	: (byte) -0x3;
														}
													}
													break;
												}
											}
											break;
										}
									}
								}
								break;
							}
						}
						// the second half of the sequences holds the mirrored animations
						if (enemyKinds[idx] != 4) {
							switch (actionType2[idx]) {
							case -3:
							case 4:
								// With 8 sequences, direction 3 moves animIndex 1 to 5, and
								// direction 4 moves 5 back to 1.
								if (animIndex[idx] >= sprite.sequences.length / 2) {
									animIndex[idx] -= sprite.sequences.length / 2;
								}
								break;
							case 3:
							case -4:
								if (animIndex[idx] < sprite.sequences.length / 2) {
									animIndex[idx] += sprite.sequences.length / 2;
								}
							}
						}
						byte moveX = 0;
						byte moveY = 0;
						// Steps are isometric, with y moving half as far as x: 3 gives (-m, -m/2),
						// -4 (+m, -m/2), 4 (-m, +m/2) and -3 (+m, +m/2). With m 4 and direction 3,
						// the step is (-4, -2).
						if (actionType[idx] == 2) {
							byte move = frameTable[kind][2];
							// Kind 1 at level 3 or more walks at double speed.
							if (enemyKinds[idx] == 1 && enemyLevels[idx] > 2) {
								move = (byte) (frameTable[kind][2] << 1);
							}
							switch (actionType2[idx]) {
							case 3:
								moveX = (byte) (0 - move);
								moveY = (byte) (0 - (move >> 1));
								break;
							case -4:
								moveX = (byte) (0 + move);
								moveY = (byte) (0 - (move >> 1));
								break;
							case 4:
								moveX = (byte) (0 - move);
								moveY = (byte) (0 + (move >> 1));
								break;
							case -3:
								moveX = (byte) (0 + move);
								moveY = (byte) (0 + (move >> 1));
							}
							// Flag 6 walks backwards along the chosen direction.
							if (enemyFlag[idx] == 6) {
								moveX = (byte) -moveX;
								moveY = (byte) -moveY;
							}
						} else if (actionType[idx] == 3) {
							// State 3 moves only on ticks 1 to 4 and 8 to 11, toward +x and -y.
							// State 4 moves on ticks 2 to 5 and 9 to 12, toward -x and +y.
							if (frameTick[idx] < 1) {
								moveX = 0;
								moveY = 0;
							} else if (frameTick[idx] < 5) {
								moveX = (byte) (0 + frameTable[kind][2]);
								moveY = (byte) (0 - (frameTable[kind][2] >> 1));
							} else if (frameTick[idx] < 8) {
								moveX = 0;
								moveY = 0;
							} else if (frameTick[idx] < 12) {
								moveX = (byte) (0 + frameTable[kind][2]);
								moveY = (byte) (0 - (frameTable[kind][2] >> 1));
							} else {
								moveX = 0;
								moveY = 0;
							}
						} else if (actionType[idx] == 4) {
							if (frameTick[idx] < 2) {
								moveX = 0;
								moveY = 0;
							} else if (frameTick[idx] < 6) {
								moveX = (byte) (0 - frameTable[kind][2]);
								moveY = (byte) (0 + (frameTable[kind][2] >> 1));
							} else if (frameTick[idx] < 9) {
								moveX = 0;
								moveY = 0;
							} else if (frameTick[idx] < 13) {
								moveX = (byte) (0 - frameTable[kind][2]);
								moveY = (byte) (0 + (frameTable[kind][2] >> 1));
							} else {
								moveX = 0;
								moveY = 0;
							}
						} else if (actionType[idx] == 8) {
							// In mode 1, state 8 pushes the enemy away from the player in steps of
							// 30, 20, 10 and 10, split between the axes by their ratio. With dx 40
							// and dy 10 the ratio is 4, so the first step is (24, 6). If integer
							// division zeroes one part, only the other axis moves, by the fallback
							// size.
							if (mode == 1) {
								int[] steps = { 0x1e, 0x14, 0xa, 0xa };
								int[] fallback = { 0x14, 0xa, 0x5, 0x5 };
								int dy = enemyY[idx] - playerY;
								int dx = enemyX[idx] - playerX;
								int absDy = Math.abs(dy);
								int absDx = Math.abs(dx);
								if (flagsA[idx] >= steps.length) {
									flagsA[idx] = 0;
								}
								if (dx != 0 && dy != 0) {
									int sx, sy;
									if (absDx > absDy) {
										int ratio = absDx / absDy;
										sx = steps[flagsA[idx]] / (ratio + 1) * ratio;
										sy = steps[flagsA[idx]] / (ratio + 1);
									} else {
										int ratio = absDy / absDx;
										sy = steps[flagsA[idx]] / (ratio + 1) * ratio;
										sx = steps[flagsA[idx]] / (ratio + 1);
									}
									if (sx != 0 && sy != 0) {
										moveX = (byte) (sx * (dx / absDx));
										moveY = (byte) (sy * (dy / absDy));
									} else {
										if (sx == 0) {
											moveY = (byte) (fallback[flagsA[idx]] * (dy / absDy));
										}
										if (sy == 0) {
											moveX = (byte) (fallback[flagsA[idx]] * (dx / absDx));
										}
									}
								} else {
									if (dx == 0) {
										moveY = (byte) (fallback[flagsA[idx]] * (dy / absDy));
									}
									if (dy == 0) {
										moveX = (byte) (fallback[flagsA[idx]] * (dx / absDx));
									}
								}
								flagsA[idx]++;
							}
						} else if (actionType[idx] == 9) {
							// State 9 follows the player's move. While playerState[2] is 12 and
							// playerState[1] is 8 to 10, the enemy slides in playerState[4]'s
							// direction at 12, 8 or 4. For example, playerState[1] 9 with
							// direction -3 gives (8, 4).
							if (playerState[2] == 12 && playerState[1] > 7 && playerState[1] < 11) {
								byte[] speeds = { 0xc, 0x8, 0x4 };
								switch (playerState[4]) {
								case 3:
									moveX = (byte) (0 - speeds[playerState[1] - 8]);
									moveY = (byte) (0 - (speeds[playerState[1] - 8] >> 1));
									break;
								case -4:
									moveX = (byte) (0 + speeds[playerState[1] - 8]);
									moveY = (byte) (0 - (speeds[playerState[1] - 8] >> 1));
									break;
								case 4:
									moveX = (byte) (0 - speeds[playerState[1] - 8]);
									moveY = (byte) (0 + (speeds[playerState[1] - 8] >> 1));
									break;
								case -3:
									moveX = (byte) (0 + speeds[playerState[1] - 8]);
									moveY = (byte) (0 + (speeds[playerState[1] - 8] >> 1));
								}
							}
						} else if (actionType[idx] == 5 && enemyKinds[idx] == 0 && frameTick[idx] > 6
								&& frameTick[idx] < 10) {
							byte move = (byte) (enemyLevels[idx] > 2 ? (frameTable[kind][2] << 3)
									: frameTable[kind][2] * 3);
							switch (actionType2[idx]) {
							case 3:
								moveX = (byte) (0 - move);
								moveY = (byte) (0 - (move >> 1));
								break;
							case -4:
								moveX = (byte) (0 + move);
								moveY = (byte) (0 - (move >> 1));
								break;
							case 4:
								moveX = (byte) (0 - move);
								moveY = (byte) (0 + (move >> 1));
								break;
							case -3:
								moveX = (byte) (0 + move);
								moveY = (byte) (0 + (move >> 1));
							}
						}
						// A step is dropped if it would end within range 0xa of the player or
						// leave the head zone. Kind 4 checks two corners 0x3c across and 0x14 down
						// from its position.
						if (GameCanvas.isWithinRange(playerX, playerY, 0xa,
								enemyX[idx] + moveX, enemyY[idx] + moveY, frameTable[kind][0])) {
							moveX = 0;
							moveY = 0;
						}
						if (enemyKinds[idx] != 4
								? isInHeadZone(enemyX[idx] + moveX, enemyY[idx] + moveY)
										: (isInHeadZone(enemyX[idx] - 0x3c + moveX, enemyY[idx] + 0x14 + moveY)
												&& isInHeadZone(enemyX[idx] + 0x3c + moveX,
														enemyY[idx] - 0x14 + moveY))) {
						} else {
							moveX = 0;
							moveY = 0;
						}
						enemyX[idx] += moveX;
						enemyY[idx] += moveY;
						// mode2 is set to 1 on the first frame of state 5 and to 2 on the first
						// frame of state 6, then keeps that value until a state other than 5 or 6
						// clears it. baseX and baseY track this enemy.
						if (kind == 4) {
							if (actionType[idx] == 5) {
								if (frameTick[idx] == 0) {
									mode2 = 1;
								}
							} else if (actionType[idx] == 6) {
								if (frameTick[idx] == 0) {
									mode2 = 2;
								}
							} else {
								mode2 = 0;
							}
							baseX = enemyX[idx];
							baseY = enemyY[idx];
						}
						if (actionType[idx] == 5 || actionType[idx] == 6 || actionType[idx] == 7) {
							// Only states 5 to 7 can hurt the player, using the current frame's
							// hitbox.
							short[] box = sprite.hitBoxOf(sprite.frameAt(animIndex[idx], frameTick[idx]));
							if (actionType2[idx] == -3 || actionType2[idx] == -4) {
								// For directions -3 and -4 the box is mirrored about the enemy:
								// offset 4 with width 10 becomes -14, covering -14 to -4.
								box[0] = (short) -(box[0] + box[2]);
							}
							if (box[2] == 0 && box[3] == 0) {
							} else {
								// No damage while playerState[2] is 2, 0x13 or 0x14, or while
								// animData2[1] is not -6.
								if (playerState[2] == 2 || playerState[2] == 0x13 || playerState[2] == 0x14
										|| animData2[1] != -6) {
								} else {
									boolean hit = false;
									if (kind != 4) {
										hit = GameCanvas.rectsIntersect(playerX + hitBox[0], playerY + hitBox[1],
												hitBox[2], hitBox[3],
												enemyX[idx] + box[0], enemyY[idx] + box[1], box[2], box[3]);
									} else {
										// Kind 4 uses zones instead of its hitbox. State 7 hits
										// only in zone 2, state 5 anywhere except zone 3, and
										// state 6 inside one rectangle.
										if (actionType[idx] == 7) {
											hit = subState[idx] == 2;
										} else if (actionType[idx] == 5) {
											if (subState[idx] != 3) {
												hit = true;
											}
										} else if (actionType[idx] == 6) {
											hit = isInsideZone(playerX, playerY,
													enemyX[idx] + offsets[0][0] + 0xc,
													enemyY[idx] + offsets[0][1] - 0x6,
													enemyX[idx] + offsets[4][0] - 0x18,
													enemyY[idx] + offsets[4][1] + 0xc);
										}
									}
									if (hit) {
										counters2[5] = 1;
										if (counters[2] > 0) {
											int damage = 0;
											if (kind == 4) {
												// Damage is attack minus getStatTotal(4) plus the
												// table bonus, at least 1, and hp stops at 0. Attack
												// 20, stat 12 and counters[9] 3 give 20 - 12 + 9 =
												// 17. Kind 4 reads its attack at indices 5 to 7 for
												// states 5 to 7.
												damage = rewardTable[kind][5 + (actionType[idx] - 5)]
														- getStatTotal((byte) 4)
														+ defenseBonusTable[counters[9] - 1];
											} else {
												damage = rewardTable[kind][(enemyLevels[idx] - 1) * 5]
														- getStatTotal((byte) 4)
														+ defenseBonusTable[counters[9] - 1];
											}
											counters[2] -= damage <= 0 ? 1 : damage;
											if (counters[2] < 0) {
												counters[2] = 0;
											}
										}
										// While attacking, the hit clears the badge slot for the
										// incoming direction and returns from the method.
										if (attacking) {
											playerState[8] = actionType2[idx];
											switch (playerState[8]) {
											case 3:
												badgeSlots[0] = 0;
												return;
											case -3:
												badgeSlots[3] = 0;
												break;
											case 4:
												badgeSlots[2] = 0;
												return;
											case -4:
												badgeSlots[1] = 0;
											}
											return;
										}
										// Otherwise animData2[1] becomes -7 for a kind 4 hit while
										// mode2 is 2, and -8 for all other hits. Only -8 records
										// the enemy's direction in playerState[8].
										if (kind == 4 && mode2 == 2) {
											animData2[1] = (byte) -7;
										} else {
											animData2[1] = (byte) -8;
										}
										cooldownTimer = 0;
										if (animData2[1] == -8) {
											playerState[8] = actionType2[idx];
										}
									}
								}
							}
						}
					} else if (actionType[idx] == 10) {
						// The death animation holds its last frame, and hp -1 sends the slot down
						// the frozen and respawn branch from the next call.
						frameTick[idx]++;
						if (frameTick[idx] == sprite.frameCounts[animIndex[idx]]) {
							frameTick[idx]--;
							enemyHp[idx] = -1;
							byte[][] dropRates = {
									{ 0x3c, 0x4b, 0x55, 0x64, 0x0, 0x0, 0x32, 0x41, 0x4b, 0x55, 0x64, 0x0, 0x32,
										0x41, 0x4b, 0x55, 0x64, 0x0, 0x32, 0x41, 0x4b, 0x55, 0x64, 0x0 },
									{ 0x32, 0x50, 0x64, 0x0, 0x0, 0x0, 0x32, 0x46, 0x50, 0x5a, 0x0, 0x64, 0x3c,
										0x46, 0x50, 0x5a, 0x5f, 0x64, 0x32, 0x3c, 0x46, 0x5a, 0x5f, 0x64 } };
							// Chapter 2 never drops items.
							if (chapter == 2) {
							} else {
								byte roll = (byte) GameCanvas.randomInt(1, 100);
								if (kind != 4) {
									// a dead enemy may turn into a pickup
									for (int slot = (enemyLevels[idx] - 1) * 6; slot < (enemyLevels[idx] - 1) * 6
											+ 6; slot++) {
										// Each level owns six thresholds in dropRates[kind], and
										// the first one at or above the roll wins; the first of
										// the six means no drop. For kind 0 level 1, a roll of 70
										// passes 75 and gives type 1, while 40 gives nothing. Zero
										// entries never match.
										if (roll <= dropRates[kind][slot]) {
											if (slot == (enemyLevels[idx] - 1) * 6) {
											} else {
												// The slot becomes a kind 9 pickup with the last
												// sprite sheet and hp 1, and frameTick holds the
												// type 1 to 5.
												dropChance[idx] = (byte) (sprites2.length - 1);
												actionType2[idx] = 4;
												enemyHp[idx] = 1;
												animIndex[idx] = 0;
												enemyKinds[idx] = 9;
												frameTick[idx] = (byte) (slot - (enemyLevels[idx] - 1) * 6);
											}
											break;
										}
									}
								}
							}
						}
					} else {
						// Hp has just reached 0, so the death animation starts. The kill is
						// counted in counters[16], and experience is added while counters[1] is
						// below levelTable.length. counters2[2] rises by one, up to 100.
						actionType[idx] = 10;
						if (kind == 4) {
							mode2 = 0;
							autoMoving = false;
							animStartTime = -1;
						}
						counters[16]++;
						for (int r = 0; r < layer.length; r++) {
							if (layer[r][0] == 10) {
								animIndex[idx] = layer[r][1];
								frameTick[idx] = 0;
								break;
							}
						}
						if (counters[1] < levelTable.length) {
							counters[0] += rewardTable[kind][(enemyLevels[idx] - 1) * 5 + 4];
						}
						if (counters2[2] < 100) {
							counters2[2]++;
						}
					}
				}
			}
		}
	}
}
