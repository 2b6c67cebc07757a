package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animation: sequences of frames, each frame a set of sprites at fixed screen positions.
 * <p>
 * Resource format (1024, 2048, 5120, 7168), big-endian as DataOutputStream writes it:
 * byte sequence count; per sequence: byte frame count; per frame: short duration in ms, byte
 * part count; per part: byte sprite index, short x, short y (top-left of that sprite on the
 * screen; the animation's origin is the screen's top-left corner).
 * <p>
 * A sequence is chosen by its key (its index); LoadingView plays one.
 */
public class LevelData {
    /** [sequence][frame] duration in ms. */
    short[][] durations;
    /** [sequence][frame] parts: sprite index, x, y, sprite index, x, y, ... */
    short[][][] parts;
    private Sprite[] sprites;

    private LevelData() {
    }

    /**
     * Reads the whole animation now, so the archive may be reset right after.
     */
    public static LevelData forId(int id) {
        DataInputStream in = ResourceManager.openStream(id);
        LevelData data = new LevelData();
        try {
            int sequences = in.readUnsignedByte();
            data.durations = new short[sequences][];
            data.parts = new short[sequences][][];
            for (int s = 0; s < sequences; s++) {
                int frames = in.readUnsignedByte();
                data.durations[s] = new short[frames];
                data.parts[s] = new short[frames][];
                for (int f = 0; f < frames; f++) {
                    data.durations[s][f] = in.readShort();
                    int count = in.readUnsignedByte();
                    short[] p = new short[count * 3];
                    for (int i = 0; i < p.length; i += 3) {
                        p[i] = (short) in.readUnsignedByte();
                        p[i + 1] = in.readShort();
                        p[i + 2] = in.readShort();
                    }
                    data.parts[s][f] = p;
                }
            }
            in.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
        return data;
    }

    public void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    /**
     * Fills bounds with x, y, width and height of the box around every part of that frame of
     * sequence key. A frame with no parts gives an empty box at 0, 0.
     */
    public void getBounds(int key, int frame, int[] bounds) {
        short[] p = this.parts[key][frame];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < p.length; i += 3) {
            Sprite sprite = this.sprites[p[i]];
            int x = p[i + 1];
            int y = p[i + 2];
            int r = x + sprite.getFrameWidth(0);
            int b = y + sprite.getFrameHeight(0);
            if (i == 0 || x < left) {
                left = x;
            }
            if (i == 0 || y < top) {
                top = y;
            }
            if (i == 0 || r > right) {
                right = r;
            }
            if (i == 0 || b > bottom) {
                bottom = b;
            }
        }
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right - left;
        bounds[3] = bottom - top;
    }

    /** Number of frames of sequence key. */
    int frameCount(int key) {
        return this.durations[key].length;
    }

    /** Sum of the frame durations of sequence key, in ms. */
    int length(int key) {
        int total = 0;
        for (int f = 0; f < this.durations[key].length; f++) {
            total += this.durations[key][f];
        }
        return total;
    }

    /**
     * Draws every part of the frame, each sprite with its top-left corner at the part's position.
     */
    void draw(Graphics g, int key, int frame) {
        short[] p = this.parts[key][frame];
        for (int i = 0; i < p.length; i += 3) {
            Sprite sprite = this.sprites[p[i]];
            sprite.draw(g, p[i + 1] - sprite.getAnchorX(0), p[i + 2] - sprite.getAnchorY(0), 0);
        }
    }
}
