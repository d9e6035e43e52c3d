/*
 * Saves, restores, resets and sets up the hero's game state, keeping it as a single record in the
 * "eternallife" record store. initGame loads the sprite sheets and fills the hero arrays with
 * level-one values. saveGame writes those arrays, the position and the two Vectors through a
 * DataOutputStream, and loadGame reads them back in exactly the same field order, so the two
 * methods must always change together. Byte 0 of the record holds the sound flag and is updated
 * apart from the rest. clearGame drops the hero arrays, so initGame must run again before a full
 * save, or a load of a stored record, can succeed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas {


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
                dataOutputStream.writeByte(difficulty);

                // player position
                dataOutputStream.writeShort(playerX);
                dataOutputStream.writeShort(playerY);

                // anyTimes
                dataOutputStream.writeByte(anyTimes.size());

                // Each entry goes through toString and is stored as a modified UTF-8 string, so
                // loadGame gets Strings back whatever the element type was.
                for (Enumeration e = anyTimes.elements(); e.hasMoreElements(); ) {
                    dataOutputStream.writeUTF(e.nextElement().toString());
                }

                // hero stats
                for (int i = 0; i < heroStats.length; i++) {
                    // All heroStats shorts are written with no count, so loadGame depends on its
                    // own heroStats having the same length; counters below work the same way.
                    dataOutputStream.writeShort(heroStats[i]);
                }

                // counters
                for (int i = 0; i < counters.length; i++) {
                    dataOutputStream.writeByte(counters[i]);
                }

                // The length is written as one byte, so a value above 127 reads back negative and
                // makes loadGame's array allocation throw.
                dataOutputStream.writeByte(itemList.length);

                for (int i = 0; i < itemList.length; i++) {
                    dataOutputStream.writeByte(itemList[i]);
                }

                // state 3 leaves out the last entry
                if (eventType == 3) {
                    dataOutputStream.writeByte(any.size() - 1);
                } else {
                    dataOutputStream.writeByte(any.size());
                }

                // enemy array
                for (Enumeration e = any.elements(); e.hasMoreElements(); ) {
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
        if (anyTimes.isEmpty()) {
            // Adds one placeholder for each pair of menuTexts entries, so there is a list to show
            // when no save exists; a loaded list replaces it.
            for (int i = 0; i < menuTexts.length / 2; i++) {
                anyTimes.addElement("???");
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
                difficulty = dataInputStream.readByte();

                // player position
                playerX = dataInputStream.readShort();
                playerY = dataInputStream.readShort();

                // saved
                dirty = false;

                // anyTimes
                int count = dataInputStream.readByte();
                anyTimes.removeAllElements();

                for (int i = 0; i < count; i++) {
                    anyTimes.addElement(dataInputStream.readUTF());
                }

                // hero stats
                for (int i = 0; i < heroStats.length; i++) {
                    heroStats[i] = dataInputStream.readShort();
                }

                // Keeps heroFlags[1] equal to heroStats[1], the same link that initGame sets up.
                heroFlags[1] = (byte) heroStats[1];

                // counters
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = dataInputStream.readByte();
                }

                // A negative stored length makes this throw, which ends the load with false.
                itemList = new byte[dataInputStream.readByte()];

                for (int i = 0; i < itemList.length; i++) {
                    itemList[i] = dataInputStream.readByte();
                }

                // arena enemies
                count = dataInputStream.readByte();
                any.removeAllElements();

                for (int i = 0; i < count; i++) {
                    any.addElement(new Byte(dataInputStream.readByte()));
                }

                // complete hp & mp
                heroStats[2] = heroStats[3];
                heroStats[4] = heroStats[5];

                // Example: a save made with eventType 14 reads back chapter 14 and sets
                // heroState[4] to -4 instead of the 4 that initGame gives it.
                if (chapter == 4 || chapter == 14 || chapter == 15 || chapter == 16) {
                    heroState[4] = -4;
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
    private final void clearGame() {
        menuIndex = 0;
        menuPage = 0;
        battleOver = false;
        animData = null;
        heroState = null;
        heroParts = null;
        itemList = null;
        counters = null;
        heroStats = null;
    }


    /**
     * Loads four sprite sheets from paired png and dat resources, then fills every hero array with
     * fresh level-one values. initialized is set only at the very end, so an exception from
     * loading a resource leaves it unchanged.
     */
    private final void initGame() {


        System.gc();

        // create font
        fontSheet = new SpriteSheet(GameCanvas.loadImage("font.png", null),
                new DataInputStream(new ByteArrayInputStream(GameCanvas.loadBytes("font.dat"))));

        // create hero sprite
        animData = new SpriteSheet(GameCanvas.loadImage("hero.png", null),
                new DataInputStream(new ByteArrayInputStream(GameCanvas.loadBytes("hero.dat"))));

        // create shield sprite
        frameData = new SpriteSheet(GameCanvas.loadImage("shield.png", null),
                new DataInputStream(new ByteArrayInputStream(GameCanvas.loadBytes("shield.dat"))));

        // create level up sprite
        bossEntity = new SpriteSheet(GameCanvas.loadImage("levelUp.png", null),
                new DataInputStream(new ByteArrayInputStream(GameCanvas.loadBytes("levelUp.dat"))));

        // init shield
        byteAwards = new byte[4];

        for (int i = 0; i < byteAwards.length; i++) {
            // All four entries start from the shield sheet's first frame id.
            byteAwards[i] = (byte) frameData.frameIds[0];
        }

        heroSpeed = (byte) bossEntity.frameIds[0];

        heroState = new byte[9];

        heroParts = new byte[9];

        // init hero stats
        heroStats = new short[17];

        // itemList[0] is also copied into heroParts[7] below, so changing the first item changes
        // that part too.
        itemList = new byte[]{-22, -23, -27};

        counters = new byte[]{0, 0};

        heroFlags = new byte[10];

        // init arena
        any = new Vector();
        any.addElement(new Byte((byte) 0));

        heroState[0] = 0;
        heroState[1] = 0;
        heroState[2] = 0;
        heroState[3] = 0;
        heroState[4] = 4;
        heroState[5] = -15;
        heroState[6] = 0;
        heroState[7] = -29;
        heroState[8] = 0;

        // stats of level 1
        heroStats[0] = 0;
        heroStats[1] = 1;
        // Row heroStats[1] - 1, which is row 0 for level 1, gives both the current and the maximum
        // values at indices 2/3 and 4/5 from columns 3 and 4, which matches loadGame's refill.
        heroStats[2] = levelStats[heroStats[1] - 1][3];
        heroStats[3] = levelStats[heroStats[1] - 1][3];
        heroStats[4] = levelStats[heroStats[1] - 1][4];
        heroStats[5] = levelStats[heroStats[1] - 1][4];
        heroStats[6] = levelStats[heroStats[1] - 1][5];
        heroStats[7] = levelStats[heroStats[1] - 1][6];
        heroStats[8] = 1;
        heroStats[9] = 1;

        heroStats[10] = 0;
        heroStats[11] = 0;
        heroStats[12] = 0;
        heroStats[14] = 0;
        heroStats[15] = 0;
        heroStats[16] = 0;
        heroStats[13] = 0;

        heroParts[0] = -1;
        heroParts[1] = -6;
        heroParts[2] = -15;
        heroParts[3] = -13;
        heroParts[4] = -11;
        heroParts[5] = -17;
        heroParts[6] = -19;
        heroParts[7] = itemList[0];
        // Copies heroState[7], so the two start equal at -29.
        heroParts[8] = heroState[7];

        heroFlags[0] = -1;
        heroFlags[1] = (byte) heroStats[1];
        heroFlags[2] = 0;
        heroFlags[3] = 0;
        heroFlags[4] = 0;
        heroFlags[5] = 0;
        heroFlags[6] = 0;
        heroFlags[7] = 0;
        heroFlags[8] = 0;
        heroFlags[9] = 0;

        // init hero sprite
        int frame = animData.getFrame(heroState[0], heroState[1]);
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
                return heroStats[3] + statBonuses[heroStats[14]][1];
            } else {
                return heroStats[5] + statBonuses[heroStats[14]][2];
            }
        } else if (stat == 3 || stat == 4) {
            if (stat == 3) {
                return (boostedAttack ? heroStats[6] << 1 : heroStats[6]) + statBonuses[heroStats[14]][3];
            } else {
                return (attacking ? heroStats[7] << 1 : heroStats[7]) + statBonuses[heroStats[14]][4];
            }
        }

        return -999;
    }


    /**
     * Holds Byte elements that are written after the arena count in the record; initGame starts it
     * with a single zero.
     */
    private Vector any;
    /**
     * Created at construction, so loadGame can pad it even before initGame runs.
     */
    private Vector anyTimes = new Vector();

    private int dimTimerB = 0;
    private int dimTimerA = 0;

    private byte[] byteAwards;

    private byte menuIndex;
    private byte menuPage;

    private SpriteSheet fontSheet;
    private SpriteSheet animData;
    private SpriteSheet frameData;
    private SpriteSheet bossEntity;
    private byte heroSpeed;

    private byte[] heroState;
    private byte[] heroParts;
    private byte[] itemList;
    private byte[] counters;
    private short[] heroStats;
    private byte[] heroFlags;
    private short[] hitBox;
    private short[] attackBox;
    private boolean boostedAttack;
    private boolean attacking;

    private short playerX;
    private short playerY;

    /**
     * Reused by saveGame(-2); while it is still -1, such a save stores -1 as the state byte.
     */
    private byte lastSfx = -1;
    private boolean initialized;


    /**
     * Rows are indexed by heroStats[14], and getStatTotal reads only columns 1 to 4.
     */
    private short[][] statBonuses = {
            {0, 0, 0, 0, 0, 0, 0}, // 0
            {0, 0, 0, 0, 3, 0, 0}, // 1
            {0, 0, 0, 3, 0, 0, 0}, // 2
            {0, 0, 0, 0, 5, 0, 0}, // 3
    };


    private boolean battleOver;
    /**
     * Stays true until a load of a stored record or a full save completes.
     */
    private boolean dirty;


    // difficulty
    private byte difficulty = -1;
    /**
     * Stays -1 until loadGame runs, which sets it to 0 or to the saved state byte.
     */
    private byte chapter = -1;

}
