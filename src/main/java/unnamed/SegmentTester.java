package unnamed;

/**
 * A line segment between two pixel points, and the crossing test between two segments.
 */
public class SegmentTester
{

    int x1;
    int y1;
    int x2;
    int y2;

    // The end points are copied, so the caller may reuse its vectors.
    public void set(Vec2 start, Vec2 end)
    {
        x1 = start.x;
        y1 = start.y;
        x2 = end.x;
        y2 = end.y;
    }

    /**
     * Returns a new vector holding the point where the two segments cross, rounded to whole
     * pixels and taken along b, so a hit on a vertical or horizontal side lies exactly on that
     * side. End points count: segments that only touch cross there. Parallel segments (also
     * collinear ones, and a segment of zero length) and segments that miss give (-1, -1).
     */
    public static Vec2 intersect(SegmentTester a, SegmentTester b)
    {
        long ax = a.x2 - a.x1;
        long ay = a.y2 - a.y1;
        long bx = b.x2 - b.x1;
        long by = b.y2 - b.y1;
        long cx = b.x1 - a.x1;
        long cy = b.y1 - a.y1;
        long d = ax * by - ay * bx;
        if (d == 0)
        {
            return new Vec2(-1, -1);
        }
        // a crosses at t = ta / d and b at u = tb / d; both must lie in 0..1
        long ta = cx * by - cy * bx;
        long tb = cx * ay - cy * ax;
        if (d < 0)
        {
            d = -d;
            ta = -ta;
            tb = -tb;
        }
        if (ta < 0 || ta > d || tb < 0 || tb > d)
        {
            return new Vec2(-1, -1);
        }
        return new Vec2(b.x1 + roundDiv(bx * tb, d), b.y1 + roundDiv(by * tb, d));
    }

    // n / d to the nearest whole number (halves up), for d > 0
    private static int roundDiv(long n, long d)
    {
        long q = 2 * n + d;
        long r = q / (2 * d);
        if (q % (2 * d) < 0)
        {
            r--;
        }
        return (int)r;
    }
}
