/*
 * Loads a packed sprite description from a stream and draws its frames from one shared image. The
 * constructor reads these in order: a value-width byte, a header value, source regions, frames
 * made of parts with two four-byte blocks each, and sequences of value pairs with flag-gated
 * extras. readValue decodes most values at the width read first. drawFrame turns each part of a
 * frame into a drawRegion call with a MIDP Sprite transform, and the getters read the parsed
 * tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Replaced by the stream's first byte; readValue checks it on every call, so it sets the size
     * of nearly every later field.
     */
    private byte valueSize = 2;
    private Image image;
    /**
     * Step count per sequence, parallel to sequences; getFrame uses it as the upper bound for
     * index.
     */
    short[] frameCounts;
    private short[] flags;
    /**
     * Five values per region: source x, y, width and height, then a fifth value that drawFrame
     * does not read.
     */
    private short[] regions;
    /**
     * One array per frame, holding four shorts per part: region index, flag byte, x offset and y
     * offset.
     */
    private short[][] commands;
    /**
     * Two values per step; getFrame returns the low byte of the first one.
     */
    short[][] sequences;
    /**
     * Four signed bytes per frame, from the first block of each frame record, returned by
     * getHitBox.
     */
    private byte[] offsetsX;
    /**
     * Four signed bytes per frame, from the second block of each frame record, returned by
     * getAttackBox.
     */
    private byte[] offsetsY;
    /**
     * Four slots per sequence; a slot is filled only when its flag bit (1, 2, 4 or 8) is set, and
     * otherwise stays 0.
     */
    private short[] extras;

    public SpriteSheet(Image image, DataInputStream stream) {
        try {
            this.image = image;
            // This byte must be read before any readValue call, since it decides how many bytes
            // each later value takes.
            this.valueSize = stream.readByte();
            // header value that is read but not used
            readValue(stream);
            short regionCount = readValue(stream);
            this.regions = new short[regionCount * 5];

            int i;
            for (i = 0; i < regionCount; ++i) {
                this.regions[i * 5] = readValue(stream);
                this.regions[i * 5 + 1] = readValue(stream);
                this.regions[i * 5 + 2] = readValue(stream);
                this.regions[i * 5 + 3] = readValue(stream);
                this.regions[i * 5 + 4] = readValue(stream);
            }

            short frameCount = readValue(stream);
            this.commands = new short[frameCount][];
            this.offsetsX = new byte[frameCount << 2];
            this.offsetsY = new byte[frameCount << 2];

            short size;
            int k;
            for (k = 0; k < frameCount; ++k) {
                // k << 2 is k*4, so frame 3 fills bytes 12 to 15.
                stream.readFully(this.offsetsX, k << 2, 4);
                stream.readFully(this.offsetsY, k << 2, 4);
                size = readValue(stream);
                this.commands[k] = new short[size << 2];

                // each part: region index, flags, x offset, y offset
                for (int n = 0; n < size; ++n) {
                    this.commands[k][n << 2] = readValue(stream);
                    // The flag byte is kept signed here; drawFrame masks it with 255.
                    this.commands[k][(n << 2) + 1] = (short) stream.readByte();
                    // With a value width of 4, or any other width, no offset bytes are read and
                    // both offsets stay 0.
                    if (this.valueSize == 1) {
                        this.commands[k][(n << 2) + 2] = (short) stream.readByte();
                        this.commands[k][(n << 2) + 3] = (short) stream.readByte();
                    } else if (this.valueSize == 2) {
                        this.commands[k][(n << 2) + 2] = stream.readShort();
                        this.commands[k][(n << 2) + 3] = stream.readShort();
                    }
                }
            }

            // k is reused as the sequence count.
            k = readValue(stream);
            this.frameCounts = new short[k];
            this.sequences = new short[k][];
            this.flags = new short[k];
            this.extras = new short[k << 2];

            for (int n = 0; n < k; ++n) {
                size = readValue(stream);
                this.frameCounts[n] = size;
                this.sequences[n] = new short[size << 1];

                for (int m = 0; m < size; ++m) {
                    this.sequences[n][m << 1] = readValue(stream);
                    this.sequences[n][(m << 1) + 1] = readValue(stream);
                }

                this.flags[n] = (short) stream.readByte();

                // each flag bit marks an optional extra value that follows
                if ((this.flags[n] & 1) != 0) {
                    // Extras are always read as two-byte shorts, whatever valueSize says.
                    this.extras[n << 2] = stream.readShort();
                }

                if ((this.flags[n] & 2) != 0) {
                    this.extras[(n << 2) + 1] = stream.readShort();
                }

                if ((this.flags[n] & 4) != 0) {
                    this.extras[(n << 2) + 2] = stream.readShort();
                }

                if ((this.flags[n] & 8) != 0) {
                    this.extras[(n << 2) + 3] = stream.readShort();
                }
            }

            // The stream is closed only after the whole layout has been parsed.
            stream.close();
        } catch (Throwable thrown) {
            // Rethrows IOException and others as-is, so the constructor needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Width 1 reads an unsigned byte, so 0xFF gives 255. Width 2 reads a signed short. Width 4
     * keeps only the low 16 bits of an int. Any other width reads nothing and returns 0.
     */
    private short readValue(DataInputStream stream) {
        try {
            if (this.valueSize == 1) {
                return (short) (stream.readByte() & 255);
            } else if (this.valueSize == 2) {
                return stream.readShort();
            } else {
                return this.valueSize == 4 ? (short) stream.readInt() : 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int getFrame(int sequence, int index) {
        // Returns -1 when either index is out of range; otherwise it returns the step's first
        // value masked to 0..255.
        return sequence >= 0 && sequence < this.frameCounts.length ? (index >= 0 && index < this.frameCounts[sequence] ? this.sequences[sequence][index << 1] & 255 : -1) : -1;
    }

    public final short[] getHitBox(int frame) {
        short[] result = new short[4];

        for (int i = 0; i < 4; ++i) {
            // Bytes are sign-extended, so 0xFE becomes -2.
            result[i] = (short) this.offsetsX[(frame << 2) + i];
        }

        return result;
    }

    public final short[] getAttackBox(int frame) {
        short[] result = new short[4];

        for (int i = 0; i < 4; ++i) {
            result[i] = (short) this.offsetsY[(frame << 2) + i];
        }

        return result;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, boolean flipX, boolean flipY) {
        short[] parts = this.commands[frame];
        int offset = 0;

        for (int i = 0; i < parts.length; i += 4) {
            // Regions are stored flat, so region 2 starts at element 10.
            int region = parts[i] * 5;
            int partFlags = parts[i + 1] & 255;
            short srcX = this.regions[region];
            short srcY = this.regions[region + 1];
            short width = this.regions[region + 2];
            short height = this.regions[region + 3];
            // XOR lets a part mirrored in the data and a mirrored draw cancel each other out.
            boolean mirror = flipX ^ (partFlags & 1) != 0;
            int flip = (flipY ? 1 : 0) ^ ((partFlags & 2) != 0 ? 1 : 0);
            boolean rotated = (partFlags & 4) != 0;
            // When flipping, part offsets are mirrored about the anchor: x=100 with offset 10
            // gives 90.
            int drawX = flipX ? x - parts[i + 2] : x + parts[i + 2];
            int drawY = flipY ? y - parts[i + 3] : y + parts[i + 3];
            // A 90-degree rotation swaps the on-screen width and height.
            short spanX = rotated ? height : width;
            short spanY = rotated ? width : height;
            // This moves the left edge so the drawn part covers the mirrored span. Example:
            // unrotated, flipX set, width 16 gives 90 - 16 = 74.
            drawX -= mirror != rotated ? spanX : (short) 0;
            drawY -= flip != 0 ? spanY : (short) 0;
            int transform;
            // map mirror/flip/rotation bits to a Sprite transform constant
            if (rotated) {
                // Rotated gives 5 (ROT90), 4 (MIRROR_ROT270), 7 (MIRROR_ROT90) or 6 (ROT270).
                // Unrotated gives 0 (NONE), 2 (MIRROR), 1 (MIRROR_ROT180) or 3 (ROT180).
                transform = 4 + (mirror ? 0 : 1) + (flip != 0 ? 2 : 0);
            } else {
                transform = (mirror ? 2 : 0) + (flip != 0 ? 1 : 0);
            }

            // Anchor 20 is TOP|LEFT, so drawX and drawY are the top-left corner of the transformed
            // region.
            g.drawRegion(this.image, srcX, srcY, width, height, transform, drawX, drawY, 20);
        }
    }

    /**
     * Returns 2 (MIRROR) when flipX is set and 0 otherwise.
     */
    static int getTransform(boolean flipX, boolean flipY) {
        if (!flipX) {
            return 0;
        }
        if (flipX) {
            return 2;
        }
        return 3;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged.
        throw (T) thrown;
    }
}
