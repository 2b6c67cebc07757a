package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Canvas with the current text table, the current font, the draw helpers and a one-record store
 * per id. Stored values are read and written through the static cursors below.
 */
public abstract class FontRenderer extends Canvas {
    private String[] texts = new String[0];
    private Sprite[] fontSource;
    private BitmapFont font = new BitmapFont(null);
    // The device font that selectFont chose, or null while the glyph font is in use
    private Font deviceFont;
    public static byte[] readBuffer;
    public static int readIndex;
    public static byte[] writeBuffer;
    public static int writeIndex;

    // A text table is one resource: a count, then that many strings
    public void loadTexts(int id) {
        try {
            DataInputStream in = ResourceManager.openStream(id);
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readUTF();
            }
            in.close();
            texts = table;
        } catch (Exception e) {
            System.out.println("texts " + id + ": " + e);
        }
    }

    public String getText(int index) {
        return texts[index];
    }

    public void setFont(Sprite[] glyphs) {
        fontSource = glyphs;
        font = new BitmapFont(glyphs);
        deviceFont = null;
    }

    public Sprite[] getFontSource() {
        return fontSource;
    }

    // 0 small, 1 medium, 2 large device font, drawn in the caller's colour until the next setFont
    public void selectFont(int size) {
        deviceFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (deviceFont != null) {
            g.setFont(deviceFont);
            g.drawString(s, x, y, anchor);
        } else {
            font.drawSubstring(g, s, 0, s.length(), x, y, anchor);
        }
    }

    public int stringWidth(String s) {
        return deviceFont != null ? deviceFont.stringWidth(s) : font.substringWidth(s, 0, s.length());
    }

    public int getFontHeight() {
        return deviceFont != null ? deviceFont.getHeight() : font.getHeight();
    }

    // Lines are split at '\n'
    public int stringHeight(String s) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i != -1; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines * getFontHeight();
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    // One line per row, blending from top to bottom
    public void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        for (int i = 0; i < h; i++) {
            int r = blend(top >> 16, bottom >> 16, i, h);
            int gr = blend(top >> 8, bottom >> 8, i, h);
            int b = blend(top, bottom, i, h);
            g.setColor((r << 16) | (gr << 8) | b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int blend(int from, int to, int step, int steps) {
        from &= 255;
        to &= 255;
        return from + (to - from) * step / steps;
    }

    public static void drawCursor(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void appendNumber(StringBuffer buffer, int n) {
        buffer.append(n);
    }

    /**
     * The bytes of store id's record, or null when nothing was saved.
     */
    public byte[] readStore(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("store" + id, true);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void saveStore(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("store" + id, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("store " + id + ": " + e);
        }
    }

    public static int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (readBuffer[readIndex++] & 255);
        }
        return v;
    }

    // A length, then one char in two bytes each
    public static String readString() {
        char[] chars = new char[readInt()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (((readBuffer[readIndex] & 255) << 8) | (readBuffer[readIndex + 1] & 255));
            readIndex += 2;
        }
        return new String(chars);
    }

    public static void writeInt(int v) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeBuffer[writeIndex++] = (byte) (v >> shift);
        }
    }

    public static void writeString(String s) {
        writeInt(s.length());
        for (int i = 0; i < s.length(); i++) {
            writeBuffer[writeIndex++] = (byte) (s.charAt(i) >> 8);
            writeBuffer[writeIndex++] = (byte) s.charAt(i);
        }
    }
}
