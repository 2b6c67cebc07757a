package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One cell of the 12 x 9 board: 20 x 26 pixels at column, row. Its type char decides what a hit
 * does (Config.handleHit); the blocker flag, independent of the type, makes it absorb every
 * projectile. A hit cell is no longer alive and is not drawn.
 */
public class MapObject
{

    /**
     * Pixel of cell (0, 0): the board spans 250..489 x 40..273 on the 640 x 360 screen.
     */
    public static final int originX = 250;
    public static final int originY = 40;
    /**
     * Where the shooter stands, relative to the board: LevelScreen places it at origin +
     * (20 - 3 + offsetX, 26 - 7 + offsetY), that is (150, 300), left of and below the board.
     */
    public static final int offsetX = -117;
    public static final int offsetY = 241;

    /**
     * Frames of the cell art (LevelScreen.dartImages, resource 5121), by type in this order;
     * frame 11 is a blocker and frame 12 the mark drawn over a marked cell.
     */
    private static final String TYPES = "lkj1235689a";

    private static final Random RANDOM = new Random();

    public int x;
    public int y;
    public int column;
    public int row;
    /**
     * Pixels to the point of Config's last nearest-first scan.
     */
    public int distance;
    private char type;
    private boolean blocker;
    private boolean alive = true;
    private boolean marked;
    private boolean contact;
    private int contactSide;

    public MapObject(int column, int row, char type, boolean blocker)
    {
        this.column = column;
        this.row = row;
        this.type = type;
        this.blocker = blocker;
        x = originX + column * 20;
        y = originY + row * 26;
    }

    /**
     * A number from 0 to n - 1.
     */
    public static int random(int n)
    {
        return RANDOM.nextInt(n);
    }

    public char getType()
    {
        return type;
    }

    public boolean isBlocker()
    {
        return blocker;
    }

    public boolean isAlive()
    {
        return alive;
    }

    // pops the cell
    public void hit()
    {
        alive = false;
    }

    public void setMarked(boolean marked)
    {
        this.marked = marked;
    }

    /**
     * While the shot bounces off the cell, side (1 left, 2 right, 3 top, 4 bottom) is the side
     * it hit; draw pushes the cell 2 pixels in from there.
     */
    public void setContact(boolean contact, int side)
    {
        this.contact = contact;
        contactSide = side;
    }

    public void draw(Graphics g)
    {
        if (!alive)
        {
            return;
        }
        int drawX = x;
        int drawY = y;
        if (contact)
        {
            if (contactSide == 1)
            {
                drawX += 2;
            } else if (contactSide == 2)
            {
                drawX -= 2;
            } else if (contactSide == 3)
            {
                drawY += 2;
            } else if (contactSide == 4)
            {
                drawY -= 2;
            }
        }
        LevelScreen.dartImages[blocker ? 11 : TYPES.indexOf(type)].draw(g, drawX, drawY, 0);
        if (marked)
        {
            LevelScreen.dartImages[12].draw(g, x, y, 0);
        }
    }
}
