package unnamed;

/**
 * A ground point with a height: x and y on the ground plane, z above it.
 */
public class Vec3
{

    public int x;
    public int y;
    public int z;

    public void add(Vec3 v)
    {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void copyFrom(Vec3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public void reset()
    {
        x = 0;
        y = 0;
        z = 0;
    }
}
