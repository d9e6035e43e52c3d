/*
 * Holds the state of the main game screen as a large set of fields and constant tables, and
 * manages which room map image is loaded. The constructor only stores the MIDlet in the inherited
 * field. Every table is built by field initializers, which run in declaration order before the
 * constructor body. loadRoom handles room changes: it loads the four door images on first use,
 * compares the requested room with currentRoom to skip repeated work, picks a map image by room
 * group (room / 5), sets level and then calls loadMap. releaseImages drops those images and resets
 * currentRoom to -1, so the next loadRoom call loads everything again.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameScreen extends GameView {
    private byte fadeCounter = 0;
    private boolean blanked = false;
    private boolean finishedIntro;
    private byte level;
    /**
     * Seven rows of twelve shorts each. The later columns often hold -1 in pairs, and the first
     * column is 0 in every row except the sixth.
     */
    private short[][] doorTable = new short[][]{{0, 10, 10, 10, 2, 5, 7, 5, 2, 12, 7, 12}, {0, 12, 14, 12, 4, 5, 12, 8, 3, 15, 10, 15},
    {0, 14, 18, 14, 4, 7, 13, 7, 4, 18, 13, 18}, {0, 12, 10, 8, -1, -1, 8, 4, 1, 13, -1, -1}, {0, 8, 10, 12, 1, 4, -1, -1, -1, -1, 8, 13}, {1, 14, 14, 13, -1, -1, 11, 9, -1, -1, -1, -1}, {0, 15, 10, 15, 2, 10, -1, -1, -1, -1, -1, -1}};
    /**
     * loadRoom's general branch indexes this by room / 5, so that branch only works for rooms 0 to
     * 19, where 19 / 5 = 3 is the last index. Rooms 21 to 24 always use index 0.
     */
    private String[] mapImageNames = new String[]{"map.png", "map.png", "map.png", "map.png"};
    private boolean freezeFlag;
    private boolean burnFlag;
    private boolean attackPressed;
    private boolean confuseFlag;
    private Image mapTiles = null;
    private Image doorUpImage = null;
    private Image doorLeftImage = null;
    private Image doorRightImage = null;
    private Image cornerImage = null;
    private byte[][][] roomTiles;
    private byte[][][] roomFlags;
    private short heroX;
    private short heroY;
    private byte heroDir = 0;
    private short mapWidth;
    private short mapHeight;
    /**
     * The value -1 means no room is loaded. loadRoom treats it as a reason to load the map image,
     * and releaseImages sets it back to -1.
     */
    private byte sceneType = -1;
    private short targetX;
    private short targetY;
    private byte cameraX;
    private byte cameraY;
    private boolean flashActive = false;
    private boolean battleEnded2 = false;
    private short comboCount = 0;
    private short flashStep = 0;
    /**
     * Seven rising steps from 30 to 250. Each step is 40 apart except the last, which is 20.
     */
    private short[] fadeLevels = new short[]{30, 70, 110, 150, 190, 230, 250};
    /**
     * Eight entries that rise from 30 to a peak of 120 at index 4, then fall back to 50 over the
     * last three entries.
     */
    private short[] attackCurve = new short[]{30, 50, 80, 100, 120, 100, 80, 50};
    private long animStartTime = -1L;
    private boolean autoMoving;
    private byte mode = 0;
    private byte difficulty;
    private boolean busy;
    private byte mode2 = 0;
    private SpriteSheet[] sprites;
    private int[][] animationFrames;
    private boolean dialogOpen;
    private short[][] levelTable = new short[][]{{10, 0, -1, 50, 10, 10, 10}, {25, 0, 0, 5, 2, 1, 1}, {90, 0, -1, 5, 3, 1, 1}, {265, 0, -1, 5, 3, 1, 1}, {634, 0, 1, 5, 2, 2, 2}, {1305, 0, -1, 5, 2, 2, 1}, {2410, 0, -1, 5, 2, 2, 1}, {4105, 0, -1, 5, 2, 2, 1}, {6570, 0, -1, 5, 2, 2, 1}, {10009, 0, -1, 5, 2, 2, 1}};
    /**
     * Entry i is (i + 1) * (i + 1) - 1. For example, index 3 gives 4 * 4 - 1 = 15.
     */
    private short[] attackBonusTable = new short[]{0, 3, 8, 15, 24, 35, 48, 63, 80};
    /**
     * After the leading 0, entry i is (i + 1) squared. For example, index 2 gives 3 * 3 = 9.
     */
    private short[] defenseBonusTable = new short[]{0, 4, 9, 16, 25, 36, 49, 64, 81};
    private short[] expNeeded = new short[]{10, 20, 40, 70, 110, 160, 220, 300, 1000};
    /**
     * This is the same array object as expNeeded, not a copy, so writing through either name
     * changes both. It depends on expNeeded being declared above, because field initializers run
     * from top to bottom.
     */
    private short[] expRequired = this.expNeeded;
    private short[][] bonusTable = new short[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 3, 0, 0, 0}, {0, 0, 0, 0, 5, 0, 0}};
    private String[] itemNames = new String[]{"\u65e0\u88c5\u5907", "", "\u62a4\u624b\u76fe", "\u9632\u5fa1+3", "\u76ae\u5236\u624b\u5957", "\u653b\u51fb+3", "\u76ae\u5236\u62a4\u7532", "\u9632\u5fa1+5"};
    private String[] skillDescriptions = new String[]{"\u65e0\u5ff5\u529b", "\u6309 \u201c9\u201d \u952e\u53d1\u52a8\u5ff5\u529b \u201c\u9707\u201d \u3002\u9707\u98de\u5468\u56f4\u654c\u4eba\u5e76\u65bd\u52a0\u9ebb\u75f9\u6548\u679c\u4e00\u6bb5\u65f6\u95f4\u3002", "\u6309 \u201c9\u201d \u952e\u53d1\u52a8\u5ff5\u529b \u201c\u96f7\u201d \u3002\u8303\u56f4\u5185\u654c\u4eba\u53d7\u5230\u96f7\u51fb\u5e76\u5e73\u5747\u5206\u914d\u4f24\u5bb3\u3002"};
    private byte equipSlot;
    private Vector enemyList;
    private Vector effectList = new Vector();
    private Vector dialogQueue;
    private String[] achievementNames = new String[]{"\u767e\u65a9", "\u4e0d\u7eed\u5173\u6740\u6b7b100\u4e2a\u654c\u4eba", "\u7ec3\u7ea7\u72c2", "\u5347\u6ee110\u7ea7", "\u5ff5\u529b\u5e08", "\u4f7f\u7528\u5ff5\u529b\u8fbe\u5230100\u6b21", "\u5341\u8fde\u65a9", "10\u8fde\u51fb\u8fbe\u6210", "\u5251\u58eb", "30\u8fde\u51fb\u8fbe\u6210", "\u5251\u5ba2", "50\u8fde\u51fb\u8fbe\u6210", "\u5251\u8c6a", "80\u8fde\u51fb\u8fbe\u6210", "\u5251\u5723", "99\u8fde\u51fb\u8fbe\u6210", "\u72c2\u5251\u58eb", "\u4e0d\u4f7f\u7528\u5ff5\u529b\u4e0d\u7eed\u5173\u901a\u5173", "\u666e\u901a\u4eba", "\u901a\u5173", "\u52c7\u58eb", "\u4e0d\u88c5\u5907\u7269\u54c1\u4e0d\u7eed\u5173\u901a\u5173", "\u65e0\u53cc\u5251", "\u65e0\u4f24\u5bb3\u4e0d\u7eed\u5173\u901a\u5173", "\u5929\u4e0b\u7b2c\u4e00", "\u65e0\u4f24\u5bb3\u4e0d\u4f7f\u7528\u5ff5\u529b\u4e0d\u7eed\u5173\u901a\u5173", "\u795e\u4eba", "15\u5206\u949f\u5185\u4e0d\u7eed\u5173\u901a\u5173", "\u8fbe\u4eba", "17\u5206\u949f\u5185\u4e0d\u7eed\u5173\u901a\u5173", "\u9ad8\u624b", "20\u5206\u949f\u5185\u4e0d\u7eed\u5173\u901a\u5173"};
    /**
     * Sixteen rows of eleven bytes each. Across the rows, the last byte takes each value from 0 to
     * 15 exactly once. achievementNames holds 32 strings, twice the row count.
     */
    private byte[][] achievementRules = new byte[][]{{0, -1, 100, -1, -1, -1, -1, -1, -1, -1, 0}, {-1, 10, -1, -1, -1, -1, -1, -1, -1, -1, 3}, {0, -1, -1, -1, -1, -1, 1, 100, -1, -1, 9}, {-1, -1, -1, 10, -1, -1, -1, -1, -1, -1, 2}, {-1, -1, -1, 30, -1, -1, -1, -1, -1, -1, 5}, {-1, -1, -1, 50, -1, -1, -1, -1, -1, -1, 8}, {-1, -1, -1, 80, -1, -1, -1, -1, -1, -1, 11}, {-1, -1, -1, 99, -1, -1, -1, -1, -1, -1, 14}, {0, -1, -1, -1, -1, -1, 0, -1, 1, -1, 6}, {-1, -1, -1, -1, -1, -1, -1, -1, 1, -1, 1}, {0, -1, -1, -1, 0, -1, -1, -1, 1, -1, 13}, {0, -1, -1, -1, -1, 0, -1, -1, 1, -1, 12}, {0, -1, -1, -1, -1, 0, 0, -1, 1, -1, 15}, {0, -1, -1, -1, -1, -1, -1, -1, 1, 15, 10}, {0, -1, -1, -1, -1, -1, -1, -1, 1, 17, 7}, {0, -1, -1, -1, -1, -1, -1, -1, 1, 20, 4}};
    /**
     * A permutation of 0 to 15 in which every value appears exactly once, so mapping through it
     * never sends two inputs to the same output.
     */
    private byte[] keyMap = new byte[]{0, 9, 3, 1, 15, 4, 8, 14, 5, 2, 13, 6, 11, 10, 7, 12};
    private long startTime;
    private long nowTime;
    private byte lastKey;
    private boolean needsRedraw;
    private byte attackCooldown = 25;
    private byte cooldownTimer;
    private byte comboBlink;
    private SpriteSheet fontSheet;
    private boolean chargingFlag;
    private boolean battleOver;
    private SpriteSheet animData;
    private SpriteSheet frameData;
    private SpriteSheet bossEntity;
    private byte[][] actionTable;
    private byte[] playerState;
    private byte[] animData2;
    private byte[] comboSequence;
    private byte[] unlockFlags;
    private short[] counters;
    private short playerX;
    private short playerY;
    private short shakeX;
    private short shakeY;
    private byte layer;
    private short[] hitBox;
    private short[] attackBox;
    private byte hitTarget = -1;
    private boolean boostedAttack;
    private boolean attacking;
    private boolean dodging;
    private boolean escapeTried;
    private byte[] badgeSlots;
    private byte effectTick;
    private boolean backPicked;
    /**
     * Both rows have the form {-a, -b, 2a, 2b}. For example, {-120, -120, 240, 240} has third and
     * fourth values that are double the size of the first two.
     */
    private static final short[][] attackOffsets = new short[][]{{-100, -50, 200, 100}, {-120, -120, 240, 240}};
    private byte[] counters2;
    private byte[] itemUseCounts = new byte[5];
    private String[] itemDescriptions = new String[]{"\u5c0f\u8840\u74f6", "\u589e\u52a030\u70b9\u4f53\u529b", "\u5c0f\u5ff5\u74f6", "\u589e\u52a010\u70b9\u5ff5\u529b", "\u5ff5\u6676", "\u589e\u52a01\u70b9\u5ff5\u6676\uff0c\u7528\u4e8e\u5200\u5f3a\u5316\u4e0e\u670d\u5f3a\u5316", "\u53cc\u500d\u653b\u51fb", "\u653b\u51fb\u529b\u00d72\uff0c\u6301\u7eed10\u79d2", "\u5ff5\u529b\u76fe", "\u9632\u5fa1\u529b\u00d72\uff0c\u53d7\u5230\u653b\u51fb\u65f6\u4e0d\u53d6\u6d88\u52a8\u4f5c\uff0c\u6301\u7eed10\u79d2"};
    private boolean comboActive;
    private byte flashIndex;
    private int[] damageTable = new int[]{4096, 2048, 2048, 4096};
    /**
     * Five slots, of which slots 2 and 3 are null. Any code that reads those entries has to handle
     * null.
     */
    private final byte[][][] unitStateTables = new byte[][][]{PageTable.minionStates, PageTable.minionStates, null, null, PageTable.bossStates};
    /**
     * Row 3 is an empty array, so reading any element of frameTable[3] throws
     * ArrayIndexOutOfBoundsException. Rows 0 and 1 are identical.
     */
    private static final byte[][] frameTable = new byte[][]{{10, 60, 2, 0, 3}, {10, 60, 2, 0, 3}, {8, 16, 4, 4, 2}, new byte[0], {8, 24, 4, 4, 2}, {8, 24, 4, 4, 2}, {8, 24, 4, 4, 2}, {8, 24, 4, 4, 2}, {8, 24, 4, 4, 2}, {8, 24, 4, 4, 2}};
    private byte[][] monsterTable = new byte[][]{{70, 0, 10, 30, 1, 10}, {60, 0, 15, 40, 1, 15}, {50, 0, 20, 50, 1, 20}, {70, 2, 10, 30, 1, 10}, {60, 2, 15, 40, 1, 15}, {50, 2, 20, 50, 1, 20}, {70, 3, 50, 30, 1, 50}, {60, 3, 50, 40, 1, 50}, {50, 3, 50, 50, 1, 50}};
    private byte[][] actionTable2 = new byte[][]{{50, 3, 30, 50, 1, 30}, {50, 4, 30, 40, 3, 30, 10, 1, 30}, {50, 5, 30, 30, 4, 30, 20, 1, 30}, {50, 2, 20, 50, 1, 20}};
    private static final short[][] offsets = new short[][]{{36, 52}, {106, 17}, {126, 27}, {192, 60}, {606, 267}};
    /**
     * The rows have different lengths (20, 20, 25, 0 and 8), so a row's length cannot be assumed
     * from another row. Row 3 is empty.
     */
    private short[][] rewardTable = new short[][]{{14, 5, 1, 30, 6, 16, 8, 2, 40, 20, 20, 12, 3, 50, 32, 24, 16, 4, 60, 48}, {15, 3, 1, 36, 5, 18, 4, 2, 50, 24, 22, 8, 3, 60, 36, 26, 10, 4, 70, 50}, {10, 4, 4, 18, 5, 28, 8, 8, 72, 8, 40, 12, 12, 120, 12, 64, 20, 20, 170, 16, 100, 50, 40, 300, 21}, new short[0], {-1, 0, 0, 1500, 0, 36, 20, 26}};
    private SpriteSheet bloodEffect;
    private SpriteSheet itemSprite;
    private SpriteSheet thunderSprite;
    private SpriteSheet[] unitSprites;
    private byte[] enemyKinds;
    private byte[] enemyLevels;
    private byte[] unitRanks;
    private byte[] enemySpriteIds;
    private byte[] animIndex;
    private byte[] frameTick;
    private byte[] actionType;
    private byte[] actionType2;
    private byte[] enemyZone;
    private byte[] enemyFlag;
    private byte[] actionTimer;
    private byte[] bloodFrames;
    private byte[] unitThunderFrames;
    private short[] enemyHp;
    private short[] enemyX;
    private short[] enemyY;
    private boolean[] enemyHit;
    private boolean[] alerted;
    private byte[] flagsA;
    private byte[] unitLoops;
    private byte[] unitOffsetsX;
    private byte[] unitOffsetsY;
    private byte[] unitBloodTypes;
    private boolean[] unitSelected;
    private short baseX;
    private short baseY;
    private byte fadeLevel;
    private byte lastSpawnType;
    private byte leaderGroup;
    private Image loadingImage;
    private boolean newGame;
    private boolean battleEnded;
    private Image[] logoImages;
    private short logoTimer = 0;
    private short titleFrame = 0;
    private SpriteSheet titleSprites;
    private boolean dirty;
    private short helpPage = 1;
    private byte helpTitleIndex = 0;
    private byte helpBodyIndex = 0;
    private int pageOffset = 0;
    /**
     * The last entry is built when the screen is constructed, using
     * GMIDlet.versionString.substring(4, 9). versionString must therefore be at least 9 characters
     * long, or creating a GameScreen throws StringIndexOutOfBoundsException. The piece taken is
     * always five characters.
     */
    private String[] helpTexts = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u65b9\u6cd5", "\u5173\u3000\u3000\u3000\u3000\u3000\u3000\u4e8e", "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u672c\u4f5c\u662f\u4e00\u6b3e\u659c45\u5ea6\u89c6\u89d2\u7684ARPG\u7c7b\u6e38\u620f\u3002\u6e38\u620f\u4e2d\uff0c\u60a8\u53ef\u4ee5\u901a\u8fc7\u6740\u654c\u63d0\u5347\u89d2\u8272\u7b49\u7ea7\u4e0e\u80fd\u529b\u5e76\u53d1\u5c55\u5267\u60c5\u3002\u6e38\u620f\u4ee5\u81ea\u52a8\u5b58\u50a8\u7684\u65b9\u5f0f\u4fdd\u5b58\u60a8\u7684\u8fdb\u5ea6\u3002\u672c\u6e38\u620f\u5168\u90e8\u5206\u4e3a\u4e5d\u4e2a\u7ae0\u8282\uff0c\u6b64\u4f5c\u4e3a\u7b2c\u4e00\u4e2a\u7ae0\u8282\u3002", "2,4,6,8 \u043f\u0435\u0440\u0435\u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435\n5 \u0443\u0434\u0430\u0440\n7 \u0440\u044b\u0432\u043e\u043a\n9 \u043c\u0430\u0433\u0438\u044f\n\u5de6\u529f\u80fd\u952e\uff1a\u89d2\u8272\u5c5e\u6027\n\u53f3\u529f\u80fd\u952e\uff1a\u7cfb\u7edf\u83dc\u5355", ("\u793a\u4f8b\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u90ae\u7bb1\uff1a\nservice@publisher.example\n\u66f4\u591a\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a\nwww.publisher.example\n\u4e0d\u6b7b\u4e4b\u8eab \u518d\u4e34\n\u7248\u672c\u53f7 " + GMIDlet.versionString.substring(4, 9) + "\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u7248\u6743\u6240\u6709\nwww.studio.example\nwap.studio.example")};
    private Image arrowImage;
    private short aboutPage = 1;
    private static final String[] creditNames = new String[]{"\u4e3b\u7b56\u5212\u3001\u4e3b\u7f8e\u672f\u3001\u5267\u672c"				, "\u738b\u660e", "", "\u4e3b\u7a0b\u5e8f", "\u674e\u534e", "", "\u7f8e\u672f", "\u8d75\u521a\u3000\u3000\u5b59\u4e3d", "\u3000\u3000\u3000\u3000\u5468\u5e73\u3000\u3000\u90d1\u4f1f", "", "\u97f3\u4e50", "\u94b1\u4eae", "", "\u5f00\u53d1\u6d4b\u8bd5", "\u51af\u9759\u3000\u3000\u4f55\u65b9", "\u3000\u3000\u3000\u3000\u6797\u677e\u3000\u3000\u9a6c\u4e1c", "", "\u5236\u4f5c\u4eba", "\u7f57\u4e91", "", "\u51fa\u54c1\u4eba", "\u80e1\u6ce2"};
    private short[] creditLayout = null;
    private byte creditIndex = 0;
    private Image logoImage;
    private int delay = 300;
    private byte animFrame = 0;
    private byte animPhase = 0;
    private byte[][] grid;
    private byte[][] gridMarks;
    private byte sceneId;
    private byte sceneStep;
    private byte goalCol;
    private byte goalRow;
    private Image overlayImage;
    private String[][] dialogLines;
    private byte[][] dialogueTypes;
    private short dialogueIndex = -1;
    private byte currentRoom = -1;
    private short frameTimer = 0;
    private int eventTick = 0;
    // The answer of the billing service to the last purchase step -20, read by step -21.
    private boolean purchasePaid;
    private byte actionCount = 0;
    private boolean choiceMode;
    private byte charIndex = 0;
    private final String[] musicFiles = new String[]{"main.mid", "out.mid", "door.mid", "road.mid", "boss.mid", "dead.mid"};
    private short[][][] frameData2;
    private byte frameIndex = 0;
    private byte effectTimer;
    private byte effectLevel;
    private byte fadeState = -1;
    private byte[] barHeights = new byte[15];
    /**
     * The arguments to Font.getFont are MIDP's system face, plain style and small size constants.
     * The font is created once for each screen instance.
     */
    private Font font = Font.getFont(0, 0, 8);
    private boolean fontReady = false;
    private final String[] labelTexts = new String[]{"\u5ff5\u529b\u5854"};
    private byte difficulty2 = -1;
    private byte[][] cellTypes;
    private boolean bossAlive;
    private boolean bossAwake;
    private byte chapter = -1;
    private byte lastSfx = -1;
    private byte lastSkill = -1;
    private byte curCol;
    private byte curRow;
    private byte aimDir;
    private byte[] damageBuffer;
    private byte[] eventData;
    private byte[][] pathBuffer;
    private byte eventIndex;
    private short eventOffset;
    private String message;
    private String itemMessage = null;
    private byte itemIndex = 0;
    private long lastTime;
    private long elapsedTime;
    private Image background;
    private Image continueImage;

    private byte dialogState = -1;

    private Image iconImage;
    private Image digitImage;
    private Image barImage;
    private Image barFrameImage;
    private short hudX;
    private short hudY;
    private SpriteSheet hudEntity;
    private Image hpImage;
    private Image glowImage;
    private int animFrame2 = 0;
    private int dimTimerA = 0;
    private int dimTimerB = 0;
    private Image blankImage = null;
    private Image overlayBlank = null;
    private Player player;	// 播放器
    private byte currentTrack;
    private byte cursorFrame = 0;
    private SpriteSheet menuSprite;
    private int helpOffset = 0;
    private short[] dialogPos = new short[2];

    /**
     * Only the inherited midlet field is set here. By the time this body runs, the field
     * initializers have already built every table, including the help text that reads the version
     * string.
     */
    public GameScreen(GMIDlet midlet) {
        super.midlet = midlet;
     
    }
    /**
     * Clearing the door images makes the first step of loadRoom load them again. Setting
     * currentRoom to -1 prevents the early return and forces the map image to reload on the next
     * loadRoom call, whatever room it asks for.
     */
    private final void releaseImages() {
        this.sceneType = -1;
        this.mapTiles = null;
        this.doorUpImage = null;
        this.doorLeftImage = null;
        this.doorRightImage = null;
        this.cornerImage = null;
    }
    /**
     * Splits rooms into cases. Room 20 only resets animFrame. Rooms 21 and 22 get level 3, room 23
     * gets level 5 and room 24 gets level 6, and all of these use mapImageNames[0]. Every other
     * room gets level room % 5 and the image mapImageNames[room / 5]. The map image is reloaded
     * only when the room group (room / 5) changes or nothing is loaded. currentRoom is updated
     * last, after loadMap.
     */
    private final void loadRoom(byte room) {
        // The four door images are always loaded together, so testing one of them stands for all
        // four. They are kept across room changes and dropped only by releaseImages.
        if (this.doorUpImage == null) {
            this.doorUpImage = loadImage("doorU.png", null);
            this.doorLeftImage = loadImage("doorDL.png", null);
            this.doorRightImage = loadImage("doorDR.png", null);
            this.cornerImage = loadImage("doorB.png", null);
        }

        // A repeated request for the loaded room ends here, so level, animFrame and the map data
        // stay as they are.
        if (room == this.sceneType) {
            // 房间没有变化，return
            return;
        }
        // This runs on every accepted switch, including requests for room 20. Room 20 never
        // becomes currentRoom, so each call with 20 passes the early return and resets animFrame
        // again.
        this.animFrame = 0;	// 重置房间动画帧
        // Room 20 leaves mapTiles, level and currentRoom unchanged.
        if (room == 20) {
            // room 20 loads nothing
        } else if (room == 23) {
            // Rooms 20 to 24 all fall in group 4 (for example, 23 / 5 = 4 and 21 / 5 = 4).
            // Arriving from 21, 22 or 24 therefore keeps the mapTiles already loaded. Arriving
            // from rooms 0 to 19 (groups 0 to 3), or with nothing loaded, loads mapImageNames[0].
            if (this.sceneType == -1 || room / 5 != this.sceneType / 5 || this.sceneType == 23) {
            	// 新的地图块，加载mapImg
                this.mapTiles = loadImage(this.mapImageNames[0], null);
            }

            // level is assigned before loadMap runs, so the new value is already in place during
            // that call.
            this.level = 5;
            this.loadMap(23);
            // currentRoom changes only after loadMap returns. If loadMap throws, a later request
            // for room 23 is not skipped by the early return.
            this.sceneType = 23;
        } else if (room != 21 && room != 22) {
            if (room == 24) {
                // This uses the same group test as room 23. Coming from 21, 22 or 23 keeps the
                // current mapTiles, because all of them are in group 4.
                if (this.sceneType == -1 || room / 5 != this.sceneType / 5 || this.sceneType == room) {
                    this.mapTiles = loadImage(mapImageNames[0], null);
                }

                level = 6;
                loadMap((int) room);
                // As with room 23, this assignment follows loadMap, so a failed load does not mark
                // the room as current.
                this.sceneType = room;
            } else {
                // Worked example: moving from room 3 to room 7 compares groups 0 and 1, so
                // mapImageNames[1] is loaded. Moving on from 7 to 9 stays in group 1 and keeps
                // that image.
                if (this.sceneType == -1 || room / 5 != this.sceneType / 5) {
                    this.mapTiles = loadImage(this.mapImageNames[room / 5], null);
                }

                // For these rooms, room % 5 gives a level from 0 to 4. For example, room 7 gives
                // level 2 and room 8 gives level 3, the same value that rooms 21 and 22 receive
                // below.
                this.level = (byte) (room % 5);	// 确定level
                this.loadMap((int) room);
                this.sceneType = room;
            }

        } else {
            // Rooms 21 and 22 share this branch. Switching between them passes the early return
            // because the numbers differ, but mapTiles is kept because both are in group 4.
            if (this.sceneType == -1 || room / 5 != this.sceneType / 5 || this.sceneType == room) {
                this.mapTiles = loadImage(this.mapImageNames[0], null);
            }

            // Both rooms get the fixed level 3 instead of room % 5, which would give 1 for room 21
            // and 2 for room 22.
            this.level = 3;
            this.loadMap((int) room);
            this.sceneType = room;
        }
    }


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



    /**
     * Indexed [layer][row][column]; each byte is a tile number in the mapTiles sheet, and -1 marks
     * an empty cell that is never drawn.
     */
    /**
     * Same shape as roomTiles; each byte is passed unchanged as the transform argument of
     * drawRegion for the matching cell.
     */
    /**
     * Set by loadMap to the row count of every layer and used by drawScene as its row loop bound.
     */
    /**
     * Set by loadMap to the column count of every layer.
     */
    /**
     * Set by loadMap to the number of layers; drawScene draws them in order, so later layers paint
     * over earlier ones.
     */
    /**
     * Pixel width of the map, columns × 48; for example, 10 columns give 480.
     */
    /**
     * Pixel height of the map, rows × 24; for example, 8 rows give 192.
     */

    /**
     * Alpha values for the white fade, one per drawScene call while battleOver2 holds, indexed by
     * comboCount.
     */
    /**
     * Alpha values cycled by the red flash, rising to 120 and falling back, indexed by flashStep.
     */

    /**
     * 0 means no effect; 1, 2 and 3 select the branch in updateEffect, and each branch sets it
     * back to 0 when its frame counter ends.
     */
    /**
     * Used by updateEffect as the frame counter of the current mode; it picks which frame is
     * drawn.
     */
    /**
     * While true, updateEffect keeps redrawing the same frame without advancing difficulty.
     */
    /**
     * Element 4 is read by mode 3 as a direction code (4, -3, -4 or other).
     */
    /**
     * When it equals 5, drawScene skips the first door image.
     */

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
            dis.close();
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
        drawX = -viewX;
        drawY = -viewY;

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
                                && drawY + offsetY + yIdx >= 40 && drawY + offsetY + yIdx <= 320) {
                            // The sheet holds width/48 tiles per row. The source column is the
                            // tile number modulo that count, and the source row is the quotient.
                            // With a 192-wide sheet (4 per row), tile 9 gives column 1 and row 2,
                            // so the source is (48, 48). Anchor 20 is TOP|LEFT.
                            graphics.drawRegion(mapTiles,
                                    (roomTiles[z][x][y]
                                            - (roomTiles[z][x][y] / (mapTiles.getWidth() / 48)) * (mapTiles.getWidth() / 48))
                                    * 48, (roomTiles[z][x][y] / (mapTiles.getWidth() / 48)) * 24, 48, 24,
                                    roomFlags[z][x][y], drawX + xIdx, drawY + offsetY + yIdx, 20);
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
                        drawY + offsetY + (doorTable[level][5] - 1) * 24, 20);
            }
            if (!burnFlag) {
                // Transform 2 is the MIDP mirror transform, so this second door reuses doorUpImage
                // flipped horizontally.
                graphics.drawRegion(doorUpImage, 0, 0, doorUpImage.getWidth(), doorUpImage.getHeight(),
                        2,
                        drawX + doorTable[level][6] * 48,
                        drawY + offsetY + (doorTable[level][7] - 1) * 24,
                        20);
            }
            if (!attackPressed) {
                graphics.drawImage(doorLeftImage,
                        drawX + doorTable[level][8] * 48 - 42 - 9,
                        drawY + offsetY + doorTable[level][9] * 24 - 15, 20);
                // The corner sprite is also mirrored and drawn beside the left door image, offset
                // from the same doorTable cell.
                graphics.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), 2,
                        drawX + doorTable[level][8] * 48 - 44 - 51, drawY + offsetY + doorTable[level][9] * 24 + 12 - 15,
                        20);
            }
            if (!confuseFlag) {
                graphics.drawImage(doorRightImage,
                        drawX + doorTable[level][10] * 48 - 27,
                        drawY + offsetY + doorTable[level][11] * 24 - 14, 20);
                graphics.drawImage(cornerImage,
                        drawX + doorTable[level][10] * 48 - 27 + 22,
                        drawY + offsetY + doorTable[level][11] * 24 - 14 + 13, 20);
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
        if (battleEnded2) {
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
            px = playerX - viewX;
            // The effect anchor is 20 pixels above playerY, converted to screen coordinates
            // through the camera and hudOffset.
            py = playerY - 20 - viewY + offsetY;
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
                px = playerX - dx - viewX;
                py = playerY - dy - viewY + offsetY;
            } else if (playerIndex == -3) {
                dx = 25;
                dy = 17;
                px = playerX + dx - viewX;
                py = playerY - dy - viewY + offsetY;
            } else if (playerIndex == -4) {
                dx = 25;
                dy = 40;
                px = playerX + dx - viewX;
                py = playerY - dy - viewY + offsetY;
            } else {
                dx = 25;
                dy = 40;
                px = playerX - dx - viewX;
                py = playerY - dy - viewY + offsetY;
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

/**
 * Draws a frame-dependent diagonal light stripe over the scene and sorts integer rows by one
 * column. drawEffect reads the anchor baseX/baseY, the selector mode2 and the single-entry
 * frameTick, plus the inherited cameraX, cameraY, offsetY and graphics, to place a band of
 * parallel lines on screen. Which table of stripe shapes it uses depends on its argument and
 * mode2. quickSortRows is independent of that state and reorders row references in place.
 */
  /**
   * Chooses the stripe table: 1 enables the sets used for param 0 and 1, 2 enables a third set,
   * and any other value draws nothing.
   */
  /**
   * drawEffect draws only when this holds exactly one entry; that entry is the frame number the
   * switches match on.
   */
  /**
   * World anchor of the effect; drawEffect subtracts the camera from it to get screen coordinates.
   */
  
  // Draws the diagonal light stripes that belong to the current frame
  private void drawEffect(int param)
  {
	  // param 0 and param 1 draw the same band shapes for frames 21 to 24 and differ only in their
	  // start offsets; the mode2 == 2 table is reached only when param is neither 0 nor 1.
	  if (param == 0)
	    {
		  if (this.mode2 == 1) {
		      // An array of any other length, including an empty one, returns without drawing.
		      if (this.frameTick.length != 1) {
		        return;
		      }
		      int i = this.baseX - this.viewX;
		      // offsetY shifts only the vertical screen position, not the horizontal.
		      int j = this.baseY - this.viewY + this.offsetY;
		      int k;
		      // There is no default case, so frame values not listed draw nothing.
		      switch (this.frameTick[0])
		      {
		      // Widest band, 15 rows from start y0 = anchor - 56: an edge line at y0, 65535 at
		      // y0+1..y0+3, 16777215 (0xFFFFFF, white) at y0+4..y0+10, 65535 at y0+11..y0+13 and
		      // an edge at y0+14.
		      case 21: 
		        i += 88;
		        j -= 56;

		        this.graphics.setColor(41727);
		        // Every line runs 500 right and 250 down, a slope of 1/2, so the rows stack as
		        // parallel diagonals one pixel apart.
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        this.graphics.setColor(65535);
		        for (k = 1; k <= 3; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        // Each loop draws at j+1..j+k, so j must advance by the loop count afterwards or
		        // the next colour would overdraw the rows just drawn.
		        j += 3;

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 7; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 7;

		        this.graphics.setColor(65535);
		        for (k = 1; k <= 3; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        // Advancing by 4 rather than 3 puts the closing edge line one row below the last
		        // 65535 row.
		        j += 4;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Next frame: 11 rows from y0 = anchor - 54, with 2 rows of 65535, 5 rows of white
		      // and 2 more rows of 65535 between the two edge lines.
		      case 22: 
		        i += 88;
		        j -= 54;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        this.graphics.setColor(65535);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 2;

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 5;

		        this.graphics.setColor(65535);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        // Advancing by 3 puts the edge at y0+10, just below the last 65535 row at y0+9.
		        j += 3;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // 9 rows from y0 = anchor - 53: an edge at y0, 65535 at y0+1, white at y0+2..y0+6,
		      // 65535 at y0+7 and an edge at y0+8.
		      case 23: 
		        i += 88;
		        j -= 53;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Narrowest band, 4 rows with no edge colour: 65535 at y0, white at y0+1..y0+2 and
		      // 65535 at y0+3, from y0 = anchor - 51.
		      case 24: 
		        i += 88;
		        j -= 51;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		      }
		    }
		  } else if (param == 1) {
		      if (this.mode2 == 1) {
		        if (this.frameTick.length != 1) {
		          return;
		        }
		        int i = this.baseX - this.viewX;
		        int j = this.baseY - this.viewY + this.offsetY;
		        int k;
		        // The band rows match the param 0 switch; only the start shifts to x + 26 and y -
		        // 22, -21, -19 or -17 for frames 21 to 24.
		        switch (this.frameTick[0])
		        {
		        case 21: 
		          i += 26;
		          j -= 22;
		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);

		          this.graphics.setColor(65535);
		          for (k = 1; k <= 3; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 3;

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 7; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 7;

		          this.graphics.setColor(65535);
		          for (k = 1; k <= 3; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 4;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          break;
		        case 22: 
		          i += 26;
		          j -= 21;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          this.graphics.setColor(65535);
		          for (k = 1; k <= 2; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 2;

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 5; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 5;

		          this.graphics.setColor(65535);
		          for (k = 1; k <= 2; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 3;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          break;
		        case 23: 
		          i += 26;
		          j -= 19;
		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          j++;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 5; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 6;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          j++;

		          this.graphics.setColor(41727);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		          break;
		        case 24: 
		          i += 26;
		          j -= 17;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);

		          this.graphics.setColor(16777215);
		          for (k = 1; k <= 2; k++) {
		            this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		          }
		          j += 3;

		          this.graphics.setColor(65535);
		          this.graphics.drawLine(i, j, i + 500, j + 250);
		        }
		      }
		    } else if (this.mode2 == 2) {
		      if (this.frameTick.length != 1) {
		        return;
		      }
		      int i = this.baseX - this.viewX;
		      int j = this.baseY - this.viewY + this.offsetY;
		      int k;
		      switch (this.frameTick[0])
		      {
		      // 9-row band at anchor + (64, -31), the same row layout as frame 23 in the tables
		      // above.
		      case 16: 
		        i += 64;
		        j -= 31;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // 4-row band with no edge colour, the same layout as frame 24 above, at anchor +
		      // (62, -30).
		      case 17: 
		        i += 62;
		        j -= 30;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Same 9-row band, placed further right at anchor + (90, -43).
		      case 11: 
		        i += 90;
		        j -= 43;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      case 12: 
		        i += 88;
		        j -= 42;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // The frame numbers 21 and 22 reuse the numbers from the other tables but take their
		      // own offsets here.
		      case 21: 
		        i += 76;
		        j -= 40;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      case 22: 
		        i += 74;
		        j -= 38;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      // Last pair: 9 rows at anchor + (66, -36), then 4 rows at anchor + (65, -35) for
		      // frame 27.
		      case 26: 
		        i += 66;
		        j -= 36;
		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 5; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 6;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        j++;

		        this.graphics.setColor(41727);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		        break;
		      case 27: 
		        i += 65;
		        j -= 35;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);

		        this.graphics.setColor(16777215);
		        for (k = 1; k <= 2; k++) {
		          this.graphics.drawLine(i, j + k, i + 500, j + k + 250);
		        }
		        j += 3;

		        this.graphics.setColor(65535);
		        this.graphics.drawLine(i, j, i + 500, j + 250);
		      }
		    }
	}
  
  // Sorts rows lo..hi in place, ascending by their fifth column
  private final void quickSortRows(int[][] data, int lo, int hi)
  {
    // Requires 0 <= lo <= hi < data.length and every row in range to have at least five entries;
    // the recursive calls keep lo <= hi because they are guarded by lo < pivot and hi > pivot.
    int i = lo; int j = hi;
    // The first row is the pivot and its slot becomes a hole; only row references move, so the int
    // arrays themselves are never changed.
    int[] model = data[i];
    while (i < j) {
      // Rows with keys equal to the pivot are skipped by both scans, so they can end up on either
      // side, and the order among equal keys is not kept.
      while (data[j][4] >= model[4] && i < j) {
        j--;
      }if (i != j) {
        // The smaller row fills the left hole, which leaves a hole at j for the next larger row
        // found from the left.
        data[i] = data[j];
        i++;
      }
      while (data[i][4] <= model[4] && i < j) {
        i++;
      }if (i != j) {
        data[j] = data[i];
        j--;
      }
    }

    // i and j have met at the last hole, which is the pivot's final place: everything before it
    // has key <= pivot and everything after it has key >= pivot.
    data[i] = model;
    int pivot = i;

    // Example with keys [5,2,8,1]: the row with 1 moves to index 0, the row with 8 moves to index
    // 3, and the pivot lands at 2, giving [1,2,5,8]; then the calls on (0,1) and (3,3) follow, and
    // the single-row call returns at once.
    if (lo < pivot) quickSortRows(data, lo, pivot - 1);
    if (hi > pivot) quickSortRows(data, pivot + 1, hi);
  }

/**
 * Paints one frame of the play field. It draws either the player sprite alone, or a sorted list of
 * every enemy plus the player along with their overlay layers. paintParts copies the parallel
 * per-enemy arrays and the player fields into rows of a shared int table, sorts the rows with
 * quickSortRows, then walks them and draws each entity's layers in a fixed order. Every screen
 * position is the world coordinate minus viewX or viewY, with offsetY added on y. Each overlay is
 * switched off by storing a frame index equal to its sheet's frame count, so an "index < count"
 * test acts as the on switch.
 */
    /**
     * Selects the beam pattern for a kind-4 enemy. A value of 1 gives two parallel beams on ticks
     * 21 to 24, a value of 2 gives one beam on selected ticks, and the initial 0 draws none.
     */

    /**
     * Holds the enemy sheets with the player's animData in the last slot, so column 0 of any row
     * indexes this one array. It is allocated on the first list-building call and reused
     * afterwards.
     */

    /**
     * The draw list, with one row of 15 ints per enemy plus a final player row. Column 0 is the
     * sheet index, 1 the frame, 2 the facing, 3 and 4 world x and y, 5 the bloodEffect frame, 6
     * the thunderSprite frame, 7 the overlay flag, 8 to 11 frameData frames, 12 the bossEntity gate,
     * 13 the bloodEffect row and 14 the beam flag.
     */

    /**
     * The player's sheet. It is used alone when unitSprites is null, and as the last entry of sprites
     * otherwise.
     */

    /**
     * Overlay sheet. Row 0 is drawn above an entity and row 1 beneath it, and both rows are gated
     * against frameCounts[0].
     */

    /**
     * Always drawn at frame effectTick of row 0. Enemy rows store its frame count in column 12, so
     * only the player row can show it.
     */

    /**
     * Indexes 0 and 1 pick the animData row and frame. Index 4 is the facing, and a value of -4 or
     * -3 sets the flip flag.
     */



    /**
     * When true, the player row gets the four badgeSlots overlays from frameData.
     */

    /**
     * Four frameData frame indices. Entries 0 and 1 come from row 0 and are drawn above the
     * player, flipped and unflipped. Entries 2 and 3 come from row 1 and are drawn beneath it.
     */

    /**
     * The bossEntity frame. Values at or beyond that sheet's frame count hide it.
     */

    /**
     * Effect sheet drawn 30 pixels above its entity. unitBloodTypes picks the row and bloodFrames picks
     * the frame; player rows never show it.
     */

    /**
     * Drawn 70 pixels above its entity at frame unitThunderFrames, never flipped. Player rows never
     * show it.
     */

    /**
     * Per-kind enemy sheets. When null, only the player is drawn and no draw list is built.
     */

    /**
     * A value of 4 marks an enemy whose row gets the beam effect.
     */

    /**
     * Used as each enemy's index into unitSprites. Its length sets how many enemy rows are built, so
     * every other per-enemy array must be at least as long.
     */

    /**
     * The animation row passed to getFrame for each enemy.
     */

    /**
     * The frame within the row for each enemy. When there is exactly one enemy, frameTick[0] also
     * chooses the beam shape.
     */

    /**
     * Enemy facing; -4 or -3 sets the flip flag, as for the player.
     */





    /**
     * Selects which bloodEffect animation row each enemy uses.
     */

    /**
     * Origin of the beam lines. Beams are placed from baseX and baseY, not from the row's own
     * position.
     */


    /**
     * Rows are reused between calls, so every column read by the draw loop is rewritten before
     * sorting.
     */
    private final void paintParts()
    {
        // Player-only path. It draws the animData frame chosen by playerState and returns without
        // touching the draw list.
        if (unitSprites == null)
        {
            animData.drawFrame(graphics, animData.getFrame(playerState[0], playerState[1]), playerX - viewX, playerY - viewY + offsetY, playerState[4] == -4 || playerState[4] == -3, false);
            return;
        }

        // Both arrays are sized from the unitSprites and enemySpriteIds lengths on the first call only,
        // and are reused afterwards.
        if (sprites == null)
        {
            sprites = new SpriteSheet[unitSprites.length + 1];
            animationFrames = new int[enemySpriteIds.length + 1][15];
        }

        // Refreshes the enemy slots on every call and keeps animData last, so the player row's
        // index sprites.length - 1 resolves to it.
        System.arraycopy(unitSprites, 0, sprites, 0, unitSprites.length);
        sprites[sprites.length - 1] = animData;

        for (int i = 0; i < enemySpriteIds.length; i++)
        {
            animationFrames[i][0] = enemySpriteIds[i];
            animationFrames[i][1] = unitSprites[enemySpriteIds[i]].getFrame(animIndex[i], frameTick[i]);
            animationFrames[i][2] = actionType2[i];
            animationFrames[i][3] = enemyX[i];
            animationFrames[i][4] = enemyY[i];
            animationFrames[i][5] = bloodFrames[i];
            animationFrames[i][6] = unitThunderFrames[i];
            // Column 7 set to 0, and columns 8 to 12 set to frame counts, switch off the frameData
            // and bossEntity overlays for enemies. For example, if frameData row 0 has 6 frames,
            // column 10 holds 6 and the test 6 < 6 fails.
            animationFrames[i][7] = 0;
            animationFrames[i][8] = frameData.frameCounts[0];
            animationFrames[i][9] = frameData.frameCounts[0];
            animationFrames[i][10] = frameData.frameCounts[0];
            animationFrames[i][11] = frameData.frameCounts[0];
            animationFrames[i][12] = bossEntity.frameCounts[0];
            animationFrames[i][13] = unitBloodTypes[i];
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
        // draws for the player. Column 6 does the same for thunderSprite.
        animationFrames[animationFrames.length - 1][5] = bloodEffect.frameCounts[0];
        animationFrames[animationFrames.length - 1][6] = thunderSprite.frameCounts[0];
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
        // beams, bloodEffect, thunderSprite, row-0 frameData overlays, then bossEntity. After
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
            if (animationFrames[i][6] < thunderSprite.frameCounts[0])
                thunderSprite.drawFrame(graphics, thunderSprite.getFrame(0, animationFrames[i][6]), animationFrames[i][3] - viewX,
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


/*
 * Saves, restores, resets and sets up the hero's game state, keeping it as a single record in the
 * "eternallife" record store. initGame loads the sprite sheets and fills the hero arrays with
 * level-one values. saveGame writes those arrays, the position and the two Vectors through a
 * DataOutputStream, and loadGame reads them back in exactly the same field order, so the two
 * methods must always change together. Byte 0 of the record holds the sound flag and is updated
 * apart from the rest. clearGame drops the hero arrays, so initGame must run again before a full
 * save, or a load of a stored record, can succeed.
 */


    /**
     * Builds the whole record in memory before opening the store, so a failure while writing the
     * fields leaves the stored record untouched. eventType -1 writes only the sound byte, -2
     * repeats lastSfx, and any other value is stored as the state byte and kept in lastSfx.
     * Example: eventType 5 writes sound, 5, difficulty, playerX and playerY, then the lists, and a
     * later call with -2 writes 5 again. Returns false if any step throws, true otherwise.
     */
    private final boolean saveGame(byte eventType) {

        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // first byte is kept across saves
            dataOutputStream.writeByte(super.soundEnabled ? 1 : 0);

            // -1 only updates the first byte of an existing record
            if (eventType != -1) {

                // state; -2 repeats the last saved one
                if (eventType == -2) {
                    dataOutputStream.writeByte(lastSfx);
                } else {
                    dataOutputStream.writeByte(eventType);
                    lastSfx = eventType;
                }

                // difficulty
                dataOutputStream.writeByte(difficulty2);

                // player position
                dataOutputStream.writeShort(playerX);
                dataOutputStream.writeShort(playerY);

                // anyTimes
                dataOutputStream.writeByte(effectList.size());

                // Each entry goes through toString and is stored as a modified UTF-8 string, so
                // loadGame gets Strings back whatever the element type was.
                for (Enumeration e = effectList.elements(); e.hasMoreElements(); ) {
                    dataOutputStream.writeUTF(e.nextElement().toString());
                }

                // hero stats
                for (int i = 0; i < counters.length; i++) {
                    // All heroStats shorts are written with no count, so loadGame depends on its
                    // own heroStats having the same length; counters below work the same way.
                    dataOutputStream.writeShort(counters[i]);
                }

                // counters
                for (int i = 0; i < unlockFlags.length; i++) {
                    dataOutputStream.writeByte(unlockFlags[i]);
                }

                // The length is written as one byte, so a value above 127 reads back negative and
                // makes loadGame's array allocation throw.
                dataOutputStream.writeByte(comboSequence.length);

                for (int i = 0; i < comboSequence.length; i++) {
                    dataOutputStream.writeByte(comboSequence[i]);
                }

                // state 3 leaves out the last entry
                if (eventType == 3) {
                    dataOutputStream.writeByte(enemyList.size() - 1);
                } else {
                    dataOutputStream.writeByte(enemyList.size());
                }

                // enemy array
                for (Enumeration e = enemyList.elements(); e.hasMoreElements(); ) {
                    // Every element must be a Byte, or the cast throws and the save returns false.
                    dataOutputStream.writeByte(((Byte) e.nextElement()).byteValue());
                }

                // Cleared only on the full-state path; a -1 call leaves it as it was.
                dirty = false;
            }

            dataOutputStream.close();

            byte[] newRecordData = byteArrayOutputStream.toByteArray();

            // The store is created on first use, and the first enumerated record is treated as the
            // save.
            recordStore = RecordStore.openRecordStore("eternallife", true, RecordStore.AUTHMODE_ANY, false);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);

            // exist?
            if (recordEnumeration.hasNextElement()) {
                int recordId = recordEnumeration.nextRecordId();
                byte[] oldRecordData = recordStore.getRecord(recordId);

                if (eventType == -1) {
                    // In a sound-only update, every byte of the old record after byte 0 is kept as
                    // it was.
                    oldRecordData[0] = newRecordData[0];
                    recordStore.setRecord(recordId, oldRecordData,
                            0, oldRecordData.length);
                } else {
                    // A full save keeps the stored sound byte, so that flag changes only through a
                    // -1 call.
                    newRecordData[0] = oldRecordData[0];
                    recordStore.setRecord(recordId, newRecordData,
                            0, newRecordData.length);
                }
            } else {
                // If the first call is a -1 call, it stores a one-byte record, and loadGame then
                // runs out of data after its skip and returns false.
                recordStore.addRecord(newRecordData, 0, newRecordData.length);
            }


        } catch (Exception exception) {

            exception.printStackTrace();
            return false;
        } finally {

            try {
                // Either handle may still be null if opening failed; the exception this raises is
                // swallowed by the empty catch.
                recordEnumeration.destroy();
            } catch (Exception e) {
            }

            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return true;
    }


    /**
     * Reads the single record back in the order saveGame writes it. chapter is reset to 0 first,
     * so when no record exists chapter ends as 0, playerX is set to 0, and the method still
     * returns true. For a stored record, hp and mp are refilled to their maxima, and some chapters
     * set heroState[4]. Any exception returns false, including reading past the end of a short
     * record or hitting null hero arrays after clearGame.
     */
    private final boolean loadGame() {

        // Set to false only once the header fields have been read, so a failed load counts as
        // unsaved.
        dirty = true;

        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;

        // pad
        if (effectList.isEmpty()) {
            // Adds one placeholder for each pair of menuTexts entries, so there is a list to show
            // when no save exists; a loaded list replaces it.
            for (int i = 0; i < achievementNames.length / 2; i++) {
                effectList.addElement("???");
            }
        }

        try {
            chapter = 0;

            recordStore = RecordStore.openRecordStore("eternallife", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);

            // exists?
            if (recordEnumeration.hasNextElement()) {
                byte[] oldRecordData = recordEnumeration.nextRecord();

                // The store is closed as soon as the bytes are in hand, and the handles are nulled
                // so the finally block does not close them a second time.
                recordEnumeration.destroy();
                recordEnumeration = null;

                // close record store
                recordStore.closeRecordStore();
                recordStore = null;

                // parse game data
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(oldRecordData));
                // Byte 0 is the sound flag, which only saveGame's -1 path manages.
                dataInputStream.skipBytes(1);

                // chapter
                chapter = dataInputStream.readByte();

                // difficulty
                difficulty2 = dataInputStream.readByte();

                // player position
                playerX = dataInputStream.readShort();
                playerY = dataInputStream.readShort();

                // saved
                dirty = false;

                // anyTimes
                int count = dataInputStream.readByte();
                effectList.removeAllElements();

                for (int i = 0; i < count; i++) {
                    effectList.addElement(dataInputStream.readUTF());
                }

                // hero stats
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = dataInputStream.readShort();
                }

                // Keeps heroFlags[1] equal to heroStats[1], the same link that initGame sets up.
                counters2[1] = (byte) counters[1];

                // counters
                for (int i = 0; i < unlockFlags.length; i++) {
                    unlockFlags[i] = dataInputStream.readByte();
                }

                // A negative stored length makes this throw, which ends the load with false.
                comboSequence = new byte[dataInputStream.readByte()];

                for (int i = 0; i < comboSequence.length; i++) {
                    comboSequence[i] = dataInputStream.readByte();
                }

                // arena enemies
                count = dataInputStream.readByte();
                enemyList.removeAllElements();

                for (int i = 0; i < count; i++) {
                    enemyList.addElement(new Byte(dataInputStream.readByte()));
                }

                // complete hp & mp
                counters[2] = counters[3];
                counters[4] = counters[5];

                // Example: a save made with eventType 14 reads back chapter 14 and sets
                // heroState[4] to -4 instead of the 4 that initGame gives it.
                if (chapter == 4 || chapter == 14 || chapter == 15 || chapter == 16) {
                    playerState[4] = -4;
                }

            } else {
                playerX = 0;
            }

        } catch (Exception e) {
            return false;
        } finally {

            try {
                recordEnumeration.destroy();
            } catch (Exception e) {
            }

            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return true;
    }


    /**
     * Drops the per-game arrays and the menu position, so later full saves, and loads of a stored
     * record, fail until initGame rebuilds them.
     */
    private final void resetState() {
        cooldownTimer = 0;
        comboBlink = 0;
        battleOver = false;
        animData = null;
        playerState = null;
        animData2 = null;
        comboSequence = null;
        unlockFlags = null;
        counters = null;
    }


    /**
     * Loads four sprite sheets from paired png and dat resources, then fills every hero array with
     * fresh level-one values. initialized is set only at the very end, so an exception from
     * loading a resource leaves it unchanged.
     */
    private final void initGame() {


        System.gc();

        // create font
        fontSheet = new SpriteSheet(loadImage("font.png", null),
                new DataInputStream(new ByteArrayInputStream(readBytes("font.dat"))));

        // create hero sprite
        animData = new SpriteSheet(loadImage("hero.png", null),
                new DataInputStream(new ByteArrayInputStream(readBytes("hero.dat"))));

        // create shield sprite
        frameData = new SpriteSheet(loadImage("shield.png", null),
                new DataInputStream(new ByteArrayInputStream(readBytes("shield.dat"))));

        // create level up sprite
        bossEntity = new SpriteSheet(loadImage("levelUp.png", null),
                new DataInputStream(new ByteArrayInputStream(readBytes("levelUp.dat"))));

        // init shield
        badgeSlots = new byte[4];

        for (int i = 0; i < badgeSlots.length; i++) {
            // All four entries start from the shield sheet's first frame id.
            badgeSlots[i] = (byte) frameData.frameCounts[0];
        }

        effectTick = (byte) bossEntity.frameCounts[0];

        playerState = new byte[9];

        animData2 = new byte[9];

        // init hero stats
        counters = new short[17];

        // itemList[0] is also copied into heroParts[7] below, so changing the first item changes
        // that part too.
        comboSequence = new byte[]{-22, -23, -27};

        unlockFlags = new byte[]{0, 0};

        counters2 = new byte[10];

        // init arena
        enemyList = new Vector();
        enemyList.addElement(new Byte((byte) 0));

        playerState[0] = 0;
        playerState[1] = 0;
        playerState[2] = 0;
        playerState[3] = 0;
        playerState[4] = 4;
        playerState[5] = -15;
        playerState[6] = 0;
        playerState[7] = -29;
        playerState[8] = 0;

        // stats of level 1
        counters[0] = 0;
        counters[1] = 1;
        // Row heroStats[1] - 1, which is row 0 for level 1, gives both the current and the maximum
        // values at indices 2/3 and 4/5 from columns 3 and 4, which matches loadGame's refill.
        counters[2] = levelTable[counters[1] - 1][3];
        counters[3] = levelTable[counters[1] - 1][3];
        counters[4] = levelTable[counters[1] - 1][4];
        counters[5] = levelTable[counters[1] - 1][4];
        counters[6] = levelTable[counters[1] - 1][5];
        counters[7] = levelTable[counters[1] - 1][6];
        counters[8] = 1;
        counters[9] = 1;

        counters[10] = 0;
        counters[11] = 0;
        counters[12] = 0;
        counters[14] = 0;
        counters[15] = 0;
        counters[16] = 0;
        counters[13] = 0;

        animData2[0] = -1;
        animData2[1] = -6;
        animData2[2] = -15;
        animData2[3] = -13;
        animData2[4] = -11;
        animData2[5] = -17;
        animData2[6] = -19;
        animData2[7] = comboSequence[0];
        // Copies heroState[7], so the two start equal at -29.
        animData2[8] = playerState[7];

        counters2[0] = -1;
        counters2[1] = (byte) counters[1];
        counters2[2] = 0;
        counters2[3] = 0;
        counters2[4] = 0;
        counters2[5] = 0;
        counters2[6] = 0;
        counters2[7] = 0;
        counters2[8] = 0;
        counters2[9] = 0;

        // init hero sprite
        int frame = animData.getFrame(playerState[0], playerState[1]);
        hitBox = animData.getHitBox(frame);
        attackBox = animData.getAttackBox(frame);

        boostedAttack = false;
        attacking = false;
        dimTimerA = 200;
        dimTimerB = 200;
        initialized = true;
    }


    /**
     * Adds a base stat to a bonus from the statBonuses row picked by heroStats[14]. Stat 1 uses
     * heroStats[3] and stat 2 uses [5]. Stat 3 uses [6], doubled while boostedAttack is set, and
     * stat 4 uses [7], doubled while attacking is set. Example: stat 4 with attacking true,
     * heroStats[7] = 6 and heroStats[14] = 1 gives 12 + 3 = 15. Any other stat returns -999, and
     * heroStats[14] must lie in 0..3 or the lookup throws.
     */
    private final int getStatTotal(byte stat) {
        if (stat == 1 || stat == 2) {
            if (stat == 1) {
                return counters[3] + bonusTable[counters[14]][1];
            } else {
                return counters[5] + bonusTable[counters[14]][2];
            }
        } else if (stat == 3 || stat == 4) {
            if (stat == 3) {
                return (boostedAttack ? counters[6] << 1 : counters[6]) + bonusTable[counters[14]][3];
            } else {
                return (attacking ? counters[7] << 1 : counters[7]) + bonusTable[counters[14]][4];
            }
        }

        return -999;
    }


    /**
     * Holds Byte elements that are written after the arena count in the record; initGame starts it
     * with a single zero.
     */
    /**
     * Created at construction, so loadGame can pad it even before initGame runs.
     */







    /**
     * Reused by saveGame(-2); while it is still -1, such a save stores -1 as the state byte.
     */
    private boolean initialized;


    /**
     * Rows are indexed by heroStats[14], and getStatTotal reads only columns 1 to 4.
     */


    /**
     * Stays true until a load of a stored record or a full save completes.
     */


    // difficulty
    /**
     * Stays -1 until loadGame runs, which sets it to 0 or to the saved state byte.
     */


/**
 * Runs one game tick for the player in a battle scene: level-ups, regeneration, death, input,
 * action changes, movement, item pickups, door proximity and attack hits on enemies. updateLevelUp
 * is the single entry point and works in a fixed order. It reads input, picks the next action from
 * actionTable, moves the player against enemy circles and the walkable zone, then checks the
 * current attack box against each enemy's hit box. Player state lives in playerState (animation,
 * frame, action, row, facing, and more), counters and counters2. Enemies are parallel arrays
 * indexed by slot, and every enemy array must have the same length as enemySpriteIds.
 */
    //地图编号
    //攻击奖励
    //奖励表
    /**
     * Used as a wrapping tick counter for regeneration timing, not as a slot index.
     */
    /**
     * Reloaded into cooldownTimer on every landed hit; while the timer is above zero the hit
     * streak counters survive.
     */
    //技能攻击范围
    /**
     * One counter per pickup type, indexed by the pickup's frameTick value minus one; a zero entry
     * means the pickup message has not been shown yet.
     */
    /**
     * Key masks that must be matched one per tick in this order while key 8388608 is held;
     * flashIndex records how many have matched so far.
     */
    //动画群组
    //敌人类型,等级,动画
    //动画位置,当前帧
    //敌人血量,位置
    //被打,要掉落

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
            effectTick = 0;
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
                tmpCombo[comboSequence.length] = new byte[]{-22, -23, -24, -25}[randomInt(0, 3)];
                comboSequence = tmpCombo;
                message += "\n" + "    连击数增至  " + comboSequence.length;
            }
            // Column 2 holds the index of an unlocked skill flag, either 0 or 1, which also
            // selects the name in itemMessage; -1 means no unlock.
            if (levelTable[counters[1] - 1][2] != -1) {
                unlockFlags[levelTable[counters[1] - 1][2]] = 1;
                itemMessage = "获得念" + new String[]{"“震”", "“雷”"}[levelTable[counters[1] - 1][2]];
            } else itemMessage = null;
            super.timer = 300;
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
            if (isKeyDown(8388608, (byte) 1)) if (isKeyDown(damageTable[flashIndex], (byte) 1)) flashIndex++;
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
                super.timer = 50;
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
            if (isKeyDown(4, (byte) 0)) {
                if (playerState[2] != 2) dir = 3;
                dir8 = -2;
            } else if (isKeyDown(1, (byte) 0)) {
                if (playerState[2] != 2) dir = -4;
                dir8 = -2;
            } else if (isKeyDown(2, (byte) 0)) {
                if (playerState[2] != 2) dir = 4;
                dir8 = -2;
            } else if (isKeyDown(8, (byte) 0)) {
                if (playerState[2] != 2) dir = -3;
                dir8 = -2;
            }
            //按键
            if (isKeyDown(16, (byte) 1)) {
                dir8 = -3;
                // Charging stays on only when attack is pressed during one of the combo attack
                // actions 7..12; it makes the next tick report -3 even without a key.
                chargingFlag = playerState[2] == 0x07 || playerState[2] == 0x08 || playerState[2] == 0x09 || playerState[2] == 0xa || playerState[2] == 0xb || playerState[2] == 0xc;
            } else if (playerState[5] == -16 && mode == 0 && isKeyDown(0x100000, (byte) 1)) {
                dir8 = -4;
                difficulty = 0;
            } else if (isKeyDown(0x040000, (byte) 1)) dir8 = -5;
            // animData2 is the condition vector for actionTable: [0] input, [1] a fixed -6, [2]
            // playerState[5], [4] -11 or -12, [5] combo continuation, [6] skill availability, [7]
            // next combo entry, [8] playerState[7].
            animData2[0] = dir8;
            animData2[2] = playerState[5];
            // -12 is set only during action 2, when attack is pressed within the first three
            // frames while playerState[5] is -16; any other action resets it to -11.
            if (playerState[2] != 2) animData2[4] = -11;
            else if (animData2[4] != -12 && isKeyDown(16, (byte) 1) && playerState[1] < 3 && playerState[5] == -16) {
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
                            playerState[4] = negate(playerState[4]);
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
                        effectTimer = 5;
                        effectLevel = 2;
                    } else if (anmTxy == 0x16) {
                        effectTimer = 8;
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
                            effectTimer = 15;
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
                switch (negate(playerState[8])) {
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
                        if (kind == 9 && frameTick[i] != 0 && circlesOverlap(playerX, playerY, 14, enemyX[i], enemyY[i], frameTable[kind][0])) {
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
                            if (frameTick[i] <= itemUseCounts.length && itemUseCounts[frameTick[i] - 1] == 0) {
                                message = "物品";
                                itemIndex = frameTick[i];
                                super.timer = 50;
                                itemUseCounts[frameTick[i] - 1]++;
                            }
                            if (counters[2] > getStatTotal((byte) 1)) counters[2] = (short) getStatTotal((byte) 1);
                            if (counters[4] > getStatTotal((byte) 2)) counters[4] = (short) getStatTotal((byte) 2);
                            enemyHp[i] = -1;
                            enemyKinds[i] = lastSpawnType;
                            enemySpriteIds[i] = leaderGroup;
                            animIndex[i] = (byte) ((unitSprites[enemySpriteIds[i]].sequences.length >> 1) - 1);
                            frameTick[i] = (byte) (unitSprites[enemySpriteIds[i]].frameCounts[animIndex[i]] - 1);
                            continue;
                        }
                        //敌人障碍物
                        if ((act == 0x07 || act == 0x08 || act == 0x09 || act == 0x0a || act == 0x0b || act == 0x0c) && circlesOverlap(playerX + dx, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            blockX = true;
                            blockY = true;
                            continue;
                        }
                        //推开敌人
                        if ((act == 0x14 || act == 0x02) && playerState[1] == animData.frameCounts[playerState[0]] - 1 && circlesOverlap(playerX + dx, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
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
                        if (dy != 0 && circlesOverlap(playerX, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            if (act == 0x01) {
                                dy = (byte) (dy > 0 ? 2 : -2);
                                if (circlesOverlap(playerX, playerY + dy, 10, enemyX[i], enemyY[i], frameTable[kind][0]))
                                    blockY = true;
                            } else if (act == 0x16) blockY = true;
                        }
                        if (dx != 0 && circlesOverlap(playerX + dx, playerY, 10, enemyX[i], enemyY[i], frameTable[kind][0])) {
                            if (act == 0x01) {
                                dx = (byte) (dx > 0 ? 4 : -4);
                                if (circlesOverlap(playerX + dx, playerY, 10, enemyX[i], enemyY[i], frameTable[kind][0]))
                                    blockX = true;
                            } else if (act == 0x16) blockX = true;
                        }
                        // Blocks cancel the step only when it heads toward this enemy, so the
                        // player can still walk away from an enemy it touches.
                        if (isCloserTo(enemyX[i], enemyY[i], playerX + dx, playerY + dy, playerX, playerY)) {
                            if (blockX) dx = 0;
                            if (blockY) dy = 0;
                        }
                        // An enemy becomes hitTarget only when its kind is above 4, its frameTick
                        // is 0, and it is within radius 30. The last such enemy in slot order is
                        // kept.
                        if (kind <= 4 || frameTick[i] != 0) continue;
                        if (circlesOverlap(playerX, playerY, 30, enemyX[i], enemyY[i], frameTable[kind][0]))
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
            animFrame = 0;
            if (sceneType == 21 || sceneType == 22) {
                if (burnFlag && circlesOverlap(doorTable[level][6] * 48 + 48 - 17, (doorTable[level][7] + 1) * 24 + 6, 85, playerX, playerY, 0))
                    animFrame = -4;
            } else if (sceneType == 23) {
                if (burnFlag && circlesOverlap(doorTable[level][6] * 48, doorTable[level][7] * 24 + 8, 30, playerX, playerY, 10))
                    animFrame = -4;
            } else if (sceneType != 20) {
                if (freezeFlag && circlesOverlap(doorTable[level][4] * 48 + 17, (doorTable[level][5] + 1) * 24 + 6, 35, playerX, playerY, 10))
                    animFrame = 3;
                if (burnFlag && circlesOverlap(doorTable[level][6] * 48 + 48 - 17, (doorTable[level][7] + 1) * 24 + 6, 35, playerX, playerY, 10))
                    animFrame = -4;
                if (attackPressed && circlesOverlap(doorTable[level][8] * 48 + 17, (doorTable[level][9] + 2) * 24 - 6, 35, playerX, playerY, 10))
                    animFrame = 4;
                if (confuseFlag && circlesOverlap((doorTable[level][10] + 1) * 48 - 5 - 6, (doorTable[level][11] + 1) * 24 + 16 - 3, 35, playerX, playerY, 10))
                    animFrame = -3;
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
                        short[] hitBox2 = unitSprites[enemySpriteIds[i]].getHitBox(unitSprites[enemySpriteIds[i]].getFrame(animIndex[i], frameTick[i]));
                        if (actionType2[i] == -3 || actionType2[i] == -4)
                            hitBox2[0] = (short) -(hitBox2[0] + hitBox2[2]);
                        // A hit is tested only when both the enemy hit box and the player attack
                        // box are non-empty. A frame with a zero-size attack box deals nothing.
                        if (hitBox2[2] != 0 || hitBox2[3] != 0) {
                            if (attackBox[2] != 0 || attackBox[3] != 0) {
                                if (act == 0x13 || act == 0x14)
                                    for (int j = 0; j < attackBox.length; j++)
                                        attackBox[j] = attackOffsets[act - 0x13][j];
                                enemyHit[i] = rectsOverlap(playerX + attackBox[0], playerY + attackBox[1], attackBox[2], attackBox[3], enemyX[i] + hitBox2[0], enemyY[i] + hitBox2[1], hitBox2[2], hitBox2[3]);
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
                                            unitBloodTypes[i] = (byte) (attackSide == 1 && enemyKinds[i] == 0 && actionType[i] != 8 ? 1 : 0);
                                        damage = attackDamage - rewardTable[enemyKinds[i]][(enemyLevels[i] - 1) * 5 + attackSide];
                                        if (comboActive) {
                                            mode = 3;
                                            difficulty = 0;
                                        }
                                    }
                                    //随机浮动,至少1点
                                    enemyHp[i] -= damage + randomInt(-2, 2) <= 0 ? 1 : damage;
                                    //防负数
                                    if (enemyHp[i] <= 0) {
                                        // A kill by a normal attack sets bloodFrames to -1; skill
                                        // kills leave it as it was.
                                        if (act != 0x13 && act != 0x14) bloodFrames[i] = -1;
                                        enemyHp[i] = 0;
                                    }
                                    if (enemyHit[i] && comboBlink == 0) comboBlink = 1;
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
                                        enemyFlag[i] = 1;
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
                                        if (playerState[2] == 0x14) unitThunderFrames[i] = 0;
                                        else if (bloodFrames[i] != -1) bloodFrames[i] = 0;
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

/*
 * Keeps a battle's units as parallel arrays indexed by unit number; loadUnits fills them from a
 * packed group list and dismiss releases them. loadUnits loads the shared blood, item and thunder
 * sprite sheets once. It gives each group its own sprite sheet slot, then writes every unit's
 * starting state into each array at the same index. The last group whose type is 4 or below is
 * recorded as the leader. Every unit array must be read with one shared index, and all of them are
 * null between dismiss and the next loadUnits.
 */

    /**
     * One entry per group, indexed by group number. The extra last entry always holds itemSprite.
     */
    /**
     * From here through unitHit, each array is sized to the total unit count. Unit n's state is
     * spread across all of them at position n.
     */
    /**
     * Set by loadUnits to the type and group number of the last group with type 4 or below.
     * dismiss does not clear these, so they keep their old values.
     */

    /**
     * Nulls every per-unit array plus cachedSprites and frameTables, then asks for a collection.
     * The shared blood, item and thunder sheets stay loaded, so the next loadUnits reuses them.
     * Any unit array read after this and before loadUnits throws NullPointerException.
     */
    private final void releaseBuffers() {
        this.unitSprites = null;
        this.enemyKinds = null;
        this.enemyLevels = null;
        this.unitRanks = null;
        this.enemySpriteIds = null;
        this.animIndex = null;
        this.frameTick = null;
        this.actionType = null;
        this.actionType2 = null;
        this.enemyZone = null;
        this.enemyFlag = null;
        this.actionTimer = null;
        this.bloodFrames = null;
        this.unitThunderFrames = null;
        this.enemyHp = null;
        this.enemyX = null;
        this.enemyY = null;
        this.enemyHit = null;
        this.alerted = null;
        this.flagsA = null;
        this.sprites = null;
        this.animationFrames = null;
        this.unitLoops = null;
        this.unitOffsetsX = null;
        this.unitOffsetsY = null;
        this.unitBloodTypes = null;
        this.unitSelected = null;
        System.gc();
    }

    // Each group record is three bytes: unit type, level and unit count.
    private final void loadUnits(byte[] groups) {
        // The three shared sheets are always loaded together. A non-null bloodSprite therefore
        // means itemSprite and thunderSprite are loaded too.
        if (this.bloodEffect == null) {
            this.bloodEffect = new SpriteSheet(loadImage("blood.png", (String) null),
                    new DataInputStream(new ByteArrayInputStream(readBytes("blood.dat"))));
            this.itemSprite = new SpriteSheet(loadImage("item.png", (String) null),
                    new DataInputStream(new ByteArrayInputStream(readBytes("item.dat"))));
            this.thunderSprite = new SpriteSheet(loadImage("thunder.png", (String) null),
                    new DataInputStream(new ByteArrayInputStream(readBytes("thunder.dat"))));
        }

        // One slot per three-byte record plus one. For example, a nine-byte list gives four slots,
        // and slot 3 holds the item sheet.
        this.unitSprites = new SpriteSheet[groups.length / 3 + 1];
        this.unitSprites[this.unitSprites.length - 1] = this.itemSprite;
        // The sum is kept in a byte, so a total above 127 wraps. For example, counts of 100 and 30
        // give -126, and the allocations below then throw NegativeArraySizeException.
        byte total = 0;

        for (int offset = 0; offset < groups.length; offset += 3) {
            total += groups[offset + 2];
        }

        this.enemyKinds = new byte[total];
        this.enemyLevels = new byte[total];
        this.unitRanks = new byte[total];
        this.enemySpriteIds = new byte[total];
        this.animIndex = new byte[total];
        this.frameTick = new byte[total];
        this.actionType = new byte[total];
        this.actionType2 = new byte[total];
        this.enemyZone = new byte[total];
        this.enemyFlag = new byte[total];
        this.actionTimer = new byte[total];
        this.bloodFrames = new byte[total];
        this.unitThunderFrames = new byte[total];
        this.enemyHp = new short[total];
        this.enemyX = new short[total];
        this.enemyY = new short[total];
        this.enemyHit = new boolean[total];
        this.alerted = new boolean[total];
        this.flagsA = new byte[total];
        this.unitLoops = new byte[total];
        this.unitOffsetsX = new byte[total];
        this.unitOffsetsY = new byte[total];
        this.unitBloodTypes = new byte[total];
        this.unitSelected = new boolean[total];
        int unit = 0;

        for (int offset = 0; offset < groups.length; offset += 3) {
            byte type = groups[offset];
            byte level = groups[offset + 1];
            // Later groups overwrite earlier ones, so the final qualifying group wins.
            if (type <= 4) {
                this.lastSpawnType = type;
                this.leaderGroup = (byte) (offset / 3);
            }

            // Types 0 and 1 share the packed knight image at index level - 1 but read different
            // frame data. Thief and goblin add a palette file above level 1; a level 3 goblin, for
            // example, loads goblin3.plt. Type 9 reuses the item sheet, and any other type leaves
            // its slot null.
            switch (type) {
                case 0:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadFrame("knight.dat", 0, level - 1),
                            new DataInputStream(new ByteArrayInputStream(readBytes("knight2.dat"))));
                    break;
                case 1:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadFrame("knight.dat", 0, level - 1),
                            new DataInputStream(new ByteArrayInputStream(readBytes("knight1.dat"))));
                    break;
                case 2:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("thief.png", level == 1 ? null
                            : "thief" + level + ".plt"), new DataInputStream(new ByteArrayInputStream(readBytes("thief.dat"))));
                    break;
                case 3:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("goblin.png", level == 1 ? null
                            : "goblin" + level + ".plt"), new DataInputStream(new ByteArrayInputStream(readBytes("goblin.dat"))));
                    break;
                case 4:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("boss.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readBytes("boss.dat"))));
                    break;
                case 5:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("npc.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readBytes("beauty.dat"))));
                    break;
                case 6:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("bate.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readBytes("bate.dat"))));
                    break;
                case 7:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("weirui.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readBytes("weirui.dat"))));
                    break;
                case 8:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("npc.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readBytes("villager.dat"))));
                    break;
                case 9:
                    this.unitSprites[offset / 3] = this.itemSprite;
                    break;
                default:
                    break;
            }

            // Writes this group's count of units one after another. Each group therefore fills a
            // contiguous index range, in record order.
            for (int n = 0; n < groups[offset + 2]; n++) {
                this.enemyKinds[unit] = type;
                this.enemyLevels[unit] = level;
                // Knights of level 3 or higher get rank 0, level 2 gets rank 1, and lower levels
                // get rank 2. Every other type is rank 2.
                if (type == 1 || type == 0) {
                    if (level > 2) {
                        this.unitRanks[unit] = 0;
                    } else if (level == 2) {
                        this.unitRanks[unit] = 1;
                    } else {
                        this.unitRanks[unit] = 2;
                    }
                } else {
                    this.unitRanks[unit] = 2;
                }

                // Only type 4 uses blood type 1, which selects the second entry of the blood
                // sheet's frameIds below.
                if (this.enemyKinds[unit] == 4) {
                    this.unitBloodTypes[unit] = 1;
                } else {
                    this.unitBloodTypes[unit] = 0;
                }

                this.actionType[unit] = 0;
                this.actionType2[unit] = 4;
                this.enemyZone[unit] = -1;
                this.enemyFlag[unit] = 1;
                this.actionTimer[unit] = 0;
                // frameIds values are narrowed to byte when stored.
                this.bloodFrames[unit] = (byte) this.bloodEffect.frameCounts[this.unitBloodTypes[unit]];
                this.unitThunderFrames[unit] = (byte) this.thunderSprite.frameCounts[0];
                // Types above 4 get a fixed 10 hp. Types 4 and below read row type of unitStats at
                // column (level - 1) * 5 + 3, where each level occupies five columns. For example,
                // level 2 reads column 8, and level 1 reads column 3.
                if (type > 4) {
                    this.enemyHp[unit] = 10;
                } else {
                    this.enemyHp[unit] = rewardTable[type][(level - 1) * 5 + 3];
                }

                this.enemyHit[unit] = false;
                // Only types 0 and 1 start non-hostile.
                if (this.enemyKinds[unit] != 1 && this.enemyKinds[unit] != 0) {
                    this.alerted[unit] = true;
                } else {
                    this.alerted[unit] = false;
                }

                this.flagsA[unit] = 0;
                // The group number offset / 3 links the unit back to its sprite sheet in
                // unitSprites.
                this.enemySpriteIds[unit] = (byte) (offset / 3);
                this.animIndex[unit] = 0;
                this.frameTick[unit] = 0;
                this.unitLoops[unit] = 0;
                this.unitSelected[unit] = false;

                ++unit;
            }
        }

    }
    


/**
 * Advances every enemy on the map by one tick: it picks behaviour, changes animation state, moves
 * the enemy, resolves attacks on the player, and handles death, item drops and respawns. Per-enemy
 * state lives in parallel arrays indexed by slot, and the length of enemySpriteIds sets the slot
 * count. A live enemy draws a behaviour flag from a probability table and turns it into an event
 * code. That code drives a per-kind transition table, which sets the state and animation. The
 * state then decides the step size and whether the current frame can hurt the player. Kind 4 uses
 * rectangle tests instead of distance tests, and kinds above 4 are inert pickups.
 */

	/**
	 * Added to enemy damage at index counters[9] - 1, so counters[9] must be 1 to 9. After the
	 * leading 0, the entries are the squares 4, 9 and so on up to 81.
	 */



	/**
	 * Indexed by enemy kind. Each row holds a state, an animation index, then triples of target
	 * state, immediate flag and event code, read as updateEntities walks them. Kinds 2 and 3 have
	 * no table.
	 */

	/**
	 * Kind 4 decision rows indexed by zone 0 to 3, read as triples of percent chance, flag and
	 * timer. Every triple rolls afresh, so in row 0 flag 3 wins 50% of the time, flag 1 25%, and
	 * 25% of the time nothing changes.
	 */

	/**
	 * Points relative to the kind 4 enemy's position, used as corners of the rectangles that pick
	 * its zone and test its state 6 and flag 2 reach.
	 */

	/**
	 * Index into unitSprites for each enemy; its length is the number of slots processed.
	 */
	/**
	 * Ticks left before a new behaviour is drawn. It is held at 0 in states 8 and 9.
	 */
	/**
	 * Step index into the shrinking state 8 push distances; it wraps to 0 after four steps.
	 */

	/**
	 * Respawns still available; each revived enemy uses one.
	 */


	/**
	 * Slots are handled in order. A hit on the player while attacking is set returns early, so
	 * later slots skip that call.
	 */
	private final void updateEntities() {
		// Ends as -14 when any slot holds a live enemy of kind 0 to 4 or respawns remain, and -13
		// otherwise.
		animData2[3] = -13;
		if (enemySpriteIds != null) {
			for (int idx = 0; idx < enemySpriteIds.length; idx++) {
				if (fadeLevel > 0 || (enemyHp[idx] > 0 && enemyKinds[idx] <= 4)) {
					animData2[3] = -14;
				}
				// Effect counters climb to the first sequence's frame count and stay there. A
				// respawn sets them straight to those counts.
				if (bloodFrames[idx] < bloodEffect.frameCounts[0]) {
					bloodFrames[idx]++;
				}
				if (unitThunderFrames[idx] < thunderSprite.frameCounts[0]) {
					unitThunderFrames[idx]++;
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
						// unitRanks picks which of the zone's three monsterTable rows the enemy
						// uses. Kinds 0 and 1 at level 3 or more use row 0, at level 2 row 1, and
						// everything else row 2.
						if ((kind == 1 || kind == 0) && lvl > 2) {
							unitRanks[idx] = 0;
						} else if ((kind == 1 || kind == 0) && lvl == 2) {
							unitRanks[idx] = 1;
						} else {
							unitRanks[idx] = 2;
						}
						actionType[idx] = 0;
						actionType2[idx] = 4;
						enemyZone[idx] = -1;
						enemyFlag[idx] = 1;
						actionTimer[idx] = 0;
						unitBloodTypes[idx] = (byte) (enemyKinds[idx] == 4 ? 1 : 0);
						bloodFrames[idx] = (byte) bloodEffect.frameCounts[unitBloodTypes[idx]];
						unitThunderFrames[idx] = (byte) thunderSprite.frameCounts[0];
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
							enemyX[idx] = (short) randomInt(0, mapWidth);
							enemyY[idx] = (short) randomInt(0, mapHeight);
						}
					}
					// Pickups other than kind 9 loop their animation. Kind 9 keeps frameTick
					// because it stores the pickup type.
					if (enemyKinds[idx] > 4 && !(enemyKinds[idx] == 9)) {
						frameTick[idx] = (byte) (frameTick[idx] >= unitSprites[enemySpriteIds[idx]].frameCounts[animIndex[idx]] - 1 ? 0
								: frameTick[idx] + 1);
					}
				} else {
					SpriteSheet sprite = unitSprites[enemySpriteIds[idx]];
					byte[][] layer = unitStateTables[kind];
					// Positive hp runs the AI. Hp 0 starts or plays the state 10 death animation,
					// and hp becomes -1 only when that animation ends.
					if (enemyHp[idx] != 0) {
						animData2[3] = -14;
						// Zone rises as the player nears: 0 beyond range 0x78, 1 inside it, 2
						// inside 0xa. Reaching zone 1 marks the enemy alerted for good.
						int zone = 0;
						if (kind != 4) {
							if (circlesOverlap(playerX, playerY, 120, enemyX[idx], enemyY[idx], frameTable[kind][1])) {
								zone = 1;
								if (!alerted[idx]) {
									alerted[idx] = true;
								}
								if (circlesOverlap(playerX, playerY, 10, enemyX[idx], enemyY[idx], frameTable[kind][1])) {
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
							enemyZone[idx] = (byte) zone;
						}
						if (alerted[idx]) {
							// Alerted enemies draw a new behaviour only when the timer runs out.
							// States 8 and 9 pin the timer at 0, so a draw follows as soon as they
							// end.
							if (actionTimer[idx] == 0 && actionType[idx] != 8 && actionType[idx] != 9) {
								if (kind != 4) {
									enemyZone[idx] = (byte) zone;
									// Each triple is (percent, flag, timer) and rolls 1 to 100
									// afresh; the first success wins, so later triples have lower
									// real odds. With no success, the flag and timer stay as they
									// were.
									searchRandom:
										for (int k = 0; k < monsterTable[zone * 3 + unitRanks[idx]].length; k += 3) {
											if (randomInt(1, 100) <= monsterTable[zone * 3 + unitRanks[idx]][k]) {
												enemyFlag[idx] = monsterTable[zone * 3 + unitRanks[idx]][k + 1];
												if (enemyFlag[idx] == 0x4) {
													enemyFlag[idx] = 1;
												}
												actionTimer[idx] = monsterTable[zone * 3 + unitRanks[idx]][k + 2];
												switch (enemyFlag[idx]) {
												case 0:
													// Flag 0 wanders in a random diagonal direction.
													actionType2[idx] = new byte[] { 4, 3, -3, -4 }[
													                                                       randomInt(0, 3)];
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
										if (randomInt(1, 100) <= actionTable2[zone][k]) {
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
											if (enemyZone[idx] > 0) {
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
									if (enemyZone[idx] > 0) {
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
						if (circlesOverlap(playerX, playerY, 10,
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
							short[] box = sprite.getAttackBox(sprite.getFrame(animIndex[idx], frameTick[idx]));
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
										hit = rectsOverlap(playerX + hitBox[0], playerY + hitBox[1],
												hitBox[2], hitBox[3],
												enemyX[idx] + box[0], enemyY[idx] + box[1], box[2], box[3]);
									} else {
										// Kind 4 uses zones instead of its hitbox. State 7 hits
										// only in zone 2, state 5 anywhere except zone 3, and
										// state 6 inside one rectangle.
										if (actionType[idx] == 7) {
											hit = enemyZone[idx] == 2;
										} else if (actionType[idx] == 5) {
											if (enemyZone[idx] != 3) {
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
								byte roll = (byte) randomInt(1, 100);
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
												enemySpriteIds[idx] = (byte) (unitSprites.length - 1);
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

/*
 * Runs the menu, logo and loading screens of the game canvas as a state machine keyed by the
 * inherited screen and subState fields, with renderFrame dispatching on them. Each state is
 * handled twice per frame: the pass with no graphics reads keys through checkKey and changes
 * state, and the paint pass draws with the inherited graphics object. Some counters advance only
 * in the paint pass. The logo leads to the title menu, whose entries switch screen to the loading,
 * help, about, sound, sub-menu and grid screens, and each of those returns to the title or to its
 * parent by setting screen again. Levels are prepared on screen 7 from loadGame data and loadStage
 * before play continues on screen 3.
 */

 /**
  * Milliseconds allowed for the level; -1 marks an untimed level, and level 12 alone gets 300000,
  * five minutes.
  */
 /**
  * Labels for the grid screen; its size limits rightward cursor moves, and the last label is drawn
  * centred on its own row.
  */
 /**
  * Maps each of the 16 grid cells to a value that, doubled plus one, selects the caption drawn
  * under the grid.
  */
 /**
  * Counts paint passes on the logo screen; the thresholds in renderFrame decide which image
  * shows.
  */
 /**
  * Frame counter through title animations 0 and 1; it stops growing at their combined length, and
  * only at that value does the menu accept keys.
  */
 /**
  * Set when the loading screen falls back to the title; the title then draws the overlay frame
  * from animation 3, and the loading path is blocked unless a new game is chosen.
  */
 /**
  * Help page, 1 to 4, five wrapped lines each.
  */
 /**
  * About page, 1 to 3.
  */
 /**
  * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
  */
 /**
  * Stays -1 until a saved level is known; a non-new game loads only when this is not -1.
  */

 // Called once for the update pass (graphics == null) and once for the paint pass.
 protected final void renderFrame() throws IOException {
  // An interruption calls playMusic(1, ...) and, only while a level is actively playing with no
  // dialog open, pauses it by starting a 10-step fade and moving subState to 1.
  if (super.wasHidden) {
   super.wasHidden = false;
   playMusic((byte) 1, (byte) -1, (byte) -1);

   if (screen != 3 || subState != 0 || dialogState != -1 || message == "游戏结束！")
    return;

   super.ready = true;
   super.timer = 0;
   super.state = 10;
   super.cursor = 0;
   subState = 1;
   busy = true;
  } else {
   switch (screen) {
    case 0:
     // Update pass: loads the logo images and reads the stored sound setting from the first byte
     // of the first record, if any record exists.
     if (super.graphics == null) {
      // The first paint pass may come before the first update pass and load the images itself,
      // so the update pass goes by the logo timer, not by the images, until a frame has passed.
      if (logoTimer <= 1) {
       logoImages = new Image[] {Image.createImage("/logo0.png"), Image.createImage("/logo1.png"),
         Image.createImage("/logo.png")};
       RecordStore store = null;
       RecordEnumeration enumeration = null;
       try {
        store = RecordStore.openRecordStore("eternallife", true);
        enumeration = store.enumerateRecords(null, null, false);
        if (enumeration.hasNextElement())
         soundEnabled = enumeration.nextRecord()[0] == 1;
       } catch (Exception e) {
       } finally {
        try {
         enumeration.destroy();
        } catch (Exception e) {}
        try {
         store.closeRecordStore();
        } catch (Exception e) {}
       }
      }
     } else {
      // The paint pass may run before the update pass has loaded the images, so it loads them as
      // well.
      if (logoImages == null)
       logoImages = new Image[] {Image.createImage("/logo0.png"), Image.createImage("/logo1.png"),
         Image.createImage("/logo.png")};

      // Each image shows for about 21 paint passes: timer 0 to 20 shows the first image on white,
      // 21 to 40 the second on white, and 41 to 60 the third on black. At 61 the images are
      // dropped and the title screen takes over. Anchor 3 centres each image on 120,160, the
      // middle of the 240x320 screen.
      if (logoTimer <= 20) {
       graphics.setColor(16777215);
       graphics.fillRect(0, 0, 240, 320);
       graphics.drawImage(logoImages[0], 120, 160, 3);
      } else if (logoTimer <= 40) {
       graphics.setColor(16777215);
       graphics.fillRect(0, 0, 240, 320);
       graphics.drawImage(logoImages[1], 120, 160, 3);
      } else if (logoTimer <= 60) {
       graphics.setColor(0);
       graphics.fillRect(0, 0, 240, 320);
       graphics.drawImage(logoImages[2], 120, 160, 3);
      } else {
       logoImages = null;
       screen = 2;
      }
      logoTimer++;
     }
     break;
    // Screen 3 is level play while subState is 0, and the paused state entered on interruption
    // while it is 1.
    case 3:
     if (subState == 0)
      update3();
     else if (subState == 1)
      updateScreen();
     break;
    case 5:
     drawLevelSelect();
     break;
    // Loading runs only in the paint pass, so the loading picture is drawn on one paint pass and
    // the level setup runs on the next.
    case 7:
     if (super.graphics == null)
      return;

     loadGame();
     // && binds first, so a new game always proceeds, while a non-new game needs a saved level and
     // dirty clear. Otherwise the title screen returns with dirty set.
     if (!dirty && chapter != -1 || newGame) {
      // First paint pass: draws the loading screen and its texts, loads the pause-menu sprites,
      // then sets subState to 0 and returns, so setup happens on the following pass.
      if (subState == -1) {
       String s = "\u63a8\u8350\u64cd\u4f5c\u65b9\u5f0f";
       String[] lines = {"\u5de6\u624b\u63a7\u5236\u5bfc\u822a\u952e",
         "\u0427\u0442\u043e\u0431 \u0443\u0434\u0430\u0440\u0438\u0442\u044c \u0436\u043c\u0438 5, 7, 9"};
       if (loadingImage == null)
        loadingImage = loadImage("loading.png", null);

       graphics.setColor(0);
       graphics.fillRect(0, 0, 240, 320);
       if (loadingImage != null)
        graphics.drawImage(loadingImage, 120, 160, 3);

       graphics.setColor(16777215);
       graphics.setFont(font);
       graphics.drawString(s, 120, 260, 17);
       for (int idx = 0; idx < lines.length; idx++)
        graphics.drawString(lines[idx], 120, 280 + idx * 20, 17);

       if (menuSprite == null)
        menuSprite = new SpriteSheet(loadImage("pMenu.png", null), new DataInputStream(getClass().getResourceAsStream("/pMenu.dat")));

       subState = 0;
       super.loaded = true;
       menuIndex = 0;
       return;
      }

      dialogOpen = false;
      initGame();
      if (newGame) {
       startTime = System.currentTimeMillis();
       difficulty2 = -1;
       startLevel((byte) 0);
       animStartTime = -1L;
       battleEnded = false;
       counters2[0] = 0;
      } else {
       loadGame();
       startLevel(chapter);
       // Level 12 is the only timed level, with 300000 ms.
       if (chapter == 12) {
        autoMoving = true;
        animStartTime = 300000L;
        playMusic((byte) 1, (byte) -1, (byte) -1);
        currentTrack = -1;
       } else {
        animStartTime = -1L;
       }
       battleEnded = true;
       counters2[0] = 1;
      }

      // Level 12 starts at 240,360 and sets playerState[4] to 3; every other level starts at
      // -900,-900.
      if (chapter == 12) {
       playerX = 240;
       playerY = 360;
       playerState[4] = 3;
      } else {
       playerX = -900;
       playerY = -900;
      }
      targetX = playerX;
      targetY = playerY;
      break;
     }

     screen = 2;
     dirty = true;
     break;
    case 8:
     drawPageSelect();
     break;
    case 2:
     if (super.graphics == null) {
      if (titleSprites == null)
       titleSprites = new SpriteSheet(loadImage("title.png", null), new DataInputStream(getClass().getResourceAsStream("/title.dat")));

      // subState -2 requests one loadGame when the title is entered, then becomes -1 so it does
      // not repeat.
      if (subState == -2) {
       loadGame();
       subState = -1;
      }

      if (!isHidden)
       playMusic((byte) 0, (byte) 0, (byte) -1);

      // Menu keys work only after the intro animations finish. The seven entries wrap: up from 0
      // gives 6, and down from 6 gives 0.
      if (titleFrame == titleSprites.frameCounts[0] + titleSprites.frameCounts[1]) {
       if (isKeyDown(1, (byte) 1) || isKeyDown(8192, (byte) 1))
        if (--menuIndex < 0)
         menuIndex = 6;

       if (isKeyDown(2, (byte) 1) || isKeyDown(524288, (byte) 1))
        if (++menuIndex > 6)
         menuIndex = 0;

       if (isKeyDown(65536, (byte) 1) || isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1))
        switch (menuIndex) {
         // Entries 0 and 1 both go to the loading screen with subState -1 and release the title
         // sprites; they differ only in newGame.
         case 0:
          newGame = true;
          titleSprites = null;
          screen = 7;
          subState = -1;
          break;
         case 1:
          newGame = false;
          titleSprites = null;
          screen = 7;
          subState = -1;
          break;
         case 2:
          screen = 9;
          menuIndex = 0;
          break;
         case 3:
          screen = 4;
          // The sound screen edits the copy soundChoice, so leaving it can tell whether the
          // setting changed.
          soundChoice = soundEnabled;
          menuIndex = 0;
          break;
         case 4:
          screen = 5;
          menuIndex = 0;
          helpTitleIndex = 0;
          helpBodyIndex = 3;
          pageOffset = 0;
          break;
         case 5:
          screen = 8;
          menuIndex = 0;
          break;
         // Saves with -1, then clears running.
         case 6:
          playMusic((byte) 1, (byte) -1, (byte) -1);
          saveGame((byte) -1);
          running = false;
          break;
        }
      }
     } else {
      if (titleSprites == null)
       titleSprites = new SpriteSheet(loadImage("title.png", null), new DataInputStream(getClass().getResourceAsStream("/title.dat")));

      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);

      if (titleFrame < titleSprites.frameCounts[0]) {
       // While animation 0 plays, the whole screen gets a white fill using the next value from
       // this falling table, 255 down to 0 over the first 14 frames. Later frames get no fill.
       short[] t = {255, 230, 210, 190, 170, 150, 130, 110, 90, 70, 50, 30, 10, 0};
       titleSprites.drawFrame(graphics, titleSprites.getFrame(0, titleFrame), 120, 160, false, false);

       if (titleFrame < t.length)
        fillScreenRegion(0, 0, 240, 320, t[titleFrame], 16777215);
      } else if (titleFrame < titleSprites.frameCounts[0] + titleSprites.frameCounts[1]) {
       // During animation 1, only the 107x56 region at 67,83 gets the fill, indexed from the start
       // of animation 1. menuIndex is held at 0, so the menu opens on its first entry.
       short[] t = {255, 255, 240, 210, 180, 150, 120, 90, 60, 30};
       titleSprites.drawFrame(graphics, titleSprites.getFrame(1, titleFrame - titleSprites.frameCounts[0]), 120, 160, false, false);

       if (titleFrame - titleSprites.frameCounts[0] < t.length)
        fillScreenRegion(67, 83, 107, 56, t[titleFrame - titleSprites.frameCounts[0]], 16777215);

       menuIndex = 0;
      } else {
       // Menu frames from animation 2 are indexed by menuIndex; anchor 40 places the footer's
       // bottom-right corner at 239,319.
       titleSprites.drawFrame(graphics, titleSprites.getFrame(2, menuIndex), 120, 160, false, false);

       if (dirty)
        titleSprites.drawFrame(graphics, titleSprites.getFrame(3, 0), 120, 160, false, false);

       graphics.setColor(0);
       graphics.setFont(font);
       graphics.drawString(GMIDlet.footerText, 239, 319, 40);
      }

      if (titleFrame < titleSprites.frameCounts[0] + titleSprites.frameCounts[1])
       titleFrame++;
     }
     break;
    case 4:
     if (super.graphics == null) {
      if (!isHidden)
       playMusic((byte) 0, (byte) 0, (byte) -1);

      if (isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1) || isKeyDown(65536, (byte) 1)) {
       screen = 2;

       // XOR is true only when the choice differs from the stored setting, so music restarts just
       // on a real change.
       if (soundEnabled ^ soundChoice) {
        soundEnabled = soundChoice;
        playMusic(soundEnabled ? (byte) 0 : (byte) 1, (byte) 0, (byte) -1);
       }
      }

      // Either horizontal pair flips the two-way choice.
      if (isKeyDown(4, (byte) 1) || isKeyDown(8, (byte) 1) || isKeyDown(32768, (byte) 1)
        || isKeyDown(131072, (byte) 1))
       soundChoice = !soundChoice;
     } else {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      titleSprites.drawFrame(graphics, titleSprites.getFrame(4, soundChoice ? 0 : 1), 120, 160, false, false);
     }
     break;
    case 9:
     if (super.graphics == null) {
      if (!isHidden)
       playMusic((byte) 0, (byte) 0, (byte) -1);

      if (isKeyDown(1024, (byte) 1)) {
       screen = 2;
       subMenuIndex = 0;
      }

      // There are two entries, so any vertical key toggles between 0 and 1.
      if (isKeyDown(1, (byte) 1) || isKeyDown(8192, (byte) 1) || isKeyDown(2, (byte) 1)
        || isKeyDown(524288, (byte) 1))
       subMenuIndex = subMenuIndex == 0 ? (byte) 1 : (byte) 0;

      if (isKeyDown(65536, (byte) 1) || isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1)) {
       switch (subMenuIndex) {
        case 0:
         screen = 10;
         break;
        case 1:
         screen = 11;
         // Entering screen 11 also sets enteringPage and restarts scrollTimer at 300.
         finishedIntro = false;
         delay = 300;
         break;
       }
       subMenuIndex = 0;
      }
     } else {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      titleSprites.drawFrame(graphics, titleSprites.getFrame(6, subMenuIndex), 120, 160, false, false);
     }
     break;
    case 10:
     drawOptionsMenu();
     break;
    case 11:
     drawIntro();
     break;
   }
  }
 }

 /**
  * Shows help text over four pages. The update pass moves helpPage within 1..4, and on key 1024
  * returns to the title after resetting to page 1. The paint pass picks the texts and the slice of
  * wrapped lines for the current page.
  */
 private final void drawLevelSelect() {
  if (super.graphics == null) {
   if (!isHidden)
    playMusic((byte) 0, (byte) 0, (byte) -1);

   if (isKeyDown(1024, (byte) 1)) {
    screen = 2;
    helpPage = 1;
   }

   if ((isKeyDown(1, (byte) 1) || isKeyDown(8192, (byte) 1)) && helpPage > 1)
    helpPage--;

   if ((isKeyDown(2, (byte) 1) || isKeyDown(524288, (byte) 1)) && helpPage < 4)
    helpPage++;
   return;
  }

  if (arrowImage == null)
   arrowImage = loadImage("triangle.png", null);

  if (helpPage < 3) {
   helpTitleIndex = 0;
   helpBodyIndex = 3;
   pageOffset = (helpPage - 1) * 5;
  } else {
   helpTitleIndex = 1;
   helpBodyIndex = 4;
   pageOffset = (helpPage - 3) * 5;
  }

  graphics.setColor(16777215);
  graphics.fillRect(0, 0, 240, 320);
  titleSprites.drawFrame(graphics, titleSprites.getFrame(5, 0), 120, 160, false, false);

  graphics.setColor(10066329);
  graphics.fillRoundRect(22, 170, 196, 128, 15, 15);

  Vector lines = wrapText(helpTexts[helpBodyIndex], 182, font);
  drawOutlinedString(helpTexts[helpTitleIndex], 94, 175, font, 0, 0, 5);

  graphics.setColor(0);
  graphics.setFont(font);
  // Draws at most five lines from pageOffset, stopping early if the wrapped body is shorter; rows
  // step by the font height plus one pixel from y 195.
  for (int idx = pageOffset; idx < 5 + pageOffset && idx < lines.size(); idx++)
   graphics.drawString(lines.elementAt(idx).toString(), 32, 195 + (idx - pageOffset) * (font.getHeight() + 1), 20);

  // The top arrow shows when a previous page exists. The bottom arrow is the 8x4 region of the
  // same image drawn with transform 3, a 180-degree rotation.
  if (helpPage > 1)
   graphics.drawImage(arrowImage, 210, 190, 17);

  if (helpPage < 4)
   graphics.drawRegion(arrowImage, 0, 0, 8, 4, 3, 210, 291, 17);
 }

 /**
  * Uses the help screen's layout for title text 2 and body 5, across three pages of five lines,
  * with aboutPage kept within 1..3.
  */
 private final void drawPageSelect() {
  if (super.graphics == null) {
   if (!isHidden)
    playMusic((byte) 0, (byte) 0, (byte) -1);

   if (isKeyDown(1024, (byte) 1)) {
    screen = 2;
    aboutPage = 1;
   }

   if ((isKeyDown(1, (byte) 1) || isKeyDown(8192, (byte) 1)) && aboutPage > 1)
    aboutPage--;

   if ((isKeyDown(2, (byte) 1) || isKeyDown(524288, (byte) 1)) && aboutPage < 3)
    aboutPage++;
   return;
  }

  if (arrowImage == null)
   arrowImage = loadImage("triangle.png", null);

  pageOffset = (aboutPage - 1) * 5;
  graphics.setColor(16777215);
  graphics.fillRect(0, 0, 240, 320);

  titleSprites.drawFrame(graphics, titleSprites.getFrame(5, 0), 120, 160, false, false);

  graphics.setColor(10066329);
  graphics.fillRoundRect(22, 170, 196, 128, 15, 15);

  drawOutlinedString(helpTexts[2], 94, 175, font, 0, 0, 5);

  Vector lines = wrapText(helpTexts[5], 182, font);
  for (int idx = pageOffset; idx < 5 + pageOffset && idx < lines.size(); idx++)
   graphics.drawString(lines.elementAt(idx).toString(), 32, 195 + (idx - pageOffset) * (font.getHeight() + 1), 20);

  if (aboutPage > 1)
   graphics.drawImage(arrowImage, 210, 190, 17);

  if (aboutPage < 3)
   graphics.drawRegion(arrowImage, 0, 0, 8, 4, 3, 210, 291, 17);
 }

 /**
  * Grid screen showing effectList labels three per row, with cell 15 alone in the centre of row 5.
  * The update pass moves gridCursor, and the paint pass draws the highlight, the labels and the
  * caption.
  */
 private final void drawOptionsMenu() {
  if (super.graphics == null) {
   if (!isHidden)
    playMusic((byte) 0, (byte) 0, (byte) -1);

   if (isKeyDown(1024, (byte) 1)) {
    screen = 9;
    gridCursor = 0;
   }

   // Up moves one row (minus 3) from rows 1 to 4, and from the lone cell 15 it goes to 13, the
   // middle of the row above. Row 0 does not move.
   if (isKeyDown(1, (byte) 1) || isKeyDown(8192, (byte) 1))
    if (gridCursor > 2 && gridCursor < 15)
     gridCursor -= 3;
    else if (gridCursor == 15)
     gridCursor -= 2;

   // Down adds 3 below cell 13, so cell 12 lands on 15. Cell 13 jumps to 15, and 14 reaches 15
   // through the increment.
   if (isKeyDown(2, (byte) 1) || isKeyDown(524288, (byte) 1))
    if (gridCursor < 13)
     gridCursor += 3;
    else if (gridCursor == 13)
     gridCursor += 2;
    else if (gridCursor < 15)
     gridCursor++;

   if (isKeyDown(4, (byte) 1) || isKeyDown(32768, (byte) 1))
    if (gridCursor % 3 > 0)
     gridCursor--;

   // Right stays within the row's three columns and below the last label index.
   if (isKeyDown(8, (byte) 1) || isKeyDown(131072, (byte) 1))
    if (gridCursor % 3 < 2 && gridCursor < effectList.size() - 1)
     gridCursor++;
  } else {
   graphics.setColor(16777215);
   graphics.fillRect(0, 0, 240, 320);

   titleSprites.drawFrame(graphics, titleSprites.getFrame(7, 0), 120, 160, false, false);

   graphics.setColor(10000795);
   // Cell 15 is highlighted at x 87, the centre column; other cells sit at 27 plus 60 per column,
   // with rows 20 pixels apart from y 155. Example: cell 7 is row 2, column 1, so its box is at
   // 87,195.
   if (gridCursor == 15)
    graphics.fillRoundRect(87, 155 + gridCursor / 3 * 20, 66, 20, 15, 15);
   else
    graphics.fillRoundRect(27 + gridCursor % 3 * 60, 155 + gridCursor / 3 * 20, 66, 20, 15, 15);

   graphics.setColor(11900011);
   graphics.fillRoundRect(10, 280, 220, 20, 15, 15);

   graphics.setColor(0);
   graphics.setFont(font);

   // Labels are centred (anchor 17) at x 60 plus 60 per column, except the last, which is centred
   // at x 120.
   for (int idx = 0; idx < effectList.size(); idx++) {
    if (idx == effectList.size() - 1)
     graphics.drawString(effectList.elementAt(idx).toString(), 120, 156 + idx / 3 * 20, 17);
    else
     graphics.drawString(effectList.elementAt(idx).toString(), 60 + idx % 3 * 60, 156 + idx / 3 * 20, 17);
   }

   // Caption for the selected cell: its keyMap value doubled plus one. For example, cell 1 maps to
   // 9, giving achievementNames[19].
   graphics.drawString(achievementNames[(keyMap[gridCursor] << 1) + 1], 120, 281, 17);
  }
 }

/*
 * Draws the intro credits, an isometric minimap and a bar-wipe screen fade for a 240x320 canvas,
 * all onto the shared graphics context from GameCanvas. drawIntro runs once per frame in three
 * stages: a credit scroll, then a logo and text fade, then it sets finishedIntro so a key press
 * can move to game state 9. loadLevel fills grid from a fixed scene table and sets the start cell,
 * goal cell and neighbour flags, which drawBoard then reads every frame. resetBars must fill
 * barHeights before updateFade runs either wipe.
 */

    // ---- Intro/credits state ----
    /**
     * Three colour components (red, green, blue) per credit line. They start at 255, so each line
     * is white on the white background and hidden until it scrolls into the fade band.
     */
    /**
     * Top y of the first credit line. It drops by 2 each frame, so starting from 300 the scroll
     * stage ends after 346 frames, once it falls below -390.
     */

    // ---- Game / match state ----

    // ---- Fade screen ----

    // ---- Render context ----


    // ---- Shared sprite resources ----

    // Tile symbols (symbol.png).

    // Ending image (over.png).

    private final void drawIntro() {
        int counter;
        if (graphics == null) {
            if (!isHidden) {
                playMusic((byte) 0, (byte) 0, (byte) -1);
            }
            // Key bit 1024 is accepted only after the logo fade has set finishedIntro, so the
            // credits cannot be skipped.
            if (isKeyDown(1024, (byte) 1) && finishedIntro) {
                // Clear intro/credits resources before entering the game state.
                screen = 9;
                creditLayout = null;
                logoImage = null;
                creditIndex = 0;
                return;
            }
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 240, 320);
            titleSprites.drawFrame(graphics, titleSprites.getFrame(5, 0), 120, 160, false, false);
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
        if (subState == 0 && fadeState != 1 && fadeState != 0 && fontReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            fadeCounter = 0;
            blanked = true;
        }
    }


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


    /**
     * Room number last loaded. Room numbers are built as room set times 5 plus an offset, so
     * dividing by 5 gives back the set; for example, room 12 is set 2, offset 2.
     */




    /**
     * Index 4 holds the facing direction, which is one of 3, 4, -3 or -4 in this code; in grid
     * terms 3 moves up a row, -3 down a row, 4 right a column and -4 left.
     */
    /**
     * When index 2 goes negative, the chapter flow ends and the screen switches; index 16 is
     * cleared on chapter load and compared with eventData[1] for event kind 2.
     */
    /**
     * Unit slot tested against the player's position in the interaction check; -1 means no slot,
     * and the check is then skipped.
     */
    /**
     * enemyKinds through enemyY are parallel per-unit arrays indexed by the same slot; enemySpriteIds
     * selects the sheet in unitSprites whose data length sets the starting animIndex.
     */
    /**
     * Floor map for grid chapters, indexed [row][column]; 0 means no cell, and a value v selects
     * doorTable row v - 1 and room offset v - 1.
     */
    /**
     * Cell that ends the current floor when the player steps into it from a corridor.
     */



    /**
     * Index of the current record in cellTypes; it stays -1 until startLevel runs.
     */
    /**
     * In grid chapters, the index of the current floor in pathBuffer, counted from 0; it is set to
     * -1 when a kind-0 chapter loads.
     */
    /**
     * 0 while the player is inside a cell; otherwise the direction of the corridor being walked,
     * which decides the neighbour cell entered on leaving it.
     */
    /**
     * One flag per pending event item, 0 for open and 1 for done. A grid chapter finishes only
     * when no flag is 0; a null array counts as not finished.
     */
    /**
     * For event kinds 0 and 1 the layout is kind, item count, then four bytes per item (two table
     * bytes, column, row). For other kinds it is kind and two table bytes, and the last of these
     * becomes lastDoor.
     */
    /**
     * One row per floor: byte 0 is the level passed to loadLevel and byte 2 is the encounter
     * chance in percent. When the chance is nonzero, triples follow of cumulative threshold, unit
     * type and unit parameter, and the last threshold is at least 100.
     */
    /**
     * Offset in the chapter record where the event block starts, right after the floor rows.
     */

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
            comboBlink = 0;
            battleOver = false;
            damageBuffer = null;
            bossAlive = false;
            background = null;
            titleFrame = 0;
            screen = 2;
        } else if (bossAlive && (super.timer == 0)) {
            // First tick: only lastDoor is picked, byte 1 for kind 0 and byte 2 otherwise, the
            // same rule startLevel uses; loading waits for the next tick.
            if (!bossAwake) {
                bossAwake = true;
                if (cellTypes[chapter][0] != 0) {
                    currentRoom = cellTypes[chapter][2];
                } else {
                    currentRoom = cellTypes[chapter][1];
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
                            byte j = (byte) randomInt(0, grid.length - 1);
                            b13 = (byte) randomInt(0, grid[0].length - 1);
                            while (grid[j][b13] == 0
                                    || (b13 == sceneId && j == sceneStep)) {
                                j = (byte) randomInt(0, grid.length - 1);
                                b13 = (byte) randomInt(0, grid[0].length - 1);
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
                    if (sceneType != cellTypes[chapter][4]) {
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
                                && actionType2[ui] != -3 ? (byte) (unitSprites[enemySpriteIds[ui]].sequences.length >> 1) : 0;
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
            if (currentRoom == -1 && super.scene == -1) {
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
                                    byte j2 = (byte) randomInt(0, grid.length - 1);
                                    byte i2 = (byte) randomInt(0, grid[0].length - 1);
                                    while (grid[j2][i2] == 0
                                            || (i2 == sceneId && j2 == sceneStep)) {
                                        j2 = (byte) randomInt(0, grid.length - 1);
                                        i2 = (byte) randomInt(0, grid[0].length - 1);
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
                        currentRoom = eventData[2];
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
                currentRoom = eventData[2];
                damageBuffer[0] = 1;
            }
            // Interaction on the last floor needs a hit slot, key 16 held, and the unit placed
            // diagonally by facing. Facing 4 needs smaller x and larger y, facing 3 smaller x and
            // smaller y, facing -3 larger x and larger y, and facing -4 larger x and smaller y.
            // eventIndex is the item whose unit was loaded on entering its cell.
            if (lastSkill == pathBuffer.length - 1
                    && hitTarget != -1
                    && isKeyDown(16, (byte) 1)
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
                    actionType2[hitTarget] = negate(playerState[4]);
                    animIndex[hitTarget] = actionType2[hitTarget] != 4
                            && actionType2[hitTarget] != -3 ? (byte) (unitSprites[enemySpriteIds[hitTarget]].sequences.length >> 1) : 0;
                }
                // The item's second byte becomes lastDoor, and its flag is set so that completion
                // can be reached.
                currentRoom = eventData[2 + (eventIndex << 2) + 1];
                damageBuffer[eventIndex] = 1;
            }
            // Ordinary move once the facing matches animFrame and nothing else is pending: from a
            // corridor the player enters the next cell, and from a cell they enter a corridor.
            if (!bossAlive
                    && currentRoom == -1
                    && animFrame != 0
                    && playerState[4] == animFrame) {
                releaseBuffers();
                boolean noBattle = true;
                // Room set of the current room; for example, room 12 gives 2.
                byte floor = (byte) (sceneType / 5);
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
                        && randomInt(1, 100) <= pathBuffer[lastSkill][2]) {
                    // pick an entry of the encounter table by cumulative chance
                    byte n = 3;
                    // Walks the cumulative thresholds: a roll of 75 with thresholds 60 and 100
                    // skips the first entry and picks the second. The final threshold of at least
                    // 100 guarantees the walk stops.
                    byte roll = (byte) randomInt(1, 100);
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
                            fadeLevel = (byte) (2 + randomInt(-1, 1));
                        } else if (grid[curRow][curCol] == 2) {
                            fadeLevel = (byte) (5 + randomInt(-2, 2));
                        } else {
                            fadeLevel = (byte) (7 + randomInt(-2, 2));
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
                                    -3, 3, -4})[randomInt(0, 3)];
                            animIndex[u] = actionType2[u] != 4
                                    && actionType2[u] != -3 ? (byte) (unitSprites[enemySpriteIds[u]].sequences.length >> 1) : 0;
                            enemyX[u] = (short) (enemyKinds[u] == 9 ? mapWidth >> 1 : randomInt(0, mapWidth));
                            enemyY[u] = (short) (enemyKinds[u] == 9 ? mapHeight >> 1 : randomInt(0, mapHeight));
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
            frameData2 = ParseTables.tables;
            dialogueTypes = DialogueText.markers;
            dialogLines = DialogueText.lines;
            actionTable = PageTable.actionTable;
        }
        chapter = i;
        currentRoom = cellTypes[chapter][0] == 0 ? cellTypes[chapter][1]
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
        super.offsetX = 0;
        super.offsetY = 64;
        targetX = playerX;
        targetY = playerY;
        comboCount = 0;
        flashStep = 0;
        autoMoving = false;
        needsRedraw = false;
        fadeState = -1;
        background = null;
        message = "";
        screen = 3;
    }

/*
 * Runs one tick of the game screen in two passes chosen by whether graphics is null. The logic
 * pass pages dialog text, interprets the scripted scene stored in frameData2 for currentRoom, and
 * otherwise runs gameplay once no earned titles are pending. The render pass moves and clamps the
 * camera, draws the world and HUD, and then draws the popup that message and timer select,
 * including the ending title and credits sequence. The two passes share scene, dialogueIndex, hudX
 * and hudY for dialog, frameTimer and eventTick for the script, and message, timer and charIndex
 * for popups, so a value the logic pass sets is what the next render pass draws.
 */
/**
 * Names such as graphics, timer, scene, choice, pending, phase and viewX are not declared in this
 * class, so they are inherited through GameCanvas. All per-scene state lives in the fields below
 * and is read by both passes of update3.
 */
    /**
     * Counts black frames painted while blanked is set. It stops at 10, and is pushed to 11 once
     * the fade has cleared.
     */
    /**
     * While true, the render pass paints the whole 240x320 screen black for up to ten frames.
     */
    /**
     * Row of levelTable whose columns 2 and 3 size the proximity zones tested in the render pass.
     */
    /**
     * Script opcode -2 sets this and the next three flags from 0/1 values before it calls
     * loadRoom, so loadRoom runs with them already in place.
     */
    /**
     * Map size in pixels; it is the upper bound for clamping viewX and viewY.
     */
    /**
     * When this equals 20, the combo counter is not drawn.
     */
    /**
     * Camera focus in map pixels. Scripts give positions as tileX*48+offX and tileY*24+offY.
     */
    /**
     * Per-tick camera pan set by script opcode -8. It is added to targetX and targetY on every
     * script tick until changed.
     */
    /**
     * Set from a 0/1 value by timed opcode -10.
     */
    /**
     * Set from a 0/1 value by timed opcode -14.
     */
    /**
     * Frames spent in the game-over sequence: frames 0 to 19 set it up and later frames play it
     * out.
     */
    /**
     * Countdown in milliseconds. The logic pass takes 1000 off it per second of wall time when no
     * fade is running, and drawTimer is only called while it is not negative.
     */
    /**
     * Together with a negative animStartTime, this starts the game-over sequence in the render
     * pass. Opcode -19 sets it in chapter 7.
     */
    /**
     * Set by opcode -15. Values 1 and 2 black out the play area when difficulty is below 6 and
     * call updateEffect before the zones are drawn; value 3 calls updateEffect after them.
     */
    /**
     * Set when the 512/1024 exit path is taken.
     */
    /**
     * Pairs of strings: an even index holds a name and the next odd index its bonus text. Opcode
     * -9 reads the name at id<<1, so id 2 gives index 4, "皮制手套".
     */
    /**
     * Holds item ids as Byte. Opcode -9 removes the id before appending it, so each id appears
     * once and the newest one is last.
     */
    /**
     * Rebuilt from counters2 by collectTitles on each idle logic tick. Each entry's text parses to
     * an index into achievementNames.
     */
    /**
     * Opcode -18 stores (nowTime - startTime) / 60000, the whole minutes between the two, into
     * lastKey and counters2[9].
     */
    /**
     * Set by opcode -18. While true, the 512/1024 exit at the top of update3 is blocked.
     */
    /**
     * Picks which sprite row the combo digits use. Value 1 draws row 0 and moves to 2; any other
     * value draws row 1 and moves to 0.
     */
    /**
     * Slot 0 is the animation row in animData, slot 1 the frame in that row, slot 2 is compared
     * with 20 to pick the camera speed, and slot 4 is set by scripts.
     */
    /**
     * Slots used here: 1 indexes levelUpSkills (minus one), 2 must be above 0 for the exit and
     * becomes -1 on game over, 3 and 5 are restored into 2 and 4 on revive, 14 is cleared before
     * the chapter 3 save, and 15 is the combo count that gets drawn.
     */
    /**
     * Once this reaches damageTable.length (4), input 4194304 can skip dialog and whole scripts.
     */
    /**
     * Only the length of this array (4) is read here, as the threshold for comboStep.
     */
    /**
     * Zone origins relative to baseX and baseY. The render pass reads rows 0 and 1.
     */
    /**
     * Indexed through decoration[n], so each unit's sheet is decalSheet[decoration[n]].
     */
    /**
     * Its length is the number of scripted units. animIndex, frameTick, actionType2, bloodFrames,
     * enemyX/Y and unitLoops and unitOffsetsX/Y are parallel arrays indexed by unit.
     */
    /**
     * Per-unit blood animation frame. It counts up to bloodEffect.frameCounts[0], and opcode -17
     * sets it back to 0 to restart it.
     */
    /**
     * Slot 0 counts up to thunderSprite.frameCounts[0] on script ticks; opcode -15 restarts it.
     */
    /**
     * Current RGB of each credit line, three shorts per entry of creditNames, each kept within
     * 0..255.
     */
    /**
     * Step through the nine fill values shown under the logo after the credits.
     */
    /**
     * Screen y of the first credit line. It starts at 300 and drops by 2 per frame until it passes
     * -530, about 416 frames.
     */
    /**
     * Indexed by [scene][dialogueIndex], giving the text lines of one dialog.
     */
    /**
     * Line shown in the current dialog; -1 means no dialog is open.
     */
    /**
     * Row of frameData2 being played; -1 means no script is running and gameplay runs instead.
     */
    /**
     * Index of the next step in frameData2[currentRoom]. Step 0 holds the set-up opcodes and later
     * steps are timed.
     */
    /**
     * Ticks since the set-up step ran. A timed step fires when its column 0 equals this value.
     */
    /**
     * True when the dialog ends in a yes/no choice that has not been offered yet.
     */
    /**
     * Frame of menuSprite row 12 used by popups. Choices only move while it sits on the last frame
     * of that row.
     */
    /**
     * Indexed [room][step][value]. Negative values act as opcodes, and positions are given as tile
     * plus pixel offset.
     */
    /**
     * Ticks spent waiting on a set-up fade opcode -6.
     */
    /**
     * Shake duration in ticks. On ticks where it is nonzero and even, the view moves randomly by
     * up to effectLevel in each axis.
     */
    /**
     * Fade passed on through resetBars; -1 means no fade, and only then do the exit and the
     * once-per-second countdown run.
     */
    /**
     * MIDP face 0, style 0 and size 8 select the small plain system font.
     */
    /**
     * When [chapter][0] is 0, the world is blanked outside scripts and the title popup runs the
     * ending sequence.
     */
    /**
     * Popup text. Which substring it contains picks how the render pass draws and times the popup.
     */
    /**
     * Second page of the level-up popup; when null the popup has one page.
     */
    /**
     * 1-based item shown in the "物品" popup. It selects the description pair at 2*(itemIndex-1) and
     * column itemIndex of itemSprite.
     */
    /**
     * Last time the countdown was charged; elapsed is the wall time since then.
     */
    /**
     * When set, it is drawn centered over everything else at the end of each render pass.
     */
    /**
     * Stage of the ending title popup: 0 shows the continue image, 1 shows titles, 2 rolls
     * credits, -1 is idle.
     */
    /**
     * Dialog paging: hudX is the index of the first character on the current page and hudY is how
     * many characters of it are shown, at most 20.
     */
    /**
     * Must be non-null for the exit path. Its row 1 frame count bounds animFrame2.
     */
    /**
     * Both are set to 200 while a script runs, and climb back toward 200 by one per frame while no
     * popup is open.
     */
    /**
     * Slots 0 and 1 set the timer values at which the ending popup leaves stage 0 and removes
     * titles.
     */

    /**
     * Both passes share one method, so any early return skips everything after it for that tick,
     * including the countdown charge or the final overlays.
     */
    private final void update3() {
        // Input 512 or 1024 leaves the scene only when there is no fade, slot 2 of counters is
        // above 0, no minute record is pending, and hudEntity exists; 1024 sets lit and exitType
        // 10, and 512 sets exitType 0.
        if (isKeyDown(512, (byte) 1) || isKeyDown(1024, (byte) 1)) {
            if (fadeState == -1 && counters[2] > 0 && !needsRedraw && hudEntity != null) {
                ready = isKeyDown(1024, (byte) 1);
                playMusic((byte) 1, (byte) -1, (byte) -1);
                clearKeys();
                subState = 1;
                timer = 0;
                state = (byte) (ready ? 10 : 0);
                cursor = 0;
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
                    if (flashIndex >= damageTable.length && isKeyDown(4194304, (byte) 1)) {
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
                            clearKeys();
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
                    // Input 16 advances text. A full page of a longer line moves hudX on by 20, a
                    // finished line moves to the next line or ends the dialog, and a partly shown
                    // page is filled at once.
                    if (isKeyDown(16, (byte) 1)) {
                        if (hudY == 20 && hudX + hudY < dialogLines[scene][dialogueIndex].length()) {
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
                                        clearKeys();
                                        return;
                                    } else if (charIndex == menuSprite.frameCounts[12] - 1) {
                                        if (choice == 1) {
                                            frameTimer = frameData2[currentRoom][frameTimer - 1][4];
                                        }
                                        pending = false;
                                        dialogueIndex = -1;
                                        scene = -1;
                                        charIndex = 0;
                                        clearKeys();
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
                    } else if (isKeyDown(4, (byte) 1)) {
                        if (choiceMode == false && charIndex == menuSprite.frameCounts[12] - 1) {
                            choice = (byte) (choice == 0 ? 0 : choice - 1);
                        }
                    } else if (isKeyDown(8, (byte) 1)) {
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
                    if (enemySpriteIds != null) {
                        for (int n = 0; n < enemySpriteIds.length; n++) {
                            frameTick[n] = (byte) (frameTick[n] >= unitSprites[enemySpriteIds[n]].frameCounts[animIndex[n]] - 1 ? 0 : frameTick[n] + 1);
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
                        if (flashIndex >= damageTable.length && isKeyDown(4194304, (byte) 1)) {
                            frameDelay = 5;
                            clearKeys();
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
                                    animIndex[n2] = (byte) (actionType2[n2] == 4 || actionType2[n2] == -3 ? 0 : unitSprites[enemySpriteIds[n2]].sequences.length >> 1);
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
                            // or has passed it, so a step that a choice or step -21 jumps back to
                            // fires at once.
                            if (frameData2[currentRoom][frameTimer][0] <= eventTick) {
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
                                            animIndex[n2] = (byte) (actionType2[n2] == 4 || actionType2[n2] == -3 ? 0 : unitSprites[enemySpriteIds[n2]].sequences.length >> 1);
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
                                    battleEnded2 = frameData2[currentRoom][frameTimer][2] == 1;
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
                                    unitThunderFrames[0] = 0;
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
                                } else if (frameData2[currentRoom][frameTimer][1] == -20) {
                                    // Asks the billing service for the purchase of the item
                                    // offered; the stand-in Billing always answers unpaid.
                                    purchasePaid = Billing.request();
                                } else if (frameData2[currentRoom][frameTimer][1] == -21) {
                                    // Goes on at the row in column 2 when the purchase was paid,
                                    // else at the row in column 3; the frameTimer++ below brings
                                    // it to that row.
                                    frameTimer = (short) ((purchasePaid ? frameData2[currentRoom][frameTimer][2] : frameData2[currentRoom][frameTimer][3]) - 1);
                                } else if (frameData2[currentRoom][frameTimer][1] == -19) {
                                    battleEnded = false;
                                    frameDelay = 90;
                                    currentRoom = -1;
                                    frameTimer = 0;
                                    if (animData.sequences.length < 3) {
                                        animData = new SpriteSheet(loadImage("hero.png", null), new DataInputStream(new ByteArrayInputStream(readBytes("hero.dat"))));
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
                                            unitLoops[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 4];
                                            if (frameData2[currentRoom][frameTimer][k + 5] != -9999) {
                                                enemyX[frameData2[currentRoom][frameTimer][k]] = (short) (frameData2[currentRoom][frameTimer][k + 5] * 48 + frameData2[currentRoom][frameTimer][k + 7]);
                                                enemyY[frameData2[currentRoom][frameTimer][k]] = (short) (frameData2[currentRoom][frameTimer][k + 6] * 24 + frameData2[currentRoom][frameTimer][k + 8]);
                                            }
                                            unitOffsetsX[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 9];
                                            unitOffsetsY[frameData2[currentRoom][frameTimer][k]] = (byte) frameData2[currentRoom][frameTimer][k + 10];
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
                            if (enemySpriteIds != null) {
                                for (int n = 0; n < enemySpriteIds.length; n++) {
                                    SpriteSheet sheet = unitSprites[enemySpriteIds[n]];
                                    // Flag 1 loops the animation; otherwise it stops on the last
                                    // frame.
                                    if (unitLoops[n] == 1) {
                                        frameTick[n]++;
                                        if (frameTick[n] >= sheet.frameCounts[animIndex[n]]) {
                                            frameTick[n] = 0;
                                        }
                                    } else if (frameTick[n] < sheet.frameCounts[animIndex[n]] - 1) {
                                        frameTick[n]++;
                                    }
                                    enemyX[n] += unitOffsetsX[n];
                                    enemyY[n] += unitOffsetsY[n];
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
                            if (unitThunderFrames[0] < thunderSprite.frameCounts[0]) {
                                unitThunderFrames[0]++;
                            }
                            eventTick++;
                        }
                    } else if (timer == 0) {
                        dialogQueue = collectTitles(counters2);
                        if (dialogQueue.isEmpty()) {
                            updateLevelUp();
                            updateEntities();
                            updateBattle();
                        }
                    }
                }
            }
            // Charges the countdown by at most 1000 per call, so 2500 ms spent in a fade is
            // charged as 1000 once the fade ends, because lastTime is reset here.
            elapsedTime = System.currentTimeMillis() - lastTime;
            if (elapsedTime > 1000L && fadeState == -1) {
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
            int offsetX = effectTimer == 0 || effectTimer % 2 == 1 ? 0 : randomInt(-effectLevel, effectLevel);
            int offsetY = effectTimer == 0 || effectTimer % 2 == 1 ? 0 : randomInt(-effectLevel, effectLevel);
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
            if (effectTick < bossEntity.frameCounts[0]) {
                effectTick++;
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
            if (isInsideZone(playerX, playerY, baseX + offsets[0][0], baseY + offsets[0][1], doorTable[level][2] * 48 - 10, doorTable[level][3] * 24 + 5)) {
                drawEffect(1);
                if (isInsideZone(playerX, playerY, baseX + offsets[1][0] - 30, baseY + offsets[1][1] + 15, doorTable[level][2] * 48 - 10, doorTable[level][3] * 24 + 5)) {
                    drawEffect(2);
                    if (isInsideZone(playerX, playerY, baseX + offsets[1][0], baseY + offsets[1][1], doorTable[level][2] * 48 - 10, doorTable[level][3] * 24 + 5)) {
                        drawEffect(0);
                    }
                }
            }
            if (mode == 3) updateEffect();
            // Draws the combo count as two digits, and the tens digit only from 10 up; 27 draws
            // frames 2 and 7 followed by frame 10.
            if (currentRoom == -1 && sceneType != 20 && counters[15] > 0) {
                if (comboBlink == 1) {
                    if (counters[15] / 10 > 0)
                        fontSheet.drawFrame(graphics, fontSheet.getFrame(counters[15] / 10, 0), 130, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.getFrame(counters[15] % 10, 0), 160, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.getFrame(10, 0), 200, 70, false, false);
                    comboBlink = 2;
                } else {
                    if (counters[15] / 10 > 0)
                        fontSheet.drawFrame(graphics, fontSheet.getFrame(counters[15] / 10, 1), 130, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.getFrame(counters[15] % 10, 1), 160, 75, false, false);
                    fontSheet.drawFrame(graphics, fontSheet.getFrame(10, 1), 200, 70, false, false);
                    comboBlink = 0;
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
                        if (timer < 277 && (isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1) || isKeyDown(65536, (byte) 1))) {
                            if (timer >= 150 && itemMessage != null) {
                                timer = 150;
                            } else {
                                timer = 0;
                            }
                        }
                        graphics.setColor(11834475);
                        graphics.fillRect(40, 96, 160, 192);
                        menuSprite.drawFrame(graphics, menuSprite.getFrame(10, 5), 120, 192, false, false);
                        if (itemMessage == null) {
                            drawText(message, 50, 112, 3, 136, font, 0, 0, 5);
                        } else {
                            if (timer > 150) {
                                drawText(message, 50, 112, 3, 136, font, 0, 0, 5);
                            } else {
                                drawOutlinedString(itemMessage, 79, 109, font, 0, 0, 5);
                                // Picks a 56x56 cell of barFrameImage by the skill column for the
                                // current level, centered at x 120 by anchor 17 (HCENTER|TOP).
                                graphics.drawRegion(barFrameImage, levelTable[counters[1] - 1][2] * 56, 0, 56, 56, 0, 120, 130, 17);
                                drawText(skillDescriptions[levelTable[counters[1] - 1][2] + 1], 56, 200, 1, 136, font, 0, 0, 5);
                            }
                        }
                    }
                } else if (message.indexOf("复活") != -1) {
                    graphics.setClip(0, 64, 240, 256);
                    graphics.setColor(11834475);
                    graphics.fillRect(40, 96, 160, 192);
                    menuSprite.drawFrame(graphics, menuSprite.getFrame(10, 5), 120, 192, false, false);
                    graphics.setColor(0);
                    graphics.setFont(font);
                    graphics.drawString(message, 120, 142, 17);
                    menuSprite.drawFrame(graphics, menuSprite.getFrame(13, 0), backPicked ? 95 : 145, 202, false, false);
                    graphics.drawString("是", 95, 193, 17);
                    graphics.drawString("否", 145, 193, 17);
                    if (isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1) || isKeyDown(65536, (byte) 1)) {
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
                    } else if (isKeyDown(4, (byte) 1) || isKeyDown(32768, (byte) 1)) {
                        backPicked = true;
                    } else if (isKeyDown(8, (byte) 1) || isKeyDown(131072, (byte) 1)) {
                        backPicked = false;
                    }
                } else if (message.indexOf("物品") != -1) {
                    timer--;
                    graphics.setClip(0, 64, 240, 256);
                    graphics.setColor(11834475);
                    graphics.fillRect(40, 96, 160, 192);
                    menuSprite.drawFrame(graphics, menuSprite.getFrame(10, 5), 120, 192, false, false);
                    graphics.setColor(0);
                    graphics.setFont(font);
                    graphics.drawString(itemDescriptions[(itemIndex - 1) << 1], 120, 170, 17);
                    if (font.stringWidth(itemDescriptions[((itemIndex - 1) << 1) + 1]) <= 136) {
                        graphics.drawString(itemDescriptions[((itemIndex - 1) << 1) + 1], 120, 215, 17);
                    } else {
                        drawText(itemDescriptions[((itemIndex - 1) << 1) + 1], 56, 215, 3, 136, font, 0, 0, 0);
                    }
                    itemSprite.drawFrame(graphics, itemSprite.getFrame(0, itemIndex), 120, 140, false, false);
                    if (timer < 45) {
                        if (isKeyDown(512, (byte) 1) || isKeyDown(16, (byte) 1) || isKeyDown(65536, (byte) 1)) {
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
                            menuSprite.drawFrame(graphics, menuSprite.getFrame(10, 5), 120, 160, false, false);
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
                            // With three titles dialogPos is {130, 610}, so they leave at 540, 510
                            // and 480; the last one saves to slot 12 and starts the credits.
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
                                            titleFrame = 0;
                                            screen = 2;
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
                        menuSprite.drawFrame(graphics, menuSprite.getFrame(10, 5), 120, 192, false, false);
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
                                titleFrame = 0;
                                screen = 2;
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
                    menuSprite.drawFrame(graphics, menuSprite.getFrame(12, charIndex), 120, 192, false, false);
                    if (charIndex < menuSprite.frameCounts[12] - 1) {
                        charIndex++;
                    }
                    if (charIndex > 4) {
                        drawOutlinedString(message, 46 + ((148 - font.stringWidth(message)) >> 1), 182, font, 16777215, 16777215, 5);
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

/*
 * Draws the heads-up layer of a 240 by 320 game canvas: a play-time clock, a status strip with
 * portrait, life and energy bars, level and experience percentage, a dialogue box that replaces
 * that strip while a dialogue is open, a yes/no choice box, and two timed bars, and it also starts
 * and stops MIDI music. Every drawing method works on the shared graphics context, narrows its
 * clip to a small window, and most reset it to the full screen afterwards. Images and sprite
 * sheets are loaded the first time the method that needs them runs. The timed bars share flags
 * that decide which of them takes the upper of two screen slots.
 */
// Área de pantalla, basado en MIDP 2.0

	// ~ Atributos.

	// Tiempo de juego en milisegundos, mostrado como 00'00 (min/seg).

	// Atributos del jugador (el índice 7 elige el retrato mostrado).
	/**
	 * Entries 0 and 1 must be 1 before the first and second portraits in power.png can be shown;
	 * otherwise the third portrait is drawn.
	 */
	// Contadores del jugador (0 experiencia, 1 nivel, 2 vida, 4 energía).

	// Flags de las barras de estado dinámicas.
	/**
	 * dodging and escapeTried record which timed bar holds the upper slot; each is cleared when
	 * its own timer reaches 200.
	 */

	// Estado de diálogo
	/**
	 * Per stage and dialogue line, a code from -103 to -100 that chooses the speaker's portrait
	 * quarter and name.
	 */
	/**
	 * Starts at -1; it must point at a valid line of dialogLines[stage] whenever stage is not -1,
	 * because drawStatus indexes with it.
	 */
	// Cuadro de animación del cuadro de selección.

	// Control de música

	/**
	 * Fuente para dibujo.
	 */

	// Imágenes de las barras de estados.
	// Retrato del jugador en la barra de estado.

	// Inicio y longitud del texto de diálogo visible.
	/**
	 * Also serves as the reveal counter: at 20 the box is full, which is two lines of 10
	 * characters.
	 */

	// Sprites de la barra de estado y de la ventana del diálogo.
	// Imagen de hp de estado de barra.
	// Imagen de mp de estado de barra.
		
	// Imagen numérica de nivel y de experiencia de estado de barra.
	// Imagen numérica de estado de barra.
	// Retratos de los personajes del diálogo.
	
	// Contadores de la animación
	/**
	 * Timers for the HP and MP timed bars; a bar is shown only while its timer is below 200, and
	 * it shrinks by one pixel for every 2 counts.
	 */
	
	// Imágenes de las barras dinámicas.
	/**
	 * Holds both overlay strips stacked: rows 0 to 5 for the HP bar and rows 6 to 11 for the MP
	 * bar.
	 */

	// Ventana de selección personalizada

	// Reproductor de música.
	/**
	 * Only updated after start() succeeds, so a failed start leaves the old index and the next
	 * request tries again.
	 */

	// ~ Declaración de funciones [área de pantalla].

	/**
	 * Imprime 00'00 por minutos / segundos.
	 */
	private final void drawTimer() {
		// The field is used as elapsed milliseconds; for 125000 the minutes are 2 and the seconds
		// 5, giving "02'05", from which the substrings "02" and "05" are taken.
		long time = this.animStartTime;
		StringBuffer sbTime = new StringBuffer();
		long minutes = 0, seconds = 0;
		// ¿Tiempo de juego menor a 10'?
		if ((minutes = time / 60000) < 10) {
			// Anexa 0 a 00'00, luego minutos.
			sbTime.append(0).append(minutes).append("'");
		}
		else {
			// Anexa minutos a 00'00.
			sbTime.append(minutes).append("'");
		}
		// The remainder of a minute divided by 1000 yields whole seconds, always between 0 and 59.
		if ((seconds = (time % 60000) / 1000) < 10) {
			// Anexa 0 a 00'00, luego segundos.
			sbTime.append(0).append((time % 60000) / 1000);
		}
		else {
			// Anexa segundos a 00'00.
			sbTime.append((time % 60000) / 1000);
		}
		// Convertir.
				String strTime = sbTime.toString();
		// Color blanco.
		graphics.setColor(0xFFFFFF);
		// Recorte del texto del tiempo de juego.
		graphics.setClip(120, 160, 120, 160);
		// Imprimir los dos puntos del separador.
		for (int i = 0; i < 2; i++) {
			// Two 2 by 2 dots at y 307 and 312 form the separator between the minute and second
			// digits.
			graphics.fillRect(211, 307 + i * 5, 2, 2);
		}
		// Imprimir minutos.
		this.drawDigits(strTime.substring(0, 2), 188, 305, "1234567890/+", digitImage);
		// Imprimir segundos.
		this.drawDigits(strTime.substring(3, 5), 218, 305, "1234567890/+", digitImage);
	}

	/**
	 * Imprime valores numéricos.
	 * 
	 * @param filename texto a imprimir
	 * @param originX posición horizontal
	 * @param originY posición vertical
	 * @param availableNumeral caracteres de la imagen, en su orden
	 * @param map imagen con los caracteres
	 */
	private final void drawDigits(String filename, int originX,
		int originY, String availableNumeral, Image map) {
		// Each glyph occupies a cell of the strip image, so offset is the glyph index times the
		// cell width.
		int offset = 0;
		// Modificar múltiplo de tamaño de medida de visualización.
		int multiple = 0;
		int multipleBubble = 0;
		// Modificar la medida del eje vertical de visualización.
		if (availableNumeral.equals("1234567890/+")) {
			// The num1 strip uses 9-pixel wide, 11-pixel high cells; the other strip uses 10 by
			// 13.
			multiple = 9;
			multipleBubble = 11;
		}
		else {
			// Imprimir 100%.
			multiple = 10;
			// For '3' in the num1 strip the index is 2, the offset 18, and the image is drawn 18
			// pixels to the left so only that cell shows through the clip.
			multipleBubble = 13;
		}
		// Imprimir cada carácter.
		for (int i = 0; i < filename.length(); i++) {
			// Recortar.
			graphics.setClip(originX + i * multiple, originY,
				multiple, multipleBubble);
			// Encontrar la posición del valor en el mapa de bits.
			offset = availableNumeral.indexOf(filename.charAt(i)) * multiple;
			// Dibujo.
			graphics.drawImage(map, originX + i * multiple - offset, originY,
				Graphics.LEFT | Graphics.TOP);
		}
	}

	// ~ Declaración de función [sección de estado].

	/**
	 * Imprimir estado de barra.
	 */
	private final void drawStatus() {
		// Inicializar entorno del estado.
		if (hudEntity == null) {
			// All status images are loaded together on the first call, so later calls assume every
			// one of them is non-null.
			hudEntity = new SpriteSheet(loadImage("status.png", null), new DataInputStream(
				new ByteArrayInputStream(readBytes("status.dat"))));
			hpImage = loadImage("hp.png", null);
			glowImage = loadImage("mp.png", null);
			barFrameImage = loadImage("power.png", null);
			iconImage = loadImage("num2.png", null);
			digitImage = loadImage("num1.png", null);
		}
		// Recorte de la barra de estado.
		graphics.setClip(
			0, 0, 240, 64);

		// Fondo de estado de barra cuando no hay diálogo.
		if (scene == -1) {
			// A stage of -1 means no dialogue is open, so the normal status strip is drawn instead
			// of the dialogue window.
			hudEntity.drawFrame(graphics,
				hudEntity.getFrame(0, 0),
				120, 32, false, false);

			// Imprimir retrato.
			if (
				playerState[7] == (byte) 0xE3 && unlockFlags[0] == 1) {
				// Each portrait is a 56-pixel square in power.png, taken at x 0, 56 or 112 and
				// centred at (32, 32).
				graphics.drawRegion(barFrameImage,
					0, 0, 56, 56, 0,
					32, 32,
					Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (
				playerState[7] == (byte) 0xE2 &&
				unlockFlags[1] == 1) {
				graphics.drawRegion(barFrameImage,
					56, 0, 56, 56, 0,
					32, 32,
					Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				graphics.drawRegion(barFrameImage,
					112, 0, 56, 56, 0,
					32, 32,
					Graphics.HCENTER | Graphics.VCENTER);
			}

			// Resets the clip that drawRegion left narrowed before the bars set their own.
			graphics.setClip(
				0, 0, 240, 64);

			// Barra interior de estado de barra.
			if (getStatTotal((byte) 1) > 0) {
				// The clip width is proportional to life over the total; with life 30 of 120 and a
				// 100-pixel image, 25 pixels of the bar show.
				graphics.setClip(
					82, 24,
					counters[2] * hpImage.getWidth() / getStatTotal((byte) 1),
					hpImage.getHeight());
				graphics.drawImage(
					hpImage,
					82, 24,	Graphics.LEFT | Graphics.TOP);
			}
			// The guard against a zero total keeps the division below from failing.
			if (getStatTotal((byte) 2) > 0) {
				graphics.setClip(
					82, 46,
					counters[4] * glowImage.getWidth() / getStatTotal((byte) 2),
					glowImage.getHeight());
				// Energy uses counters[4], drawn at y 46 below the life bar.
				graphics.drawImage(
					glowImage,
					82, 46, Graphics.LEFT | Graphics.TOP);
			}
			// Imprimir vida actual / HP total (máxima).
			String hpStr = new StringBuffer().append("").append(
					// ¿Vida mayor que 0?
					counters[2] > 0 ?
					// Vida actual del jugador.
					(int) counters[2] : 0
					).append("/").append(
					// HP total del jugador.
					getStatTotal((byte) 1)
					).toString();

			// Imprimir.
			drawDigits(hpStr, 82 + (hpImage.getWidth() - hpStr.length() * 10) / 2,
				25, "1234567890/+", digitImage);
			// Número de nivel.
			drawDigits(new StringBuffer().append("").append(
				counters[1]
				).toString(),
				96, 6, "1234567890%", iconImage);

			// Barra de progreso. ¿Menor que el nivel requerido?
			if (counters[0] < levelTable[counters[1] - 1][0]) {
				// Imprimir porcentaje de experiencia.
				drawDigits(new StringBuffer().append("").append(
					counters[0]*100/levelTable[counters[1]-1][0]
				).append("%").toString(),
					// Coordenadas de la fuente de porcentaje de experiencia.
					198, 6, "1234567890%", iconImage);
			}
			// Restaurar el recorte de toda la pantalla.
			graphics.setClip(0, 0, 240, 320);
		}
		else {
			// Con un diálogo activo se abre la ventana del diálogo.
			hudEntity.drawFrame(graphics,
				hudEntity.getFrame(0, 1),
				120, 32, false, false);
			
				// Indicador de continuar cuando el texto visible está completo.
				if(hudY == 20 || hudX + hudY == dialogLines[scene][dialogueIndex].length())
					hudEntity.drawFrame(graphics,
						hudEntity.getFrame(1, animFrame2),
						210,
						20, false, false);

			// Impresión de retratos de personajes.
			// Recorte a un cuarto del ancho de la imagen de retratos.
			graphics.setClip(4, 4, barImage.getWidth()/4, barImage.getHeight());
			// barImage holds four portraits side by side; the clip shows one quarter at x 4, and
			// the image is shifted left by 3, 2, 1 or 0 quarters for codes -103 to -100. Any other
			// code draws no portrait or name.
			switch (dialogueTypes[scene][dialogueIndex]) {
				// Imprimir retrato y nombre del personaje que habla.
				case -103:
					graphics.drawImage(
						barImage,
						4 - barImage.getWidth()*3/4,
						4, Graphics.LEFT | Graphics.TOP);
					// The name is drawn next to the portrait at x 68, in the same grey for every
					// speaker.
					drawOutlinedString("\u9a91\u58eb", 68,
						2,
						font, 0x999999, 0x0,	2);
					break;
				case -102:
					graphics.drawImage(
						barImage,
						4 - (barImage.getWidth() << 1)/4,
						4, Graphics.LEFT | Graphics.TOP);
					drawOutlinedString("\u5a01\u9510", 68,
						2,
						font, 0x999999, 0x0,	2);
					break;
				case -101:
					graphics.drawImage(
						barImage,
						4 - barImage.getWidth()/4,
						4, Graphics.LEFT | Graphics.TOP);
					drawOutlinedString("\u5df4\u7279", 68,
						2,
						font, 0x999999, 0x0,	2);
					break;
				case -100:
					graphics.drawImage(
						barImage,
						4,
						4, Graphics.LEFT | Graphics.TOP);
					drawOutlinedString("\u5929\u5b87", 68,
							2,
							font, 0x999999, 0x0,	2);
					break;			}
			
			// Restaurar.
			graphics.setClip(0, 0, 240, 320);
			// Visible text runs from hudX for hudY characters and is split into at most two lines
			// of 10.
			short line = 0;
			short beginIndex = hudX;
			short endIndex = (short) (hudX + (
					// Hasta 10 caracteres por línea.
					hudY > 10 ? 10 : hudY
					));
			// Compruebe el recuadro. ¿Fin de texto de diálogo? ¿Dos líneas?
			while (endIndex > beginIndex && line < 2) {
				// Imprimir cada línea del texto.
				drawOutlinedString(dialogLines[scene][dialogueIndex].substring(beginIndex, endIndex),
						68, 21 + (font.getHeight() + 1)*line,
					font, 0x0,
						0xffffff,
					2);
				// With hudX 0 and hudY 14, the first line is 0 to 10; after line becomes 1 the end
				// grows by 14 - 10 = 4 to 14, the second line is 10 to 14, and the loop stops at
				// two lines.
				line++;
				beginIndex = endIndex;
				endIndex = (short) (endIndex + (
								hudY - line * 10 > 10 ?
						10 : hudY - line * 10));
			}
		}// Fin de creación de sección de estado de barra.
	}// Fin de creación de sección.
	
	/**
	 * Dibuja el cuadro de selección con su cursor.
	 */
	private void drawChoice() {		
		// Cuando se muestra la selección.
		if (pending) {
			// Dibuje la animación del cuadro de selección.
			menuSprite.drawFrame(graphics, menuSprite.getFrame(12, charIndex), 120, 192, false, false);
			// Advances one animation frame per call and then stays on the last frame; nothing here
			// resets charIndex for a new choice.
			if (charIndex < menuSprite.frameCounts[12] - 1) {
				++charIndex;
			}
			// The cursor and the two options appear only once the box animation has passed frame
			// 4; choiceIndex 0 puts the cursor at x 95, any other value at x 144.
			if (charIndex > 4) {
				// Cursor sobre la opción elegida.
				menuSprite.drawFrame(graphics, menuSprite.getFrame(13, 0), choice == 0 ? 95 : 144, 192, false, false);

				// Imprimir opciones.
				graphics.setColor(0x0);
				drawOutlinedString("\u662f", 87, 183, font, 0, 0, 5);
				drawOutlinedString("\u5426", 136, 183, font, 0, 0, 5);
			}
		}
	}
	
	/**
	 * Barra de estado dinámica (mitad superior de stateBar.png).
	 */
	private void drawHpBar() {
		// Both bar images are loaded lazily here or in drawMpBar, whichever runs first.
		if (blankImage == null) {
			blankImage = loadImage("stateBar.png", null);
			overlayBlank = loadImage("stateBarT.png", null);
		}
		if (200-dimTimerA > 0) {
			// The HP bar claims the upper slot (y 66) only when the MP bar does not already hold
			// it; otherwise it is drawn in the lower slot (y 86).
			if (!escapeTried) {
				dodging = true;
			}

			int imageY0 = dodging ? 66 : 86;
			int imageY1 = dodging ? 74 : 94;
			// The clip spans y 66 to 172, which covers both slots.
			graphics.setClip(10, 66, blankImage.getWidth(), 106);
			graphics.drawRegion(blankImage, 0, 0, blankImage.getWidth(),
				blankImage.getHeight() / 2, 0,
				10, imageY0,
				Graphics.LEFT | Graphics.TOP);

			// Recorta la barra según el temporizador.
			graphics.setClip(30, imageY1, 100-dimTimerA/2, 16);
			// The overlay width is 100 - dimTimerA / 2: 100 pixels at timer 0, 50 at 100, and 1 at
			// 199.
			graphics.drawRegion(overlayBlank,
				0, 0, 100,
				6,
				0,
				30,
				imageY1,
				Graphics.LEFT | Graphics.TOP);
			graphics.setClip(
				0, 0, 240, 320);
		}
		else {
			// At timer 200 or more the bar disappears and its slot flag and boostedAttack are
			// cleared.
			dodging = false;
			boostedAttack = false;
		}
	}
	
	/**
	 * Barra de estado dinámica (mitad inferior de stateBar.png).
	 */
	private void drawMpBar() {
		if(blankImage == null) {
			blankImage = loadImage("stateBar.png", null);
			overlayBlank = loadImage("stateBarT.png", null);
		}
		if (200-dimTimerB > 0) {
			// The mirror of drawHpBar: the MP bar takes the upper slot only if the HP bar has not
			// claimed it.
			if (!dodging) {
				escapeTried = true;
			}
			int imageY0 = escapeTried ? 66 : 86;
			int imageY1 = escapeTried ? 74 : 94;
			graphics.setClip(10, 66,
				blankImage.getWidth(), 106);
			// Uses the lower half of stateBar.png, while drawHpBar uses the upper half.
			graphics.drawRegion(blankImage,
				0, blankImage.getHeight()/2,
				blankImage.getWidth(), blankImage.getHeight()/2,
				0,
				10, imageY0,
				Graphics.LEFT | Graphics.TOP);

			// Recorta la barra según el temporizador.
			graphics.setClip(30, imageY1, 100-dimTimerB/2, 16);
			// Source row 6 selects the MP strip of the overlay image.
			graphics.drawRegion(overlayBlank,
				0, 6, 100,
				6,
				0,
				30,
				imageY1,
				Graphics.LEFT | Graphics.TOP);
			graphics.setClip(
				0, 0, 240, 320);
		}
		else {
			// Clearing escapeTried frees the upper slot so a later HP bar can take it.
			escapeTried = false;
			attacking = false;
		}
	}
	
	// ~ Otra función de definición
	
	/**
	 * Efecto musical
	 * @param play Método de reproducción, 0 reproducción, 1 fin
	 * @param track Índice de la canción, -1 para ninguna
	 * @param repeat Veces que se reproducirá
	 */
	private final void playMusic(byte play, byte track, byte repeat) {
		// Mode 1 stops and releases the current player and never starts another; any mode other
		// than 0 or 1 does nothing.
		if (play == 1) {
			// ¿Está activo?
			try {
				// Cierra esta sección sonora.
				if (player != null) {
					// Stopping and closing release the player's resources; the reference is set to
					// null so the next request creates a new player.
					player.stop();
					player.close();
					player = null;
				}
				// Sale de esta sección de sonido.
				return;
			}
			catch (Exception e) {
				// Any failure while stopping is ignored, so the method still returns.
				return;
			}
		}
		else if (play != 0) {
			return;
		}
		// ¿Sonido habilitado?
		if (soundEnabled && track != -1) {
			// No reinicia la canción que ya está sonando.
			if ((currentTrack != track ||
				player == null ||
				player.getState() != Player.STARTED)) {
				// A new player is only built when the track differs or the current one is not
				// running, so repeated calls for the playing track cost nothing.
				try {
					if (player != null) {
						try {
							player.stop();
							player.close();
							player = null;
						}
						catch (Exception e) { }
					}
					// Crea un reproductor para el archivo MIDI.
					player = Manager.createPlayer(
						getClass().getResourceAsStream(new StringBuffer().append("/").append(musicFiles[track]).toString()),
						"audio/midi");
					// realize and prefetch prepare the player before start, which lowers the delay
					// when playback begins.
					player.realize();
					player.prefetch();
					// Establecer veces que se reproducirá.
					player.setLoopCount(repeat);
					// Any exception from creating or starting the player is swallowed, which
					// leaves the music silent for this request.
					player.start();
					// Recordar la canción actual.
					currentTrack = track;
				}
				catch (Exception e) { }
			}
		}
	}


/*
 * Runs one screen of a game canvas that serves two menus, chosen by the inherited ready flag. When
 * ready is set, it paints the game scene under a pause panel with continue, music, help and
 * return-to-main-menu rows. When ready is clear, it shows a character menu whose tabs cover stats,
 * equipment, point spending, skill choice and combo editing. updateScreen does input when graphics
 * is null and painting otherwise, so both phases share state, cursor, the counters arrays and
 * comboSequence. collectTitles checks title rules against counters2 or a given state array, writes
 * earned names into effectList and sets up the message position.
 */
    /**
     * Set when the player continues from the pause menu, copying whether fadeState is 1 at that
     * moment.
     */
    /**
     * drawTimer is only called while this is zero or more, so -1 means no timer is shown.
     */
    /**
     * With mode 1 or 2 and difficulty below 6, the area below y=64 is blacked out. updateEffect
     * runs before the HUD for modes 1 and 2 and after paintParts for mode 3.
     */
	/**
	 * Indexed by counters[8]-1, so levels 1 to 9 map to entries 0 to 8; each entry is level
	 * squared minus one, e.g. level 3 gives 8.
	 */
	/**
	 * Indexed by counters[9]-1; from level 2 on each entry is level squared, e.g. level 4 gives
	 * 16.
	 */
        /**
         * Points needed at each level to reach the next. Leveling stops at 9, so only entries 0 to
         * 7 gate level-ups; the last entry is only ever displayed.
         */
        /**
         * Holds the same array object as expNeeded, so both progress lines read the same
         * thresholds.
         */
        // 装备名称与说明，两项一组

	/**
	 * Holds Byte equipment ids in cycling order; the equipment tab moves counters[14] to the
	 * neighbouring id in this list.
	 */
        /**
         * One slot per title: the text "???" marks a title not yet earned, and collectTitles
         * replaces it with the title name.
         */

    /**
     * Index 7 holds the chosen skill code (-29 or -30). Index 2 values 19 and 20 block the first
     * group of titles.
     */
    /**
     * Each slot holds one of -22, -23 or -27, drawn as frames 0, 1 and 2 of sprite row 9; at most
     * ten slots have screen positions.
     */
    /**
     * Entries 0 and 1 gate the two skills on the skill tab; a value of 1 means usable.
     */
    /**
     * Index 8/9 are the two levels (1 to 9), 10/11 their progress, 12 the points left to spend and
     * 14 the current equipment id.
     */
    /**
     * Compared entry by entry against title rules; index 4 is set to 1 when the equipment tab is
     * left with nonzero equipment.
     */

    /**
     * Animation frame of the return-to-main-menu confirm box. It is reset to 0 when the box opens
     * and advanced once per paint.
     */
    /**
     * First help line shown. Only 0 and 8 are used, giving two pages of eight lines.
     */
    /**
     * Start and end y of the title message, always 480 apart, as set by collectTitles.
     */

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
                            subState = 0;
                            playMusic((byte) 0, currentTrack, (byte) -1);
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
                        loadGame();
                        resetState();
                        playMusic((byte) 0, (byte) 0, (byte) -1);
                        scene = -1;
                        damageBuffer = null;
                        bossAlive = false;
                        state = 0;
                        cursor = 0;
                        subState = 0;
                        hudEntity = null;
                        screen = 2;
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
                    soundEnabled = true;
                    return;
                }
            }
            else if (isKeyDown(8, (byte) 1))
            {
                if (cursor == 1)
                {
                    soundEnabled = false;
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
                    subState = 0;
                    // Resuming keeps blanked in step with fadeState and restarts the music at
                    // musicOffset.
                    blanked = (fadeState == 1);
                    playMusic((byte) 0, currentTrack, (byte) -1);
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
        menuSprite.drawFrame(graphics, menuSprite.getFrame(state, cursor), 120, 192, false, false);
            // The marker x is 143 for on and 173 for off, 8 pixels right of the 开 and 关 labels.
            if(ready && !helpOpen)
            {
        //绘制选项和选项对应的光标
        menuSprite.drawFrame(graphics,menuSprite.getFrame(11, 0),soundEnabled?143:173, 199,false,false);
                drawOutlinedString("继续游戏", 88, 159, font, 0, 0, 5);
                drawOutlinedString("音乐", 71,189, font, 0, 0, 5);
                drawOutlinedString("开", 135,189, font, 0, 0, 5);
                drawOutlinedString("关", 165,189, font, 0, 0, 5);
                drawOutlinedString("帮助", 103,219, font, 0, 0, 5);
                drawOutlinedString("返回主菜单", 79,249, font, 0, 0, 5);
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
                Vector help = wrapText(helpTexts[4], 134, font);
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
                    menuSprite.drawFrame(graphics, menuSprite.getFrame(12, cursorFrame), 120, 192, false, false);
                    // cursorFrame stops at the last frame of row 12, so the box stays on its final
                    // frame while open.
                    if (cursorFrame < menuSprite.frameCounts[12] - 1)
                    {
                        cursorFrame++;
                    }
                    if (cursorFrame > 3)
                    {
                        // 第三帧后才画是和否
                        menuSprite.drawFrame(graphics, menuSprite.getFrame(13, 0), yesSelected ? 95 : 144, 192, false, false);
                        graphics.setColor(0);
                        drawOutlinedString("是", 87,183, font, 0, 0, 5);
                        drawOutlinedString("否", 136,183, font, 0, 0, 5);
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
                            drawText(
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
                        drawText(skillDescriptions[cursor], 40, 224, 1, 174, font, 0, 16777215, 2);
                        break;
                    case 8:
                        // Ten x,y pairs, one per combo slot: four at y 151, three at y 211, then
                        // three at y 171. Slot i reads entries 2i and 2i+1.
                        short[] coordinates = {39,151,93,151,147,151,201,151,66,211,120,211,175,211,39,171,93,171,147,171};
                        for (int i = 0; i < comboSequence.length; i++)
                        {
                            if (comboSequence[i] == -22)
                            {
                                menuSprite.drawFrame(graphics, menuSprite.getFrame(9, 0), coordinates[i << 1], coordinates[(i << 1) + 1], false, false);
                            }
                            else if (comboSequence[i] == -23)
                            {
                                menuSprite.drawFrame(graphics, menuSprite.getFrame(9, 1), coordinates[i << 1], coordinates[(i << 1) + 1], false, false);
                            }
                            else if (comboSequence[i] == -27)
                            {
                                menuSprite.drawFrame(graphics, menuSprite.getFrame(9, 2), coordinates[i << 1], coordinates[(i << 1) + 1], false, false);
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
                        timer = (short) (30 * ret.size());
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
                        timer = 40;

                        // Example: one title gives textY 40+30=70, so dialogPos becomes {70, 550}.
                        timer += (short) (30 * ret.size());
                        dialogPos[0] = timer;
                        timer += 480;
                        dialogPos[1] = timer;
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
                timer = 40;

                dialogPos[0] = timer;
                timer += 480;
                dialogPos[1] = timer;
            }
            dialogState = 0;
        }
        return ret;
    }
}
