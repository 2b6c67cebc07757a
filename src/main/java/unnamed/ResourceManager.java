/*
 * A static front for one shared ResourceArchive, plus sprite-sheet parsing and PNG palette
 * swapping. loadSpriteSheet reads a sheet entry's header, works out the width of each of ten
 * per-sprite fields, and then decodes the fields, stored column by column, into the sprites. The
 * flags, fieldTypes and fieldValues arrays are static and reused by each call, so each call
 * overwrites the values of the one before. swapWithData relies on findChunkSize leaving the PLTE
 * data position in the static chunkOffset.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceManager {
    static boolean[] flags;
    static byte[] fieldTypes;
    private static final ResourceArchive reader;
    static short[] fieldValues;
    private static int chunkOffset;

    private ResourceManager() {
    }

    /**
     * Returns null on any failure, including a missing resource.
     */
    public static byte[] readBytes(String resourceFile) {
        byte[] fileContents = null;
        try {
            InputStream in = openResource(resourceFile);
            fileContents = readAll(in);
            in.close();
        } catch (Exception ignore) {
        }
        return fileContents;
    }

    /**
     * Reads byte by byte until end of stream. available() only sizes the buffer, with 1024 bytes
     * when it reports nothing. An IOException returns null and drops what was read.
     */
    public static byte[] readAll(InputStream in) {
        try {
            int size = in.available();
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (size > 0) ? size : 0x400);
            int b = 0;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (Exception ignore) {
        }
        return null;
    }

    public static Sprite[] loadSprites(int id) {
        return loadSpriteSheet(id, null);
    }

    /**
     * The entry starts with a 16-bit format, a skipped byte, and a 16-bit length that also counts
     * the two 16-bit words after it, so a length of 104 leaves 100 bytes of field data. Any
     * exception returns null.
     */
    public static Sprite[] loadSpriteSheet(int id, byte[] alphaData) {
        try {
            DataInputStream in = openStream(id);
            char format = in.readChar();
            in.readByte();
            byte[] frameData = new byte[in.readShort() - 4];
            char fieldMask = in.readChar();
            char header = in.readChar();
            in.readFully(frameData);
            if (flags == null) {
                nop();
                flags = new boolean[20];
                fieldTypes = new byte[10];
                fieldValues = new short[10];
            }
            // The top four header bits go to flags[16] to flags[19], bit 15 first. A header of
            // 0xA005 gives true, false, true, false and five sprites.
            for (
                    int m = 32768, i = 0; i < 4; i++) {
                flags[16 + i] = (header & m) != 0;
                m >>= 1;
            }
            // the low 12 bits of the header hold the number of sprites
            int spriteCount = header & 4095;
            int fieldIdx = 0;
            for (
                    int i = 0; i < 16; i++) {
                // flags[i] is true when bit i of the mask is clear.
                flags[i] = ((fieldMask >> i) & 1) == 0;
            }
            // field width per entry: 0 = absent, 1 = one byte, 2 = two bytes
            int wideIdx = 5;
            // Group 0 holds two fields and groups 1 and 2 hold four each, ten in all, and flags[0]
            // to flags[2] say whether a group is present. Each present field takes the next flag
            // from flags[5] on to choose two bytes over one, so if only group 0 is present, with
            // flags[5] true and flags[6] false, fields 0 and 1 get widths 2 and 1.
            for (
                    int group = 0; group < 3; group++) {
                for (
                        int j = 0, n = (group == 0) ? 2 : 4; j < n; j++) {
                    fieldTypes[fieldIdx++] = flags[group] ? (flags[wideIdx++] ? ((byte) 2) : ((byte) 1))
                            : ((byte) 0);
                }
            }
            nop();
            Sprite[] sprites = new Sprite[spriteCount];
            for (
                    int x = 0; x < spriteCount; x++) {
                sprites[x] = new Sprite();
            }
            // The sheet is set up before any sprite receives its frame data.
            Sprite.setupSheet(sprites, format, alphaData);
            for (
                    int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
                int offs = 0;
                // fields are stored column-wise: all sprites' values of one field follow each other
                for (
                        int field = 0; field < fieldValues.length; field++) {
                    int v = 0;
                    int type = fieldTypes[field] - 1;
                    if (type >= 0) {
                        // pos is the field column's start plus this sprite's slot, and offs then
                        // skips the rest of the column. With five one-byte values and the column
                        // at 0, sprite 2 reads pos 2 and sets offs to 2 + 3 = 5, the next column's
                        // start.
                        int pos = offs + (spriteIdx << type);
                        if (type == 0) {
                            v = frameData[pos];
                            // One-byte values stay signed for fields 0, 1, 6 and 7 and are read
                            // unsigned for the others. Two-byte values are big-endian and are cast
                            // to short when stored, and absent fields give 0.
                            if (field > 1 && field != 6 && field != 7) {
                                v &= 255;
                            }
                        } else {
                            v = ((frameData[pos] & 255) << 8)
                                    | (frameData[pos + 1] & 255);
                        }
                        offs = pos + ((spriteCount - spriteIdx) << type);
                    }
                    fieldValues[field] = (short) v;
                }
                sprites[spriteIdx].setFrameData(fieldValues);
            }
            return sprites;
        } catch (Exception ignore) {
        }
        return null;
    }

    public static Image createImage(byte[] data, int offs, int len) {
        nop();
        Image img = Image.createImage(data, offs, len);
        nop();
        return img;
    }


    public static Image loadImage(int id, byte[] alphaData) {
        return reader.loadImage(id, alphaData);
    }

    // Swaps the bytes of arr with the palette data of the PNG in data
    public static void swapWithData(byte[] data, int offset, byte[] arr) {
        if (arr != null) {
            DataInputStream wis = wrapStream(data,
                    offset, data.length - offset);
            try {
                int size = findChunkSize(wis);
                if (size == -1) {
                    return;
                }
                int i = 0;
                // chunkOffset is measured from the PNG start to the chunk data. With a 13-byte
                // IHDR first it is 8 + 8 + 17 + 8 = 41.
                offset += chunkOffset;
                while (i < arr.length) {
                    byte b = data[offset];
                    data[offset++] = arr[i];
                    arr[i++] = b;
                }
            } catch (Exception ignore) {
            }
        }
    }

    // Returns the length of the PLTE chunk, or -1 if IEND comes first
    private static int findChunkSize(DataInputStream wis)
            throws IOException {
        int size = -1;
        // Skips the 8-byte PNG signature. Each chunk is a length, a tag, the data and a 4-byte CRC,
        // which is why length + 4 is skipped.
        wis.skipBytes(8);
        // chunkOffset keeps pace with the stream: each chunk header adds 8, and each skipped chunk
        // adds its length plus 4 for the CRC.
        chunkOffset = 8;
        while (true) {
            int length = wis.readInt();
            int chunkTag = wis.readInt();
            chunkOffset += 8;
            if (1347179589 == chunkTag) {
                size = length;
                break;
            } else if (1229278788 == chunkTag) {
                break;
            }
            wis.skipBytes(length + 4);
            chunkOffset += length + 4;
        }
        return size;
    }


    public static byte[] loadBytes(int id) {
        return reader.loadBytes(id);
    }

    public static DataInputStream openStream(int id) {
        return reader.openStream(id);
    }

    public static byte getType(int id) {
        return reader.getType(id);
    }

    public static int getSize(int id) {
        return reader.getSize(id);
    }

    public static DataInputStream openResource(String resourceFile) {
        return reader.openResource(resourceFile);
    }

    /**
     * Clears the shared archive, so the next access loads its bank again.
     */
    public static void resetArchive() {
        reader.clear();
    }

    public static LevelData lookupEntry(int key) {
        return LevelData.forId(key);
    }

    /**
     * The stream reads length bytes of data starting at offset, reading from the given array
     * itself rather than from a copy.
     */
    public static DataInputStream wrapStream(byte[] data,
                                             int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset,
                length));
    }

    public static void nop() {
    }

    static {
        // The single archive used by every static accessor in this class.
        reader = new ResourceArchive();
    }
}
