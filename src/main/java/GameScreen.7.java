/*
 * Keeps a battle's units as parallel arrays indexed by unit number; loadUnits fills them from a
 * packed group list and dismiss releases them. loadUnits loads the shared blood, item and thunder
 * sprite sheets once. It gives each group its own sprite sheet slot, then writes every unit's
 * starting state into each array at the same index. The last group whose type is 4 or below is
 * recorded as the leader. Every unit array must be read with one shared index, and all of them are
 * null between dismiss and the next loadUnits.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

    public final class GameScreen extends GameCanvas {

    private SpriteSheet[] cachedSprites;
    private int[][] frameTables;
    private SpriteSheet bloodSprite;
    private SpriteSheet itemSprite;
    private SpriteSheet thunderSprite;
    /**
     * One entry per group, indexed by group number. The extra last entry always holds itemSprite.
     */
    private SpriteSheet[] unitSprites;
    /**
     * From here through unitHit, each array is sized to the total unit count. Unit n's state is
     * spread across all of them at position n.
     */
    private byte[] unitTypes;
    private byte[] unitLevels;
    private byte[] unitRanks;
    private byte[] unitGroups;
    private byte[] unitActions;
    private byte[] unitFrames;
    private byte[] unitDirections;
    private byte[] unitSpeeds;
    private byte[] unitTargets;
    private byte[] unitSteps;
    private byte[] unitTimers;
    private byte[] unitBloodFrames;
    private byte[] unitThunderFrames;
    private short[] unitHp;
    private short[] unitX;
    private short[] unitY;
    private boolean[] unitDead;
    private boolean[] unitHostile;
    private byte[] unitCounters;
    private byte[] unitDelays;
    private byte[] unitOffsetsX;
    private byte[] unitOffsetsY;
    private byte[] unitBloodTypes;
    private boolean[] unitHit;
    /**
     * Set by loadUnits to the type and group number of the last group with type 4 or below.
     * dismiss does not clear these, so they keep their old values.
     */
    private byte leaderType;
    private byte leaderGroup;

    /**
     * Nulls every per-unit array plus cachedSprites and frameTables, then asks for a collection.
     * The shared blood, item and thunder sheets stay loaded, so the next loadUnits reuses them.
     * Any unit array read after this and before loadUnits throws NullPointerException.
     */
    private final void dismiss() {
        this.unitSprites = null;
        this.unitTypes = null;
        this.unitLevels = null;
        this.unitRanks = null;
        this.unitGroups = null;
        this.unitActions = null;
        this.unitFrames = null;
        this.unitDirections = null;
        this.unitSpeeds = null;
        this.unitTargets = null;
        this.unitSteps = null;
        this.unitTimers = null;
        this.unitBloodFrames = null;
        this.unitThunderFrames = null;
        this.unitHp = null;
        this.unitX = null;
        this.unitY = null;
        this.unitDead = null;
        this.unitHostile = null;
        this.unitCounters = null;
        this.cachedSprites = null;
        this.frameTables = null;
        this.unitDelays = null;
        this.unitOffsetsX = null;
        this.unitOffsetsY = null;
        this.unitBloodTypes = null;
        this.unitHit = null;
        System.gc();
    }

    // Each group record is three bytes: unit type, level and unit count.
    private final void loadUnits(byte[] groups) {
        // The three shared sheets are always loaded together. A non-null bloodSprite therefore
        // means itemSprite and thunderSprite are loaded too.
        if (this.bloodSprite == null) {
            this.bloodSprite = new SpriteSheet(loadImage("blood.png", (String) null),
                    new DataInputStream(new ByteArrayInputStream(readResource("blood.dat"))));
            this.itemSprite = new SpriteSheet(loadImage("item.png", (String) null),
                    new DataInputStream(new ByteArrayInputStream(readResource("item.dat"))));
            this.thunderSprite = new SpriteSheet(loadImage("thunder.png", (String) null),
                    new DataInputStream(new ByteArrayInputStream(readResource("thunder.dat"))));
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

        this.unitTypes = new byte[total];
        this.unitLevels = new byte[total];
        this.unitRanks = new byte[total];
        this.unitGroups = new byte[total];
        this.unitActions = new byte[total];
        this.unitFrames = new byte[total];
        this.unitDirections = new byte[total];
        this.unitSpeeds = new byte[total];
        this.unitTargets = new byte[total];
        this.unitSteps = new byte[total];
        this.unitTimers = new byte[total];
        this.unitBloodFrames = new byte[total];
        this.unitThunderFrames = new byte[total];
        this.unitHp = new short[total];
        this.unitX = new short[total];
        this.unitY = new short[total];
        this.unitDead = new boolean[total];
        this.unitHostile = new boolean[total];
        this.unitCounters = new byte[total];
        this.unitDelays = new byte[total];
        this.unitOffsetsX = new byte[total];
        this.unitOffsetsY = new byte[total];
        this.unitBloodTypes = new byte[total];
        this.unitHit = new boolean[total];
        int unit = 0;

        for (int offset = 0; offset < groups.length; offset += 3) {
            byte type = groups[offset];
            byte level = groups[offset + 1];
            // Later groups overwrite earlier ones, so the final qualifying group wins.
            if (type <= 4) {
                this.leaderType = type;
                this.leaderGroup = (byte) (offset / 3);
            }

            // Types 0 and 1 share the packed knight image at index level - 1 but read different
            // frame data. Thief and goblin add a palette file above level 1; a level 3 goblin, for
            // example, loads goblin3.plt. Type 9 reuses the item sheet, and any other type leaves
            // its slot null.
            switch (type) {
                case 0:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadPackedImage("knight.dat", 0, level - 1),
                            new DataInputStream(new ByteArrayInputStream(readResource("knight2.dat"))));
                    break;
                case 1:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadPackedImage("knight.dat", 0, level - 1),
                            new DataInputStream(new ByteArrayInputStream(readResource("knight1.dat"))));
                    break;
                case 2:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("thief.png", level == 1 ? null
                            : "thief" + level + ".plt"), new DataInputStream(new ByteArrayInputStream(readResource("thief.dat"))));
                    break;
                case 3:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("goblin.png", level == 1 ? null
                            : "goblin" + level + ".plt"), new DataInputStream(new ByteArrayInputStream(readResource("goblin.dat"))));
                    break;
                case 4:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("boss.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readResource("boss.dat"))));
                    break;
                case 5:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("npc.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readResource("beauty.dat"))));
                    break;
                case 6:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("bate.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readResource("bate.dat"))));
                    break;
                case 7:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("weirui.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readResource("weirui.dat"))));
                    break;
                case 8:
                    this.unitSprites[offset / 3] = new SpriteSheet(loadImage("npc.png", (String) null),
                            new DataInputStream(new ByteArrayInputStream(readResource("villager.dat"))));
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
                this.unitTypes[unit] = type;
                this.unitLevels[unit] = level;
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
                if (this.unitTypes[unit] == 4) {
                    this.unitBloodTypes[unit] = 1;
                } else {
                    this.unitBloodTypes[unit] = 0;
                }

                this.unitDirections[unit] = 0;
                this.unitSpeeds[unit] = 4;
                this.unitTargets[unit] = -1;
                this.unitSteps[unit] = 1;
                this.unitTimers[unit] = 0;
                // frameIds values are narrowed to byte when stored.
                this.unitBloodFrames[unit] = (byte) this.bloodSprite.frameIds[this.unitBloodTypes[unit]];
                this.unitThunderFrames[unit] = (byte) this.thunderSprite.frameIds[0];
                // Types above 4 get a fixed 10 hp. Types 4 and below read row type of unitStats at
                // column (level - 1) * 5 + 3, where each level occupies five columns. For example,
                // level 2 reads column 8, and level 1 reads column 3.
                if (type > 4) {
                    this.unitHp[unit] = 10;
                } else {
                    this.unitHp[unit] = unitStats[type][(level - 1) * 5 + 3];
                }

                this.unitDead[unit] = false;
                // Only types 0 and 1 start non-hostile.
                if (this.unitTypes[unit] != 1 && this.unitTypes[unit] != 0) {
                    this.unitHostile[unit] = true;
                } else {
                    this.unitHostile[unit] = false;
                }

                this.unitCounters[unit] = 0;
                // The group number offset / 3 links the unit back to its sprite sheet in
                // unitSprites.
                this.unitGroups[unit] = (byte) (offset / 3);
                this.unitActions[unit] = 0;
                this.unitFrames[unit] = 0;
                this.unitDelays[unit] = 0;
                this.unitHit[unit] = false;

                ++unit;
            }
        }

    }
    

}
