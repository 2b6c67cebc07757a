/*
 * Reads packed resource banks and serves single entries by id. A bank file holds a header of
 * per-entry sizes and types, optionally followed by all entry bytes in one block. Each public
 * accessor calls selectBank first, which loads the id's bank when it differs from currentBank.
 * currentBank is static and shared by every instance, while the tables are per instance. In bulk
 * mode an entry is a slice of bulkData starting at the sum of the earlier sizes; otherwise
 * readInto reads the entry from its own part file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Resource ids carry the bank number above bit 10 and the entry index in the low 10 bits
public class ResourceArchive {
    protected boolean hasExtra;
    protected boolean bulkLoaded;
    protected int[] sizes;
    protected byte[] bulkData;
    protected byte[] types;
    /**
     * One buffer reused by every buildPath call; each call clears it before building.
     */
    private static StringBuffer nameBuffer = new StringBuffer(8);
    protected static int currentBank = -1;

    /**
     * The palette is swapped in before decoding and swapped back after. The second swap undoes the
     * first, so the bank bytes and alphaData both return to their former contents.
     */
    public Image loadImage(int id, byte[] alphaData) {
        this.selectBank(id);
        id &= 1023;
        byte[] data = this.getData(id);
        int offs = this.offsetOf(id);
        ResourceManager.swapWithData(data, offs, alphaData);
        Image img = ResourceManager.createImage(data, offs, this.sizes[id]);
        ResourceManager.swapWithData(data, offs, alphaData);
        return img;
    }


    /**
     * Returns a new array of the entry's size, copied from bulkData in bulk mode or read from the
     * entry's part file otherwise.
     */
    public byte[] loadBytes(int id) {
        this.selectBank(id);
        id &= 1023;
        ResourceManager.nop();
        byte[] data = new byte[this.sizes[id]];
        if (this.bulkLoaded) {
            System.arraycopy(this.bulkData, this.offsetOf(id), data, 0, data.length);
        } else {
            this.readInto(id, data);
        }

        return data;
    }

    /**
     * Reads the entry from the part file of the current bank. Any failure, including a short file,
     * becomes a RuntimeException, and the stream is closed in every case.
     */
    protected void readInto(int id, byte[] dst) {
        DataInputStream is = this.openResource(this.buildBankPath(currentBank, id));

        try {
            is.readFully(dst, 0, dst.length);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }

        }

    }

    /**
     * The stream views the entry's bytes in place, starting at its offset and limited to its size.
     */
    public DataInputStream openStream(int id) {
        this.selectBank(id);
        id &= 1023;
        return ResourceManager.wrapStream(this.getData(id), this.offsetOf(id), this.sizes[id]);
    }

    /**
     * Expects an id already masked to its low 10 bits. In bulk mode it sums the sizes of all
     * earlier entries: with sizes 10, 20 and 5, entry 2 starts at 30. Otherwise it returns 0,
     * because getData then yields the entry's own array.
     */
    public int offsetOf(int id) {
        int offs = 0;
        if (this.bulkLoaded) {
            for (; --id >= 0; offs += this.sizes[id]) {
            }
        }

        return offs;
    }

    public byte getType(int id) {
        this.selectBank(id);
        return this.types[id & 1023];
    }

    public int getSize(int id) {
        this.selectBank(id);
        return this.sizes[id & 1023];
    }

    public byte[] getData(int id) {
        this.selectBank(id);
        return this.bulkLoaded ? this.bulkData : this.loadBytes(id);
    }

    /**
     * Ids in bank 0 never cause a load and use whatever bank is present. Load errors are ignored,
     * but currentBank is still set afterwards, so a failed bank is not tried again until something
     * else clears it.
     */
    public void selectBank(int id) {
        int bank = id >> 10;
        if (bank != 0 && bank != currentBank) {
            this.clear();
            if (bank > 0) {
                try {
                    ResourceManager.nop();
                    DataInputStream in = this.openBank(bank);
                    if (in != null) {
                        this.readHeader(in);
                        in.close();
                    }

                    ResourceManager.nop();
                    ResourceManager.nop();
                } catch (Exception ignore) {
                }

                currentBank = bank;
            }

        }
    }

    void onReset() {
    }

    /**
     * The header starts with a flags byte whose low bit picks 2-byte or 4-byte sizes, then an
     * unsigned 16-bit entry count, the sizes, one type byte per entry, and, when hasExtra is set,
     * a 4-byte length and that many data bytes. Any failure clears the tables and returns false.
     */
    public boolean readHeader(DataInputStream is) {
        this.clear();
        currentBank = 0;
        boolean ok;

        try {
            int sizeBytes = 0;
            sizeBytes |= is.read();
            sizeBytes &= 1;
            // entry sizes are stored in 2 or 4 bytes
            sizeBytes = (1 + sizeBytes) << 1;
            int pos = 0;
            // Each size is stored big-endian.
            char entryCount = is.readChar();
            byte[] data = new byte[sizeBytes * entryCount];
            is.readFully(data);
            this.sizes = new int[entryCount];

            int i;
            int k;
            for (i = 0; i < entryCount; ++i) {
                for (k = sizeBytes - 1; k >= 0; --k) {
                    // k counts down, so the first byte is shifted highest. The two bytes 0x01 and
                    // 0x2C give 256 + 44 = 300.
                    this.sizes[i] |= (255 & data[pos++]) << (k << 3);
                }
            }

            this.types = new byte[entryCount];
            is.readFully(this.types);
            if (this.hasExtra) {
                i = is.readInt();
                this.bulkData = new byte[i];
                is.readFully(this.bulkData);
            }

            ok = true;
        } catch (Exception ex) {
            this.clear();
            ok = false;
        }

        return ok;
    }

    /**
     * Drops the tables and sets currentBank to -1, so the next id from any bank above 0 loads
     * again.
     */
    public void clear() {
        this.sizes = null;
        this.types = null;
        this.bulkData = null;
        currentBank = -1;
        this.onReset();
        ResourceManager.nop();
    }

    public DataInputStream openResource(String path) {
        InputStream is = this.getClass().getResourceAsStream(path);
        return is != null ? new DataInputStream(is) : null;
    }

    /**
     * Switches to bulk mode with trailing data before the header is read, so readHeader also loads
     * bulkData.
     */
    public DataInputStream openBank(int id) {
        this.bulkLoaded = true;
        this.hasExtra = true;
        return this.openResource(this.buildBankPath(id, -1));
    }

    protected String buildBankPath(int id, int part) {
        return this.buildPath(id, part, null);
    }

    /**
     * Builds "/RP", the number, optional "part" and part number, a dot, and the extension, "rp"
     * when none is given. A part of -1 leaves out the part section.
     */
    protected String buildPath(int id, int part, String ext) {
        nameBuffer.setLength(0);
        nameBuffer.append('/');
        nameBuffer.append("RP");
        BaseScreen.appendNumber(nameBuffer, id);
        if (part != -1) {
            nameBuffer.append("part");
            BaseScreen.appendNumber(nameBuffer, part);
        }

        nameBuffer.append('.');
        if (ext == null) {
            ext = "rp";
        }

        nameBuffer.append(ext);
        return nameBuffer.toString();
    }
}
