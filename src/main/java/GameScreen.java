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

public final class GameScreen extends GameCanvas {
    private byte fadeCounter = 0;
    private boolean blanked = false;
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
    private byte currentRoom = -1;
    private short targetX;
    private short targetY;
    private byte cameraX;
    private byte cameraY;
    private boolean flashActive = false;
    private boolean battleEnded2 = false;
    private short comboCount = 0;
    private short maxCombo = 0;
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
    private byte cursor;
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
    private boolean hintShown;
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
    private final byte[][][] layerTiles = new byte[][][]{PageTable.commonTiles, PageTable.commonTiles, null, null, PageTable.extraTiles};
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
    private SpriteSheet enemySprite;
    private SpriteSheet bossSprite;
    private SpriteSheet[] sprites2;
    private byte[] enemyKinds;
    private byte[] enemyLevels;
    private byte[] dropTable;
    private byte[] dropChance;
    private byte[] animIndex;
    private byte[] frameTick;
    private byte[] actionType;
    private byte[] actionType2;
    private byte[] subState;
    private byte[] enemyFlag;
    private byte[] actionTimer;
    private byte[] chestData;
    private byte[] enemySpecial;
    private short[] enemyHp;
    private short[] enemyX;
    private short[] enemyY;
    private boolean[] enemyHit;
    private boolean[] alerted;
    private byte[] flagsA;
    private byte[] flagsB;
    private byte[] flagsC;
    private byte[] flagsD;
    private byte[] enemyDrop;
    private boolean[] unitSelected;
    private short baseX;
    private short baseY;
    private byte fadeLevel;
    private byte lastSpawnType;
    private byte flashLevel;
    private Image loadingImage;
    private boolean introShown;
    private boolean battleEnded;
    private Image[] bannerImages;
    private short bannerTimer = 0;
    private short bannerIndex = 0;
    private SpriteSheet guideEntity;
    private boolean dirty;
    private short multiplier = 1;
    private byte hudMode = 0;
    private byte bodyIndex = 0;
    private int scrollOffset = 0;
    /**
     * The last entry is built when the screen is constructed, using
     * GMIDlet.versionString.substring(4, 9). versionString must therefore be at least 9 characters
     * long, or creating a GameScreen throws StringIndexOutOfBoundsException. The piece taken is
     * always five characters.
     */
    private String[] helpTexts = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u65b9\u6cd5", "\u5173\u3000\u3000\u3000\u3000\u3000\u3000\u4e8e", "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u672c\u4f5c\u662f\u4e00\u6b3e\u659c45\u5ea6\u89c6\u89d2\u7684ARPG\u7c7b\u6e38\u620f\u3002\u6e38\u620f\u4e2d\uff0c\u60a8\u53ef\u4ee5\u901a\u8fc7\u6740\u654c\u63d0\u5347\u89d2\u8272\u7b49\u7ea7\u4e0e\u80fd\u529b\u5e76\u53d1\u5c55\u5267\u60c5\u3002\u6e38\u620f\u4ee5\u81ea\u52a8\u5b58\u50a8\u7684\u65b9\u5f0f\u4fdd\u5b58\u60a8\u7684\u8fdb\u5ea6\u3002\u672c\u6e38\u620f\u5168\u90e8\u5206\u4e3a\u4e5d\u4e2a\u7ae0\u8282\uff0c\u6b64\u4f5c\u4e3a\u7b2c\u4e00\u4e2a\u7ae0\u8282\u3002", "2,4,6,8 \u043f\u0435\u0440\u0435\u0434\u0432\u0438\u0436\u0435\u043d\u0438\u0435\n5 \u0443\u0434\u0430\u0440\n7 \u0440\u044b\u0432\u043e\u043a\n9 \u043c\u0430\u0433\u0438\u044f\n\u5de6\u529f\u80fd\u952e\uff1a\u89d2\u8272\u5c5e\u6027\n\u53f3\u529f\u80fd\u952e\uff1a\u7cfb\u7edf\u83dc\u5355", ("\u793a\u4f8b\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u90ae\u7bb1\uff1a\nservice@publisher.example\n\u66f4\u591a\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a\nwww.publisher.example\n\u4e0d\u6b7b\u4e4b\u8eab \u518d\u4e34\n\u7248\u672c\u53f7 " + GMIDlet.versionString.substring(4, 9) + "\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u7248\u6743\u6240\u6709\nwww.studio.example\nwap.studio.example")};
    private Image arrowImage;
    private short creditStep = 1;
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
    private byte lastDoor = -1;
    private short frameTimer = 0;
    private int eventTick = 0;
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
    private Player musicPlayer;	// 播放器
    private byte currentTrack;
    private byte fadeSpeed = 0;
    private SpriteSheet menuSprite;
    private int fxCount = 0;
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
        this.currentRoom = -1;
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
            this.doorUpImage = GameCanvas.loadImage("doorU.png", null);
            this.doorLeftImage = GameCanvas.loadImage("doorDL.png", null);
            this.doorRightImage = GameCanvas.loadImage("doorDR.png", null);
            this.cornerImage = GameCanvas.loadImage("doorB.png", null);
        }

        // A repeated request for the loaded room ends here, so level, animFrame and the map data
        // stay as they are.
        if (room == this.currentRoom) {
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
            if (this.currentRoom == -1 || room / 5 != this.currentRoom / 5 || this.currentRoom == 23) {
            	// 新的地图块，加载mapImg
                this.mapTiles = GameCanvas.loadImage(this.mapImageNames[0], null);
            }

            // level is assigned before loadMap runs, so the new value is already in place during
            // that call.
            this.level = 5;
            this.loadMap(23);
            // currentRoom changes only after loadMap returns. If loadMap throws, a later request
            // for room 23 is not skipped by the early return.
            this.currentRoom = 23;
        } else if (room != 21 && room != 22) {
            if (room == 24) {
                // This uses the same group test as room 23. Coming from 21, 22 or 23 keeps the
                // current mapTiles, because all of them are in group 4.
                if (this.currentRoom == -1 || room / 5 != this.currentRoom / 5 || this.currentRoom == room) {
                    this.mapTiles = GameCanvas.loadImage(mapImageNames[0], null);
                }

                level = 6;
                loadMap((int) room);
                // As with room 23, this assignment follows loadMap, so a failed load does not mark
                // the room as current.
                this.currentRoom = room;
            } else {
                // Worked example: moving from room 3 to room 7 compares groups 0 and 1, so
                // mapImageNames[1] is loaded. Moving on from 7 to 9 stays in group 1 and keeps
                // that image.
                if (this.currentRoom == -1 || room / 5 != this.currentRoom / 5) {
                    this.mapTiles = GameCanvas.loadImage(this.mapImageNames[room / 5], null);
                }

                // For these rooms, room % 5 gives a level from 0 to 4. For example, room 7 gives
                // level 2 and room 8 gives level 3, the same value that rooms 21 and 22 receive
                // below.
                this.level = (byte) (room % 5);	// 确定level
                this.loadMap((int) room);
                this.currentRoom = room;
            }

        } else {
            // Rooms 21 and 22 share this branch. Switching between them passes the early return
            // because the numbers differ, but mapTiles is kept because both are in group 4.
            if (this.currentRoom == -1 || room / 5 != this.currentRoom / 5 || this.currentRoom == room) {
                this.mapTiles = GameCanvas.loadImage(this.mapImageNames[0], null);
            }

            // Both rooms get the fixed level 3 instead of room % 5, which would give 1 for room 21
            // and 2 for room 22.
            this.level = 3;
            this.loadMap((int) room);
            this.currentRoom = room;
        }
    }

}
