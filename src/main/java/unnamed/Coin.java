package unnamed;

/**
 * The coin an 'a' cell drops. Config moves every coin along the shared angle (straight down)
 * at its own speed, which grows by gravity each tick, and draws it with its top-left at
 * (x, y).
 */
public class Coin
{

    // direction of every coin in FixedMath degrees: 180 is straight down
    public static int angle = FixedMath.toFixed(180);
    // speed gained per tick, FixedMath 16.16: 1.5, the pull Config adds to a shot
    public static int gravity = FixedMath.toFixed(3) / 2;

    public int x;
    public int y;
    // pixels per tick, FixedMath 16.16; a coin starts at rest
    public int speed;
    public int velX;
    public int velY;

    public Coin(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
