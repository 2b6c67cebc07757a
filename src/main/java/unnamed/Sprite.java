package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame region of a sheet image. The frame's top-left corner is drawn at the given point,
 * turned by a MIDP transform (0, 3 ROT180, 5 ROT90, 6 ROT270); the anchor is the frame's hotspot.
 */
public class Sprite {
    public int width;
    public int height;
    private Image image;
    private int frameX;
    private int frameY;
    private int anchorX;
    private int anchorY;
    private int[] argb;
    private int alpha = 255;

    /**
     * Takes the fields ResourceManager.loadSpriteSheet reads: anchor x and y, then the frame's x, y,
     * width and height in the sheet image.
     */
    public void setFrameData(short[] fields) {
        anchorX = fields[0];
        anchorY = fields[1];
        frameX = fields[2];
        frameY = fields[3];
        width = fields[4];
        height = fields[5];
    }

    // Every sprite of a sheet shares the sheet image, loaded by resource id
    public static void setupSheet(Sprite[] sprites, char imageId, byte[] palette) {
        Image img = ResourceManager.loadImage(imageId, palette);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].image = img;
        }
    }

    public void draw(Graphics g, int x, int y, int transform) {
        if (width > 0 && height > 0) {
            g.drawRegion(image, frameX, frameY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getFrameWidth(int transform) {
        return (transform == 5 || transform == 6) ? height : width;
    }

    public int getFrameHeight(int transform) {
        return (transform == 5 || transform == 6) ? width : height;
    }

    public int getAnchorX(int transform) {
        switch (transform) {
            case 3:
                return width - anchorX;
            case 5:
                return height - anchorY;
            case 6:
                return anchorY;
            default:
                return anchorX;
        }
    }

    public int getAnchorY(int transform) {
        switch (transform) {
            case 3:
                return height - anchorY;
            case 5:
                return anchorX;
            case 6:
                return width - anchorX;
            default:
                return anchorY;
        }
    }

    /**
     * A copy of this frame with its own image at the given alpha.
     */
    public Sprite derive(int alpha) {
        Sprite copy = new Sprite();
        copy.image = image;
        copy.frameX = frameX;
        copy.frameY = frameY;
        copy.anchorX = anchorX;
        copy.anchorY = anchorY;
        copy.width = width;
        copy.height = height;
        prepareAlpha(new Sprite[]{copy});
        copy.setAlpha(alpha);
        return copy;
    }

    // Keeps each frame's pixels so setAlpha can rebuild its image
    public static void prepareAlpha(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.argb == null && s.width > 0 && s.height > 0) {
                s.argb = new int[s.width * s.height];
                s.image.getRGB(s.argb, 0, s.width, s.frameX, s.frameY, s.width, s.height);
            }
        }
    }

    public void setAlpha(int alpha) {
        if (argb == null || alpha == this.alpha) {
            return;
        }
        this.alpha = alpha;
        int[] pixels = new int[argb.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (argb[i] & 0xffffff) | (((argb[i] >>> 24) * alpha / 255) << 24);
        }
        image = Image.createRGBImage(pixels, width, height, true);
        frameX = 0;
        frameY = 0;
    }
}
