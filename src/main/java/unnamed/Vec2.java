/*
 * A mutable pixel pair; set, copyFrom and reset overwrite it in place, so one instance can be
 * reused.
 */
package unnamed;

/**
 * A point or displacement in whole pixels.
 */
public class Vec2
{

    public int x;
    public int y;

    public Vec2()
    {
    }

    public Vec2(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void copyFrom(Vec2 v)
    {
        x = v.x;
        y = v.y;
    }

    public void reset()
    {
        x = 0;
        y = 0;
    }
}
