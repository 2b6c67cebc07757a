/*
 * Each table-based Q12 and 16.16 result is checked against java.lang.Math within a small
 * tolerance, across several turns of angle. Segment crossings are built through the cross helper,
 * and a flight is stepped by hand with update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Config's hit test (SegmentTester), its 16.16 sine and cosine (FixedMath), and the bonus shot's
 * Q12 degree arithmetic (MathUtil, FixedSqrt) and flight (BallisticTrajectory).
 */
public class BoardMathTest {
    /**
     * b is passed second, so the point returned is taken along b.
     */
    static Vec2 cross(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        SegmentTester a = new SegmentTester();
        SegmentTester b = new SegmentTester();
        a.set(new Vec2(ax1, ay1), new Vec2(ax2, ay2));
        b.set(new Vec2(bx1, by1), new Vec2(bx2, by2));
        return SegmentTester.intersect(a, b);
    }

    static void assertPoint(int x, int y, Vec2 p) {
        assertEquals(x + "," + y, p.x + "," + p.y);
    }

    @Test
    public void segmentsCrossWhereTheyMeetAndParallelOrMissingOnesGiveMinusOne() {
        // For these two segments d = -200 and ta = tb = -100, which flip to 200 and 100. The point
        // is then (0 + 1000/200, 10 - 1000/200) = (5, 5).
        assertPoint(5, 5, cross(0, 0, 10, 10, 0, 10, 10, 0));
        // a shot path across a cell's left side (x 250) meets it on the side itself
        assertPoint(250, 43, cross(240, 50, 261, 35, 250, 40, 250, 66));
        // touching: an end point on the other segment, and two segments sharing an end
        assertPoint(5, 0, cross(0, 0, 10, 0, 5, 0, 5, 10));
        assertPoint(10, 0, cross(0, 0, 10, 0, 10, 0, 10, 10));
        // parallel, collinear overlapping, and crossing only beyond an end
        assertPoint(-1, -1, cross(0, 0, 10, 0, 0, 5, 10, 5));
        assertPoint(-1, -1, cross(0, 0, 10, 0, 5, 0, 15, 0));
        // For these two segments d = -80, ta = -100 and tb = -40, which flip to 80, 100 and 40.
        // Since ta > d, the crossing lies past a's end and the test gives (-1, -1).
        assertPoint(-1, -1, cross(0, 0, 4, 4, 0, 10, 10, 0));
    }

    @Test
    public void sineArctangentAndSquareRootMatchKnownValues() {
        // Angles from -360 to 720 degrees exercise the wrap into 0..360. Linear interpolation in
        // the table stays within 2 Q12 units of the true value.
        for (int degrees = -360; degrees <= 720; degrees += 15) {
            int expected = (int) Math.round(4096 * Math.sin(Math.toRadians(degrees)));
            assertEquals("sin " + degrees, expected, MathUtil.sinFixed(MathUtil.fromInt(degrees)), 2);
            expected = (int) Math.round(4096 * Math.cos(Math.toRadians(degrees)));
            assertEquals("cos " + degrees, expected, MathUtil.cosFixed(MathUtil.fromInt(degrees)), 2);
        }
        // 30 degrees falls exactly on table entry 30, so no interpolation takes place.
        assertEquals(2048, MathUtil.sinFixed(MathUtil.fromInt(30)));
        for (int degrees = -360; degrees <= 720; degrees += 15) {
            double radians = Math.toRadians(degrees);
            // FixedMath takes radians in 16.16 format, so the angle is 65536 times the radian
            // value.
            int angle = (int) Math.round(65536 * radians);
            assertEquals("16.16 sin " + degrees, 65536 * Math.sin(radians), FixedMath.sinFixed(angle), 80);
            assertEquals("16.16 cos " + degrees, 65536 * Math.cos(radians), FixedMath.cosFixed(angle), 80);
        }
        // "45.5" parses to 186368, which gives table index 45 and a half step. The result is 2896
        // + (50 * 2048 >> 12) = 2921.
        assertEquals(2921, MathUtil.sinFixed(MathUtil.parseFixed("45.5")), 2);

        // A slope of exactly 4096 is not above 1, so it reads ATAN[64] directly.
        assertEquals(184320, MathUtil.atanFixed(4096)); // atan 1 = 45 degrees
        assertEquals(0, MathUtil.atanFixed(0));
        // Slopes 3 and 57.29 go through 90 - atan(1 / s), and the negative slopes mirror the
        // positive ones. 41 Q12 units is about 0.01 degree.
        for (double slope : new double[]{-20, -1.7320508, -0.25, 0.1, 0.5773503, 3, 57.29}) {
            int expected = (int) Math.round(4096 * Math.toDegrees(Math.atan(slope)));
            assertEquals("atan " + slope, expected, MathUtil.atanFixed(Math.round(4096 * slope)), 41);
        }

        // In Q12, 4.0 gives 2.0. sqrtInt(99) expects 9, which is rounded down.
        assertEquals(8192, FixedSqrt.sqrtFixed(16384));
        assertEquals(5792, FixedSqrt.sqrtFixed(8192)); // sqrt 2 = 1.41421
        assertEquals(1000, FixedSqrt.sqrtInt(1000000));
        assertEquals(9, FixedSqrt.sqrtInt(99));
        assertEquals(0, FixedSqrt.sqrtInt(0));
    }

    @Test
    public void aPausedFlightHoldsAndAFlatThrowLandsAtOnce() {
        // 0.1 in Q12 is 410, the time step for every update.
        int step = MathUtil.parseFixed("0.1");
        BallisticTrajectory flight = new BallisticTrajectory();
        flight.aimAt(new Vec2(100, 300), new Vec2(200, 100), 40, 0);
        flight.setActive(true);
        // While the flight is paused, five updates must leave the camera where it was.
        flight.setPaused(true);
        String start = flight.camera.x + "," + flight.camera.y;
        for (int i = 0; i < 5; i++) {
            flight.update(step);
        }
        assertEquals(start, flight.camera.x + "," + flight.camera.y);
        flight.setPaused(false);
        // Once the flight is unpaused, a single update moves the camera without landing.
        flight.update(step);
        assertNotEquals(start, flight.camera.x + "," + flight.camera.y);
        assertFalse(flight.isLanded());

        // an elevation of 0, which setAngle accepts: no power reaches a range and no hop follows
        flight.aimAt(new Vec2(100, 300), new Vec2(200, 100), 0, 0);
        flight.update(step);
        assertTrue(flight.isLanded());
        // A second firing, this time with bouncing set, is also expected to land after a single
        // update.
        flight.setBouncing(true);
        flight.fire(new Vec2(100, 300), 30, 0, 45, 0);
        flight.update(step);
        assertTrue(flight.isLanded());
    }
}
