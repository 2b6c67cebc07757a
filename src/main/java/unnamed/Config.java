/*
 * Runs one aiming-and-shot cycle on a grid board. The aim angle swings or is stepped by keys,
 * power pulses between 1 and maxPowerLevel, and a release launches a moving cue point whose path
 * bends every tick under an added fixed vector. Each flight tick builds a segment from the cue
 * point along its velocity, gathers nearby cells from the level's IntHashTable, intersects the
 * segment with cell sides in aimAtBall, and lets handleHit apply each cell type's effect. Hits can
 * spawn sparks and coins, queue chain reactions, and bounce, stop or pass the cue. Static
 * counters, lists and win/loss flags are shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance holds the aim, power and flight state of one shooter. The static fields are
 * shared, so a call to init on any instance empties the coin, spark and hit queues for all of
 * them.
 */
public class Config
{
    /**
     * Quadrant bounds in the same FixedMath units as angle. xOffset, yOffset, cosX, sinY,
     * bounceAngle and collectRing all split the circle at these four values.
     */
    static int quarterTurn = FixedMath.toFixed( 90);
    static int halfTurn = FixedMath.toFixed(180);
    static int threeQuarterTurn = FixedMath.toFixed(270);
    static int fullTurn = FixedMath.toFixed(360);
    
    /**
     * Divisor for the guide's half-width. updateGuide uses guideWidth / widthDivisor, so 6 / 2 gives an
     * offset of 3 to each side, and the arrow base uses 7 / 2.
     */
    static int widthDivisor = FixedMath.toFixed( 2);
    
    /**
     * Flight speed. releaseShot sets it to toFixed(power), updateAngle recomputes it each tick as
     * the length of the velocity, and bounceAngle scales it by 6/7.
     */
    int speed = FixedMath.toFixed(35);
    /**
     * Aim direction in FixedMath degrees. decreaseAngle treats the raw value 4 as the lowest
     * setting, and paintCue rounds the angle to 5-degree image frames.
     */
    int angle = FixedMath.toFixed(40);
    
    /**
     * Direction of the automatic swing in tick: true while climbing toward 90..100, false while
     * falling back toward 4 or toward 350 and above.
     */
    boolean angleIncreasing;
    /**
     * Per-tick displacement. updateVelocity or the Aimer builds it, and during flight tick adds
     * its ceiled value to anchorX/anchorY.
     */
    int velX = FixedMath.toFixed(0);
    int velY = FixedMath.toFixed(0);
    /**
     * Direction of the constant vector that updateVelocity adds to the velocity every tick. Its
     * length is gravity.
     */
    static int gravityAngle = FixedMath.toFixed(180);
    /**
     * True while aiming. releaseShot clears it to start a flight, and resetShot sets it again when
     * the flight ends.
     */
    public boolean ready = true;
    /**
     * Starting value of powerThreshold on each tick. A top-side hit at or below the threshold
     * stops the cue instead of bouncing it.
     */
    private int basePower = FixedMath.toFixed(4);
    
    /**
     * tick resets this to basePower at the start of every tick, and isBlocked raises it by one raw
     * unit, so the raise lasts only for the rest of that tick.
     */
    private int powerThreshold;
    /**
     * Pulses between minPower and maxPowerLevel in pulsePower and becomes the launch speed in
     * releaseShot.
     */
    int power = 1;
    int minPower = 1;
    boolean powerGrowing = true;
    
    /**
     * Pixel position of the moving point. While aiming it sits at the end of the board vector; in
     * flight it is half a board vector ahead of the anchor.
     */
    int cueX = 100;
    int cueY = 300;
    int boardX = 0;
    int boardY = 0;
    /**
     * Flight reference point. tick advances it by the ceiled velocity, and updateBoardPos places
     * the board and cue around it.
     */
    int anchorX = 100;
    int anchorY = 300;
    /**
     * Corners of the two triangles that form the aim guide. updateGuide fills them and paint draws
     * them.
     */
    int guideX1, guideY1, guideX2, guideY2, guideX3, guideY3, guideX4, guideY4;
    /**
     * arrowX/arrowY is the arrow tip, set by updateBoardPos and pulsePower. The two tip corners
     * are the arrow base, set by updateGuide.
     */
    int arrowX, arrowY, arrowTipX1, arrowTipY1, arrowTipX2, arrowTipY2;
    
    /**
     * Board vector in pixels: the aim direction scaled to radius + aimExtension while ready, or to
     * radius in flight, then ceiled.
     */
    private int boardWidth;
    private int boardHeight;
    
    /**
     * startShot sets this and releaseShot clears it. While it is set, tick calls pulsePower every
     * tick.
     */
    public boolean guideVisible;
    /**
     * Board vector length in flight. It is also the margin past the screen edges that checkReset
     * and paint allow before ending the flight or hiding the guide.
     */
    private int radius = 20;
    
    /**
     * Upper bound of the power pulse. A countdown shot also fires at this power.
     */
    int maxPowerLevel = 40;
    /**
     * Equals 15 / 10 in FixedMath units. It is the length of the gravity vector that
     * updateVelocity adds every flight tick.
     */
    int gravity = FixedMath.fixedDiv(FixedMath.toFixed(15), FixedMath.toFixed(10));
    
    /**
     * Half-width numerator for the guide. guideWidth + 1 gives the arrow's wider base.
     */
    int guideWidth = 6;
    
    private GameScreen screen;
    
    /**
     * Reusable segments and endpoints, one set per path: cue, spark, coin and side test. aimAtBall
     * writes hitStart, hitEnd and hitLine while reading the caller's segment, so the two must not
     * share objects.
     */
    SegmentTester cueLine = new SegmentTester();
    Vec2 cueStart = new Vec2();
    Vec2 cueEnd = new Vec2();
    SegmentTester shotLine = new SegmentTester();
    SegmentTester ballLine = new SegmentTester();
    Vec2 ballStart = new Vec2();
    Vec2 ballEnd = new Vec2();
    Vec2 coinStart = new Vec2();
    Vec2 coinEnd = new Vec2();
    SegmentTester hitLine = new SegmentTester();
    Vec2 hitStart = new Vec2();
    Vec2 hitEnd = new Vec2();
    /**
     * Result of the last aimAtBall call; (-1, -1) means no side was crossed. aimAtBall replaces
     * this reference with what SegmentTester.intersect returns, so callers read it straight after
     * the call.
     */
    Vec2 hitPoint = new Vec2();
    /**
     * Candidate cell in the flight scan. It is cleared before each candidate pass.
     */
    MapObject hitBall;
    /**
     * handleHit sets this only for target types that let the cue continue. When a hit leaves it
     * false, the flight scan in tick returns at once.
     */
    boolean hitFlag = false;
    
    /**
     * Shared counters. checkEnd compares shotsTaken with level.getHeight() as the shot limit and
     * hits with level.getWidth().
     */
    static int shotsTaken;
    static int hits;
    static boolean lost;
    static boolean won;
    /**
     * Projectile lists shared by all instances. checkEnd waits until these and hitBalls are empty.
     */
    static Vector shotSparks = new Vector();
    static Vector coins = new Vector();
    /**
     * Cells queued by a '5' hit. On the next active tick updateHitBalls runs each one through
     * handleHit with passive set, which can chain further.
     */
    static Vector hitBalls = new Vector();
    
    /**
     * Set when a flight hit should bounce. On the next tick bounceAngle reflects the angle before
     * the velocity is rebuilt.
     */
    boolean pendingBounce;
    
    /**
     * markHover sets this when the cue starts inside a cell, and aimAtBall then tests every side
     * whatever the direction. It is cleared at the end of each flight tick, so it lasts one tick.
     */
    boolean nearBall;
    
    /**
     * Side last tested by aimAtBall: 1 left, 2 right, 3 top, 4 bottom.
     */
    int hitSide;
    
    /**
     * Shared. releaseShot clears it and init sets it, and checkEnd runs only while it is false,
     * that is, after a shot.
     */
    static boolean canShoot;
    /**
     * Set when the cue stops on a 'k' or 'j', or on a blocker or 'l' in bonus mode. While it is
     * set and ready is true, tick calls pickBall for six ticks.
     */
    boolean ballsMoving;
    /**
     * Counts the ticks of the pickBall window; it returns to 0 when the window closes.
     */
    int frameCount;
    
    /**
     * 19-entry offset tables for paintCue, indexed by the 5-degree step within a quadrant (0..18).
     * Which table feeds x and which feeds y changes from quadrant to quadrant.
     */
    private static final byte cueOffsetA[] = {4,5,8,10,12,14,15,17,18,19,21,22,23,24,24,25,25,25,25};
    private static final byte cueOffsetB[] = {0,0,0,1,1,1,1,1,1,1,1,1,1,1,0,1,2,2,4};
    private static final byte tipOffsetB[] = {2,2,1,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private static final byte tipOffsetC[] = {15,15,15,15,14,13,12,11,10,9,8,6,6,5,4,3,2,2,1};
    /**
     * Seven draw offsets for the bonus animation frames, indexed by bonusCounter % 7 in
     * paintBonus.
     */
    private static final byte bonusOffsetX[] = {19,3,4,16,14,13,16};
    private static final byte bonusOffsetY[] = {12,19,11,3,12,17,11};

    /**
     * Offsets for the two side paths tested in bonus flights. Index 0 shifts the start point and
     * tipIndex picks the end-point shift.
     */
    private static final byte sidePathX[] = {-18,0,15,15,0,-12,-16};
    private static final byte sidePathY[] = {-10,-19,-10,8,15,-8,-4};
    private static final byte sidePathX2[] = {16,16,-1,-15,-14,1,11};
    private static final byte sidePathY2[] = {-9,10,17,8,-10,-17,-11};
   
    
    /**
     * Position and frame row of the held image. paintCue updates them only while ready and
     * canShoot, so in flight they stay at their launch values; startAimer also aims the Aimer at
     * tipX/tipY.
     */
    private static int tipX;
    private static int tipY;
    private static int tipFrame;
    private static int lastFrame;
    /**
     * Extra board length while aiming: radius + aimExtension gives 27 instead of 20.
     */
    private static int aimExtension = 7;
    
    /**
     * Angle that init restores. releaseShot stores the launch angle here, so the next turn starts
     * where the last shot left.
     */
    private int startAngle = 4;
    private boolean active;
    /**
     * Counts paint calls while flashing. paint clears flashing once the counter reaches flashMax.
     */
    public static int flashCounter = 0;
    public static int flashMax = 9;
    public static boolean flashing = false;
    /**
     * Shared throttle for increaseAngle and decreaseAngle: neither makes a step within 60 ms of
     * the previous call.
     */
    private static long lastTime = 0;
    /**
     * The cell hit by the cue that a scheduled bounce refers to. tick reads its type and clears
     * its contact after the bounce.
     */
    private MapObject bounceBall;
    private double[] cosTable = {0, 0.087, 0.173, 0.258, 0.342, 0.422, 0.500, 0.573, 0.642, 0.707, 0.766, 0.819, 0.866, 0.906, 0.939, 0.965, 0.984, 0.996, 0.999};
    private String[] titles =  {    "Parallel", "D in the D"};
    /**
     * init and resetShot reset this to 0. tick and updateBoardPos refresh the guide and arrow only
     * while it is even or the guide is hidden.
     */
    public static int moveCounter = 0;
    /**
     * startShot sets this when bonusReady is true. Bonus flights scan a sorted 5×5 block, test
     * three paths, and hand control to the Aimer in phase 2.
     */
    private boolean bonusMode = false;
    /**
     * 1 while the bonus shot follows the normal velocity, 2 once the Aimer drives it.
     */
    private int phase = 1;
    /**
     * Counts bonus flight ticks and stopping hits. It sets the phase-2 timing and the bonus
     * animation frame.
     */
    private int bonusCounter = 0;
    /**
     * Created lazily in phase 2. startShot clears it, so every bonus shot gets a new one.
     */
    private BallisticTrajectory aimer;
    private int bonusIndex;
    private int tipIndex;
    /**
     * Set by an '8' hit. The next startShot turns it into bonusMode, and releaseShot consumes it.
     */
    public static boolean bonusReady;
    
    static boolean paused = false;
    /**
     * Step counter for a guided sequence. releaseShot advances it while the menu dialog shows,
     * tick snaps the aim at steps 2 and 3, and most keys do nothing while it is non-zero.
     */
    public static int countdown = 0;
    public static boolean menuOpen = false;
    public static boolean keyFlag = false;
    /**
     * Read by LevelScreen and GameScreen; nothing sets them.
     */
    public static boolean dialogOpen = false;
    public static boolean hideExtras = false;
    boolean fastForward = false;
    int normalSpeed;
    private boolean sparkFlag = false;
    private boolean verticalLaunch = false;
    private int savedVelX;
    /**
     * Cell table fetched from the level before lookups. cellAt reads whichever table was fetched
     * last.
     */
    IntHashTable grid;
    
    /**
     * Pointer state: at 1 a pointer event starts aiming, at 2 power pulses and the next event
     * releases, and 3 waits. onPointer resets it to 0 when play is blocked.
     */
    public int stateStep = 0;
    private static long lastKeyTime = 0;

    /**
     * Stores the board origin, then resets aim state and the shared lists. The board vector itself
     * comes later from updateBoardPos.
     */
    public Config(GameScreen screen, int x, int y)
    {
        this.screen = screen;
        boardX = x;
        boardY = y;
        init();
    }
    
    /**
     * Resets aim and flight state and empties the three static lists, so reinitialising one
     * instance also drops sparks, coins and queued hits started by another. angle resumes from
     * startAngle.
     */
    void init()
    {
        stateStep = 0;
        ballsMoving = false;
        sparkFlag = false;
        angleIncreasing = true;
        guideVisible = false;
        ready = true;
        moveCounter = 0;
        power = 1;
        angle = startAngle;
        canShoot = true;
        nearBall = false;
        coins.removeAllElements();
        shotSparks.removeAllElements();
        hitBalls.removeAllElements();
        countdown = 0;
    }
    
    /**
     * Turns a ratio in [0, 1] into an angle through asinFixed and scales it by a fixed factor.
     * updateAngle subtracts the result from a quadrant bound.
     */
    private int asinDegrees(int a)
    {
        int mappedAngle = FixedMath.asinFixed(a);
        mappedAngle = FixedMath.fixedMul(mappedAngle,3754936);

        return mappedAngle;
    }
    
    /**
     * Sine of x after multiplying by the fixed factor 1143. Every component function in this class
     * goes through this pair.
     */
    private int sineLookup(int x)
    {
        return FixedMath.sinFixed(FixedMath.fixedMul(1143, x));
    }
    
    private int cosLookup(int x)
    {
        return FixedMath.cosFixed(FixedMath.fixedMul(1143, x));
    }
    
    // x component of a vector of the given length pointing at angle a
    private int xOffset(int a, int length)
    {
        // Angles below 4 fail every test here and return the fallback 4.
        if (a >= 4 && a <= quarterTurn)
        {
            return FixedMath.fixedMul(cosLookup(quarterTurn - a), length);
        }
        if (a > quarterTurn && a <= halfTurn)
        {
            return FixedMath.fixedMul(sineLookup(halfTurn - a), length);
        }
        if (a > halfTurn && a <= threeQuarterTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), cosLookup(threeQuarterTurn - a)), length);
        }
        // Only angles above threeQuarterTurn reach this test, because the previous branch takes
        // the rest of (halfTurn, threeQuarterTurn].
        if (a > halfTurn && a <= fullTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), sineLookup(fullTurn - a)), length);
        }
        // Fallback for an angle outside [4, fullTurn].
        return 4;
    }
    
    // y component of a vector of the given length pointing at angle a
    private int yOffset(int a, int length)
    {
        // Same quadrant split as xOffset. Here the first and fourth quadrants negate the term,
        // while xOffset negates the third and fourth. That gives four sign pairs, which
        // updateAngle maps back to NE, SE, SW and NW when the lookups are nonnegative.
        if (a >= 4 && a <= quarterTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), sineLookup(quarterTurn - a)), length);
        }
        if (a > quarterTurn && a <= halfTurn)
        {
            return FixedMath.fixedMul(cosLookup(halfTurn - a),length);
        }
        if (a > halfTurn && a <= threeQuarterTurn)
        {
            return FixedMath.fixedMul(sineLookup(threeQuarterTurn - a),length);
        }
        if (a > halfTurn && a <= fullTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), cosLookup(fullTurn - a)), length);

        }
        return 4;
    }
    
    /**
     * Velocity is the aim direction times speed plus a gravity-length vector at gravityAngle.
     * updateAngle turns the summed velocity back into angle and speed each tick, so the added
     * vector accumulates and bends the path.
     */
    private void updateVelocity()
    {
            velX = xOffset(angle, speed) + xOffset(gravityAngle, gravity);
            
            // For a launch from angle 0 or 4, releaseShot sets verticalLaunch. The horizontal part is
            // then held at 4 on every tick, and the computed value is kept in savedVelX.
            if (verticalLaunch)
            {
                savedVelX = velX;
                velX = 4;
            }
            velY = yOffset(angle, speed) + yOffset(gravityAngle, gravity);
    }
    
    /**
     * Returns the 25 cells of the 5×5 block around the cell containing (x, y), column by column,
     * with null for empty cells. With sorted set, each cell gets its distance to (x, y) and the
     * array is sorted nearest first. Example: a point 45 px right of and 60 px below the origin is
     * cell (2, 2) and scans columns 0..4, rows 0..4.
     */
    private MapObject[] collectNearby(int x, int y, boolean sorted)
    {
        MapObject[] balls = new MapObject[25];
        // Refreshes grid so that cellAt reads the level's current table.
        grid = screen.gameplayScreen.level.getEntries();        
        int gridX = (x - MapObject.originX) / 20;
        int gridY = (y - MapObject.originY) / 26;
        int k = 0;
        
        for (int m = gridX - 2; m <= gridX + 2; m++)
        {
            for (int n = gridY - 2; n <= gridY + 2; n++)
            {
                balls[k] = cellAt(m, n);
                k++;
            }
        }
        if (sorted)
        {
            for (int i=0; i < balls.length; i++)
            {
                if (balls[i] != null)
                {
                    // The distance is the root of the summed squares in FixedMath, ceiled, so it
                    // is a whole pixel count.
                    int ax = FixedMath.toFixed(balls[i].x) - FixedMath.toFixed(x);
                    int ay = FixedMath.toFixed(balls[i].y) - FixedMath.toFixed(y);    
                    balls[i].distance =  FixedMath.fixedCeil(FixedMath.fixedSqrt(FixedMath.fixedMul(ax,ax) + FixedMath.fixedMul(ay,ay)));
                }
            }
        }
        if (sorted)
        {
            sortByDistance(balls);
        }
        return balls;
    }
    
    // cells ahead of the point in the quadrant of the given angle
    private MapObject[] collectRing(int x, int y, boolean sorted, int radius, int angle)
    {
        // radius must be 1..4: the array holds radius² cells, and any other value leaves it null.
        // The four steps add 4, 5, 7 and 8 cells, so radius 4 fills 24 of its 25 slots and the
        // last stays null.
        MapObject[] balls = null;
        grid = screen.gameplayScreen.level.getEntries();
        if (radius == 1)
        {
            balls = new MapObject[4];
        }
        else if (radius == 2)
        {
            balls = new MapObject[9];
        } else if (radius == 3)
        {
            balls = new MapObject[16];
        } else if (radius == 4)
        {
            balls = new MapObject[25];
        }
        screen.gameplayScreen.level.getEntries();        
        int gridX = (x - MapObject.originX) / 20;
        int gridY = (y - MapObject.originY) / 26;       
        int n = 0;

        // Quadrant 1 scans rightward and upward from the cell: columns gridX.., rows gridY and
        // above. Each larger radius adds a band along the far row and the far column.
        if (angle >= 4 && angle <= quarterTurn)
        {
            n++;
            balls[n-1] = cellAt(gridX,gridY);
            n++;
            balls[n-1] = cellAt(gridX,gridY-1);
            n++;
            balls[n-1] = cellAt(gridX+1,gridY);
            n++;
            balls[n-1] = cellAt(gridX+1,gridY-1);
            if (radius > 1)
            {
                n++;
                balls[n-1] = cellAt(gridX,gridY-2);
                n++;
                balls[n-1] = cellAt(gridX+1,gridY-2);
                n++;
                balls[n-1] = cellAt(gridX+2,gridY);
                n++;
                balls[n-1] = cellAt(gridX+2,gridY-1);
                n++;
                balls[n-1] = cellAt(gridX+2,gridY-2);
            }
            if (radius >= 3)
            {
                balls[n++] = cellAt(gridX, gridY - 3);
                balls[n++] = cellAt(gridX + 1, gridY - 3);
                balls[n++] = cellAt(gridX + 2, gridY - 3);

                
                for (int k = 0; k < 4; k++)
                {
                    balls[n++] = cellAt(gridX + 3, gridY - k);
                }
            }
            if (radius >= 4)
            {
                balls[n++] = cellAt(gridX, gridY - 4);
                balls[n++] = cellAt(gridX + 1, gridY - 4);
                balls[n++] = cellAt(gridX + 2, gridY - 4);

                
                for (int k = 0; k < 5; k++)
                {
                    balls[n++] = cellAt(gridX + 4, gridY - k);
                }
            }

        }
        else if (angle > quarterTurn && angle <= halfTurn)
        {
            n++;
            balls[n-1] = cellAt(gridX,gridY);
            n++;
            balls[n-1] = cellAt(gridX,gridY+1);
            n++;
            balls[n-1] = cellAt(gridX+1,gridY);
            n++;
            balls[n-1] = cellAt(gridX+1,gridY+1);
            if (radius > 1)
            {
                n++;
                balls[n-1] = cellAt(gridX+1,gridY+2);
                n++;
                balls[n-1] = cellAt(gridX,gridY+2);
                n++;
                balls[n-1] = cellAt(gridX+2,gridY);
                n++;
                balls[n-1] = cellAt(gridX+2,gridY+1);
                n++;
                balls[n-1] = cellAt(gridX+2,gridY+2);
            }
            if (radius >= 3)
            {
                balls[n++] = cellAt(gridX, gridY + 3);
                balls[n++] = cellAt(gridX + 1, gridY + 3);
                balls[n++] = cellAt(gridX + 2, gridY + 3);
                for (int k = 0; k < 4; k++)
                {
                    balls[n++] = cellAt(gridX + 3, gridY + k);
                }
            }
            if (radius >= 4)
            {
                balls[n++] = cellAt(gridX, gridY + 4);
                balls[n++] = cellAt(gridX + 1, gridY + 4);
                balls[n++] = cellAt(gridX + 2, gridY + 4);
                
                for (int k = 0; k < 5; k++)
                {
                    balls[n++] = cellAt(gridX + 4, gridY + k);
                }
            }
        }
        else if (angle > halfTurn && angle <= threeQuarterTurn)
        {
            n++;
            balls[n-1] = cellAt(gridX,gridY);
            n++;
            balls[n-1] = cellAt(gridX,gridY+1);
            n++;
            balls[n-1] = cellAt(gridX-1,gridY);
            n++;
            balls[n-1] = cellAt(gridX-1,gridY+1);
            if (radius > 1)
            {
                n++;
                balls[n-1] = cellAt(gridX,gridY+2);
                n++;
                balls[n-1] = cellAt(gridX-1,gridY+2);
                n++;
                balls[n-1] = cellAt(gridX-2,gridY);
                n++;
                balls[n-1] = cellAt(gridX-2,gridY+1);
                n++;
                balls[n-1] = cellAt(gridX-2,gridY+2);
            }    
            if (radius >= 3)
            {
                balls[n++] = cellAt(gridX, gridY + 3);
                balls[n++] = cellAt(gridX - 1, gridY + 3);
                balls[n++] = cellAt(gridX - 2, gridY + 3);

                
                for (int k = 0; k < 4; k++)
                {
                    balls[n++] = cellAt(gridX - 3, gridY + k);
                }
            }
            if (radius >= 4)
            {
                balls[n++] = cellAt(gridX, gridY + 4);
                balls[n++] = cellAt(gridX - 1, gridY + 4);
                balls[n++] = cellAt(gridX - 2, gridY + 4);
                
                for (int k = 0; k < 5; k++)
                {
                    balls[n++] = cellAt(gridX - 4, gridY + k);
                }
            }
        }
        else if (angle > threeQuarterTurn && angle <= fullTurn)
        {
            n++;
            balls[n-1] = cellAt(gridX,gridY);
            n++;
            balls[n-1] = cellAt(gridX,gridY-1);
            n++;
            balls[n-1] = cellAt(gridX-1,gridY);
            n++;
            balls[n-1] = cellAt(gridX-1,gridY-1);
            if (radius > 1)
            {
                n++;
                balls[n-1] = cellAt(gridX,gridY-2);
                n++;
                balls[n-1] = cellAt(gridX-1,gridY-2);
                n++;
                balls[n-1] = cellAt(gridX-2,gridY);
                n++;
                balls[n-1] = cellAt(gridX-2,gridY-1);
                n++;
                balls[n-1] = cellAt(gridX-2,gridY-2);
            }
            if (radius >= 3)
            {
                balls[n++] = cellAt(gridX, gridY - 3);
                balls[n++] = cellAt(gridX - 1, gridY - 3);
                balls[n++] = cellAt(gridX - 2, gridY - 3);

                
                for (int k = 0; k < 4; k++)
                {
                    balls[n++] = cellAt(gridX - 3, gridY - k);
                }
            }
            if (radius >= 4)
            {
                balls[n++] = cellAt(gridX, gridY - 4);
                balls[n++] = cellAt(gridX - 1, gridY - 4);
                balls[n++] = cellAt(gridX - 2, gridY - 4);
                
                for (int k = 0; k < 5; k++)
                {
                    balls[n++] = cellAt(gridX - 4, gridY - k);

                }

            }
        }
        if (sorted)
        {
            for (int i=0; i < balls.length; i++)
            {
                if (balls[i] != null)
                {
                    int ax = FixedMath.toFixed(balls[n].x) - FixedMath.toFixed(x);
                    int ay = FixedMath.toFixed(balls[n].y) - FixedMath.toFixed(y);    
                    balls[n].distance =  FixedMath.fixedCeil(FixedMath.fixedSqrt(FixedMath.fixedMul(ax,ax) + FixedMath.fixedMul(ay,ay)));
                }
            }
        }
        if (sorted)
        {
            sortByDistance(balls);
        }
        return balls;
    }
    
    /**
     * Looks up the cell under key (col << 8) + row, which puts the row in the low 8 bits. Returns
     * null when no entry is stored there.
     */
    MapObject cellAt(int col, int row)
    {
        return (MapObject)grid.get((col << 8) + row);
    }
    
    /**
     * Selection sort, nearest first: each pass swaps the smallest remaining distance into position
     * i. Comparisons where either side is null are skipped, and <= lets the later of two equal
     * distances win.
     */
    private void sortByDistance(MapObject[] balls)
    {
        for (int i=0; i < balls.length - 1; i++)
        {
            int min = i;
            for (int m=i+1; m < balls.length; m++)
            {    
                if ( balls[m] != null && balls[min] != null && balls[m].distance <= balls[min].distance )
                {
                    min = m; 
                }
            }        
            MapObject temp = balls[i];
            balls[i] = balls[min];
            balls[min] = temp;
        }
    }
    
    /**
     * Moves each coin along Coin.angle at a speed that grows by Coin.gravity per tick. Its path
     * is tested from the point (10, 26) inside its image against a ring that widens with speed.
     * Backward iteration keeps indices valid when handleHit or the bottom check removes the
     * current coin.
     */
    private void updateCoins()
    {
        for (int m = coins.size()-1;m >= 0; m--)
        {
            Coin c = ((Coin)coins.elementAt(m));
                 
            c.velX = xOffset(Coin.angle, c.speed);
            c.velY = yOffset(Coin.angle, c.speed);
            c.speed += Coin.gravity;
            coinStart.set(c.x + 10, c.y + 26);
            coinEnd.set(c.x + 10 + FixedMath.fixedCeil(c.velX), c.y + 26 + FixedMath.fixedCeil(c.velY));
            ballLine.set(coinStart, coinEnd);
            MapObject[] balls = null;
            // Ring choice by ceiled speed: below 13 uses radius 1, below 26 radius 2, below 52
            // radius 3, otherwise 4. A speed of 30 scans 16 cells.
            if (FixedMath.fixedCeil(c.speed) < 13)
            {
                balls = collectRing(c.x, c.y, false, 1, Coin.angle);
            }
            else if (FixedMath.fixedCeil(c.speed) < 26)
            {
                balls = collectRing(c.x, c.y, false, 2, Coin.angle);
            }
            else if (FixedMath.fixedCeil(c.speed) < 52)
            {
                balls = collectRing(c.x, c.y, false, 3, Coin.angle);
            }
            else {
                balls = collectRing(c.x, c.y, false, 4, Coin.angle);
            }
            hitBall = null;
            for (int i=0; i < balls.length; i++)
            {
                MapObject mo = balls[i];
                if (mo != null && mo.isAlive())
                {
                    // hitFlag is cleared so that handleHit can report a target hit. The coin keeps
                    // moving either way, because only tick stops early.
                    aimAtBall(mo, ballLine, Coin.angle);
                    if (hitPoint.x != -1 || hitPoint.y != -1)
                    {
                        hitFlag = false;
                        handleHit(mo, false, null, c, false);
                    }
                }
            }
            // The position advances after the tests, so hits are measured along the segment the
            // coin is about to cover.
            c.x += FixedMath.fixedCeil(c.velX);
            c.y += FixedMath.fixedCeil(c.velY);
            // Coins leave the list once they drop more than one cell height below designHeight.
            if (c.y > (GameScreen.designHeight + 26))
            {
                coins.removeElement(c);
            }
        }
    }
    
    /**
     * Each spark moves at Spark.speed along its own angle for five ticks and is tested against
     * radius-1 rings. A hit on a cell that absorbs it removes it early.
     */
    private void updateSparks()
    {
        for (int m = shotSparks.size()-1;m >= 0; m--)
        {
            Spark s = ((Spark)shotSparks.elementAt(m));
            
            s.velX = xOffset(s.angle, Spark.speed);
            s.velY = yOffset(s.angle, Spark.speed);
            ballStart.set(s.x, s.y);
            ballEnd.set(s.x + FixedMath.fixedCeil(s.velX), s.y + FixedMath.fixedCeil(s.velY));
            shotLine.set(ballStart, ballEnd);
            MapObject[] balls = collectRing(s.x, s.y, false, 1, s.angle);
            hitBall = null;
            for (int i=0; i < balls.length; i++)
            {
                MapObject mo = balls[i];
                if (mo != null && mo.isAlive())
                {
                    aimAtBall(mo, shotLine, s.angle);
                    if (hitPoint.x != -1 || hitPoint.y != -1)
                    {
                        hitFlag = false;
                        handleHit(mo, false, s, null, false);
                    }
                }
            }
            s.x += FixedMath.fixedCeil(s.velX);
            s.y += FixedMath.fixedCeil(s.velY);
            // updateSpark recomputes the tail from the new head so paint draws the streak behind
            // it. The spark is dropped after its fifth move.
            s.age++;
            updateSpark(s);    
            
            if (s.age >= 5)
            {
                shotSparks.removeElement(s);
            }
        }
    }
    
    /**
     * Drains the chain queue: each cell gets a passive handleHit and is then removed. Cells queued
     * during this pass land past the current index and are left for the next tick.
     */
    private void updateHitBalls()
    {
        for (int m = hitBalls.size()-1;m >= 0; m--)
        {
            MapObject mo = ((MapObject)hitBalls.elementAt(m));
            handleHit(mo,false, null, null,true);
            hitBalls.removeElement(mo);
        }
    }
    
    /**
     * True when an 'l' or blocker lies in the listed cells one and two rows above the ball. In
     * that case it also raises powerThreshold by one for the rest of the tick.
     */
    private boolean isBlocked(MapObject mo)
    {
        int row, col;

         grid = screen.gameplayScreen.level.getEntries();        
         row = mo.row;
         col = mo.column;
        if (isBouncer(cellAt(col - 1, row - 2)) || isBouncer(cellAt(col, row - 2)) || isBouncer(cellAt(col + 1, row - 2)) || isBouncer(cellAt(col - 1, row - 1)) || isBouncer(cellAt(col+1, row - 1)))
        {
                powerThreshold = basePower+1;
                return true;
            
        }
        return false;
    }
    
    /**
     * True when the current level's title equals an entry in titles; a null title gives false.
     * tick uses this to let bounces off 'l' cells re-centre the board on those levels.
     */
    public boolean isTitleMatch()
    {
        String title = screen.gameplayScreen.getLevel().getTitle();
        if (title == null)
        {
            return false;
        }
        for (int i = 0; i < titles.length; i++)
        {
            if (title.equals(titles[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * One frame of play: projectiles and queued hits, the aim swing, then either the flight step
     * or the pickBall window, then the end-of-turn check, board refresh, guide, power pulse and
     * bonus phase switch. A stopping hit in the flight step returns at once, which skips checkEnd
     * and updateBoardPos for that tick.
     */
    public void tick()
    {
        if (LevelScreen.menuOpen)
        {
            return;
        }
        // The threshold is reset here so that a raise from isBlocked never carries into the next
        // tick.
        powerThreshold = basePower;

        if (active)
        {
            // The spark and coin tests write hitSide too, so the cue's side for a pending bounce
            // is kept across them.
            int cueSide = hitSide;
            if (shotSparks.size() > 0)
            {
                updateSparks();
            }        
            if (coins.size() > 0)
            {
                updateCoins();
            }
            hitSide = cueSide;
        }
        if (active && hitBalls.size() > 0)
        {
            updateHitBalls();
        }
        if (!isPaused())
        {
            // With countdown 0 this branch is taken and does nothing. With countdown 1 the swing
            // always runs. With 2 or 3 it runs until the ceiled angle is 35; then 2 sets exactly
            // 35 and 3 keeps the current angle before startShot.
            if (countdown != 1 && (FixedMath.fixedCeil(angle) == 35 || countdown == 0))
            {
                if (countdown == 2)
                {
                    angle = FixedMath.toFixed(35);
                    startShot();
                }
                else if (countdown == 3)
                {
                    startShot();
                }
            } else if (angleIncreasing)
            {
                increaseAngle();
                // The swing turns once the ceiled angle is 90..100. Each accepted step is 5
                // degrees, and increaseAngle accepts at most one step per 60 ms.
                if (FixedMath.fixedCeil(angle) >= 90 && FixedMath.fixedCeil(angle) <= 100)
                {
                    angleIncreasing = false;
                }
            } else
            {
                decreaseAngle();
                // The swing turns back up at the lowest setting 4, or after wrapping past 0 into
                // 350 and above.
                if (angle <= 4  || FixedMath.fixedCeil(angle) >= 350)
                {
                    angleIncreasing = true;
                }
            }
        }
        if (!ready)
        {
            // A bounce scheduled by the previous tick's hit is applied before this tick's velocity
            // is built.
            if (pendingBounce)
            {
                bounceAngle();
                // An 'l' cell re-centres only on the listed titles. Any other cell re-centres
                // unless the hit was its top side with nothing found by isBlocked above it.
                // Because || short-circuits, isBlocked runs only for top-side hits.
                if (bounceBall.getType() != 'l' || isTitleMatch())
                {
                    if (hitSide != 3 || isBlocked(bounceBall))
                    {
                        centerBoard();    
                    }
                }
                pendingBounce = false;
                // Clears the contact that handleHit set, now that the bounce has been applied.
                bounceBall.setContact(false, hitSide);
            }
            // In bonus phase 2 the Aimer supplies the velocity instead of angle and speed.
            if (bonusMode && phase == 2)
            {
                startAimer();
            } else
            { 
                updateVelocity();
            }
            if (!menuOpen)
            {
                MapObject[] balls = null;
            
                if (bonusMode)
                {
                    // Bonus flights scan the sorted 5×5 block. Otherwise the ring widens with
                    // ceiled speed: below 10 uses radius 1, below 20 radius 2, below 40 radius 3,
                    // otherwise 4. A speed of 35 scans radius 3, 16 cells.
                    balls = collectNearby(cueX, cueY, true);
                } else if (FixedMath.fixedCeil(speed)< 10)
                {
                    balls = collectRing(cueX, cueY, false, 1, angle);
                } else if (FixedMath.fixedCeil(speed)< 20)
                {
                    balls = collectRing(cueX, cueY, false, 2, angle);
                } else if (FixedMath.fixedCeil(speed)< 40)
                {
                    balls = collectRing(cueX, cueY, false, 3, angle);
                }
                else {
                    balls = collectRing(cueX, cueY, false, 4, angle);
                }
                // in bonus mode the two side tips are tested as well
                for (int m = 0; m <3 && (bonusMode || m <=0); m++)
                {
                    hitBall = null;
                    // Path 0 runs from the cue point along one tick of velocity. Paths 1 and 2
                    // shift the start by entry 0 and the end by entry tipIndex of the side path
                    // tables, to test the two side tips.
                    if (m == 0)
                    {
                        cueStart.set(cueX, cueY);
                        cueEnd.set(cueX + FixedMath.fixedCeil(velX), cueY + FixedMath.fixedCeil(velY));
                        cueLine.set(cueStart, cueEnd);
                    }    
                    else if (m == 1)
                    {
                        cueStart.set(cueX + sidePathX[0], cueY + sidePathY[0]);
                        cueEnd.set(cueX + FixedMath.fixedCeil(velX) + sidePathX[tipIndex], cueY + FixedMath.fixedCeil(velY) + sidePathY[tipIndex]);
                        cueLine.set(cueStart, cueEnd);
                    }    
                    else if (m == 2)
                    {
                        cueStart.set(cueX + sidePathX2[0], cueY + sidePathY2[0]);
                        cueEnd.set(cueX + FixedMath.fixedCeil(velX) + sidePathX2[tipIndex], cueY + FixedMath.fixedCeil(velY) + sidePathY2[tipIndex]);
                        cueLine.set(cueStart, cueEnd);
                    }        
            
                    for (int i=0; i < balls.length; i++)
                    {
                        hitBall = balls[i];
                        if (hitBall != null && hitBall.isAlive())
                        {
                            aimAtBall(hitBall, cueLine, angle);
                            if (hitPoint.x != -1 || hitPoint.y != -1)
                            {
                                hitFlag = false;
                                handleHit(hitBall, true, null, null,false);
                                // A stopping hit leaves hitFlag false. The cue was already moved
                                // to the hit point, so tick returns and skips the anchor move,
                                // angle update and the rest of the frame. Target hits set hitFlag,
                                // so the scan goes on and the cue passes through.
                                if (!hitFlag)
                                {
                                    if (bonusMode)
                                    {
                                        // Stopping frames still count toward the bonus timer and
                                        // the animation frame.
                                        bonusCounter++;
                                    }
                                    return;
                                }
                            }
                        }
                    } 
                }
            }
            // The cue and board follow in updateBoardPos, which places them around the moved
            // anchor.
            anchorX += FixedMath.fixedCeil(velX);
            anchorY += FixedMath.fixedCeil(velY);
            // Outside phase 2, angle and speed are re-derived from the velocity. That is how the
            // added gravity vector carries into the next tick.
            if (!bonusMode || phase == 1)
            {
                updateAngle();
            }
            // checkReset ends the flight once the cue leaves the screen or the Aimer finishes.
            checkReset();
            nearBall = false;
        }
        else if (ballsMoving)
        {
            // After a stop with ballsMoving set, pickBall re-tests the cell under the cue on each
            // of six ticks, then the window closes.
            pickBall();    
            frameCount++;
            if (frameCount > 5)
            {
                frameCount = 0;
                ballsMoving = false;
            }
        }

        // The end check waits until every active panel is aiming again and none is in its pickBall
        // window. That means all three panels when extra panels are enabled and extraPanelA
        // exists, otherwise only levelPanel.
        if ((LevelScreen.extraPanelsEnabled && screen.gameplayScreen.extraPanelA != null && screen.gameplayScreen.extraPanelA.ready && screen.gameplayScreen.extraPanelB.ready && screen.gameplayScreen.levelPanel.ready && !screen.gameplayScreen.levelPanel.ballsMoving && !screen.gameplayScreen.extraPanelA.ballsMoving && ! screen.gameplayScreen.extraPanelB.ballsMoving) ||  (  (!LevelScreen.extraPanelsEnabled || screen.gameplayScreen.extraPanelA == null) && screen.gameplayScreen.levelPanel.ready && !screen.gameplayScreen.levelPanel.ballsMoving))
        {
            // It also waits until a shot has been fired, every spark, coin and queued hit has
            // played out, and no flash is running.
            if ( !canShoot && hitBalls.size() <= 0 && shotSparks.size() <= 0 && coins.size() <= 0 && !flashing)
            {
                checkEnd();
            }
        }
        updateBoardPos();

        // The guide is refreshed only while an active panel is aiming, and only on an even
        // moveCounter or with the guide hidden.
        if (ready && canShoot && active && (moveCounter %2 == 0 || !guideVisible))
        {
            updateGuide();    
        }
        if (guideVisible && active &&(moveCounter %2 == 0 || !guideVisible))
        {
            pulsePower();
        }
        if (bonusMode && !ready)
        {
            bonusCounter ++;
        }
        // Phase 2 starts once bonusCounter exceeds two thirds of power (integer division) while
        // velY is positive. For power 30 the counter must pass 20.
        if (bonusCounter > (power * 2 / 3) && velY > 0 && bonusMode)
        {
            phase = 2;
        }
    }
    
    /**
     * Scans columns 0..11 and rows 0..8 for the first alive cell whose box (20 × 26 plus one
     * pixel) contains the cue point, and gives it a shooting hit. At most one cell is hit per
     * call.
     */
    private void pickBall()
    {
         grid = screen.gameplayScreen.level.getEntries();
         for (int i = 0; i < 12; i++)
         {
            for (int j=0; j < 9; j++)
            {
                MapObject obj = cellAt(i,j);
                if (obj != null && (obj.isAlive()) && (cueX >= obj.x) && cueX <= (obj.x + 20 + 1)
                && (cueY >= obj.y) && cueY <= (obj.y + 26 + 1))
                {
                    handleHit(obj, true, null, null,false);
                    return;
                }
            }
        }
    }
    
    /**
     * On the first phase-2 tick, creates the Aimer from the cue point toward the held image's tip,
     * with power + 20 as its third argument. Each tick it advances the Aimer by 0.1 and copies its
     * velocity into velX/velY.
     */
    private void startAimer()
    {
        if (aimer == null)
        {
            aimer = new BallisticTrajectory();
            aimer.aimAt(new Vec2(cueX, cueY), new Vec2(tipX, tipY), power + 20, 0);
            aimer.setActive(true);
            aimer.setBouncing(true);
        }
        aimer.update(MathUtil.parseFixed("0.1"));
        velX = FixedMath.toFixed(aimer.velocity.x);
        velY = FixedMath.toFixed(aimer.velocity.y);
        tipIndex = 1;
        if (tipIndex > bonusOffsetX.length-1)
        {
            tipIndex = 0;
        }
    }
    
    /**
     * Ends a flight: speed becomes 4, ready returns true and the board is placed again. If the
     * menu was open it is closed first and then paused; menuOpen must be false before setPaused,
     * because setPaused ignores pause requests while the menu is open.
     */
    private void resetShot()
    {
        if (menuOpen)
        {
            menuOpen = false;
             LevelScreen.scrollX = GameScreen.designWidth;
            setPaused(true);
        }
        moveCounter = 0;
        speed = 4;
        ready = true;
        // canShoot is still false after a release, so this takes the anchor-based branch and the
        // cue stays near where it stopped.
        updateBoardPos();
    }
    
    private void addCoin(MapObject mo)
    {
        // The coin starts at the cell's top-left corner. updateCoins then tests from (10, 26)
        // inside it.
        coins.addElement(new Coin(mo.x, mo.y));
    }
    
    /**
     * Eight sparks from the cell point (10, 13), at 4, 45, 90, 135, 180, 230, 270 and 315. Each
     * gets its tail at once so that the next paint can draw it.
     */
    private void addSparks(MapObject mo)
    {
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13, 4, FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13, FixedMath.toFixed(45), FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13, FixedMath.toFixed(90), FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13, FixedMath.toFixed(135), FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13, FixedMath.toFixed(180), FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13, FixedMath.toFixed(230), FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13,FixedMath.toFixed(270), FixedMath.toFixed(20)));
        shotSparks.addElement(new Spark(mo.x + 10, mo.y + 13,FixedMath.toFixed(315), FixedMath.toFixed(20)));
        for (int i=0; i < shotSparks.size(); i++) {
			updateSpark((Spark)shotSparks.elementAt(i));
		}
    }
    
    /**
     * Applies one cell's effect. shoot means the cue itself hit, spark and coin name a projectile
     * that hit (removed where the cell absorbs it), and passive marks a queued chain hit, which
     * several types ignore. Dead cells are ignored. Only the target branches set hitFlag, which
     * tells tick whether the cue goes on.
     */
    private void handleHit(MapObject mo, boolean shoot, Spark spark, Coin coin, boolean passive)
    {
        MapObject[] group;
        
        if (!mo.isAlive())
        {
            return;
        }
        // Blockers absorb projectiles. The cue snaps to the hit point found by aimAtBall, then
        // either stops (bonus mode, or a top-side hit at or below powerThreshold) or schedules a
        // bounce for the next tick through bounceBall and pendingBounce.
        if (mo.isBlocker())
        {
            if (!shoot)
            {
                if (spark != null)
                {
                    shotSparks.removeElement(spark);
                }
                if (coin != null)
                {
                    coins.removeElement(coin);
                }
            } else {
                cueX = hitPoint.x;
                cueY = hitPoint.y;
                centerBoard();    
                if (bonusMode)
                {
                    ballsMoving = true;
                    resetShot();
                } else {
                    if (hitSide == 3 && speed <= powerThreshold)
                    {
                        pendingBounce = false;
                        resetShot();    
                    } else {
                        bounceBall = mo;
                        pendingBounce = true;    
                    }
                }
            }
        } else {
            switch (mo.getType())
            {
                // Like a blocker, except that chain hits ignore it. setContact records whether the
                // cue rests on it (false) or bounces off it (true), with the side.
                case 'l':
                    if (passive)
                    {
                        return;
                    }
                    if (!shoot)
                    {
                        if (spark != null)
                        {
                            shotSparks.removeElement(spark);
                        }
                        if (coin != null)
                        {
                            coins.removeElement(coin);
                        }
                    } else {
                        cueX = hitPoint.x;
                        cueY = hitPoint.y;
                        centerBoard();
                        if (bonusMode)
                        {
                            ballsMoving = true;
                            resetShot();
                        } else {
                            if (hitSide == 3 && speed <= powerThreshold)
                            {
                                pendingBounce = false;
                                resetShot();
                                mo.setContact(false, hitSide);    
                            } else {
                                bounceBall = mo;
                                pendingBounce = true;
                                mo.setContact(true, hitSide);    
                            }
                        }    
                    }
                    break;
                // Stops the cue at the hit point and opens the pickBall window. The sound plays
                // only outside that window, so the six re-tests stay silent. Projectiles are
                // absorbed.
                case 'k':
                    if (shoot && !ballsMoving)
                    {
                        GameScreen.playSound(5);
                    }
                    if (passive)
                    {
                        return;
                    }
                    if (shoot)
                    {
                        ballsMoving = true;
                        cueX = hitPoint.x;
                        cueY = hitPoint.y;
                        centerBoard();
                        resetShot();    
                    } else {    
                        if (spark != null)
                        {
                            shotSparks.removeElement(spark);
                        }
                        if (coin != null)
                        {
                            coins.removeElement(coin);
                        }
                    }
                    break;
                // Like 'k', but it takes a hit whenever it is touched, chain hits included. Only
                // sparks are absorbed; coins pass.
                case 'j':
                    if (shoot && !ballsMoving)
                    {    
                        GameScreen.playSound(3);
                    }
                    if (passive)
                    {
                        mo.hit();
                        return;
                    }
                    if (shoot)
                    {
                        ballsMoving = true;
                        cueX = hitPoint.x;
                        cueY = hitPoint.y;
                        centerBoard();
                        resetShot();
                    } else {
                        if (spark != null)
                        {
                            shotSparks.removeElement(spark);
                        }
                    }
                    mo.hit();
                    break;
                // Scores and lets the cue continue, then marks every alive neighbour in its 5×5
                // block that is a target of a type other than '6'. A chain hit still scores but
                // returns before the marking.
                case '6':
                    if (shoot)
                    {
                        GameScreen.playSound(4);
                    }
                    hits++;
                    hitFlag = true;
                    mo.hit();
                    group = collectNearby(mo.x,mo.y, false);
                    if (passive)
                    {
                        return;
                    }
                    for (int i=0; i < group.length; i++)
                    {
                        if (isTarget(group[i]) && group[i].getType() != '6')
                        {
                            group[i].setMarked(true);
                        }
                    }
                    break;
                // Starts a flash, scores and ends the flight through resetShot. It queues every
                // cell in its 5×5 block that is still alive for passive hits on later ticks.
                // hitFlag stays false, so a cue hit also returns from tick.
                case '5':
                    GameScreen.playSound(1);
                    flashCounter = 0;
                    flashing = true;
                    sparkFlag = true;
                    hits++;
                    mo.hit();
                    resetShot();
                    group = collectNearby(mo.x, mo.y, false);
                    for (int i=0; i < group.length; i++)
                    {            
                        if (group[i] != null && group[i].isAlive())
                        {    
                            hitBalls.addElement(group[i]);
                        }
                    }
                    if (coin != null)
                    {
                        coins.removeElement(coin);
                    }
                    // On level number 5182 this also sets finalScreenShown, which stops paint
                    // drawing the board image and the cue.
                    if (LevelScreen.levelNumber == 5182)
                    {
                        screen.gameplayScreen.finalScreenShown = true;
                    }
                    break;
                // Scores, lets the cue continue, and bursts into eight sparks that can hit further
                // cells.
                case '2':
                    hits++;
                    hitFlag = true;
                    mo.hit();
                    addSparks(mo);
                    if (LevelScreen.levelNumber == 5182)
                    {
                        screen.gameplayScreen.finalScreenShown = true;
                    }
                    break;
                // Plain targets score and let the cue continue. Extra effects by type: '9' shows
                // the extra panels for the next shot, '8' readies bonus mode, 'a' drops a coin,
                // and '9', '3' and '8' raise the level's shot limit by one.
                case '9':
                case '8':
                case '3':
                case '1':
                case 'a':
                    hits++;
                    hitFlag = true;
                    mo.hit();
                    if (mo.getType() == '9')
                    {    
                        LevelScreen.extraPanelsShown = true;
                    }
                    if (mo.getType() == '8')
                    {
                        bonusReady = true;
                    }
                    if (mo.getType() == 'a')
                    {
                        addCoin(mo);
                    }
                    if (mo.getType() == '9' || mo.getType() == '3' || mo.getType() == '8')
                    {
                        screen.gameplayScreen.getLevel().setHeight(screen.gameplayScreen.getLevel().getHeight() + 1);//add a shot
                    }    
            }
        }
    }
    
    /**
     * Reflects the angle off the side in hitSide and scales speed by 6/7. Example: 30 becomes 330
     * on side 1 and 150 on any other side; 200 becomes 160 on side 2, otherwise 340; speed 35
     * becomes 30. Angles below 4 match no branch and keep both angle and speed.
     */
    private void bounceAngle()
    {
        //first quadrant
        if (angle >= 4 && angle <= quarterTurn)
        {
            if (hitSide == 1)
            {
                angle = fullTurn - angle;
            } else {    
                angle = halfTurn - angle;
            }
            speed = FixedMath.fixedMul(speed, FixedMath.fixedDiv(FixedMath.toFixed(6), FixedMath.toFixed(7)));
        } else if (angle > quarterTurn && angle <= halfTurn)        //second quadrant
        {
            if (hitSide == 1)
            {    
                angle = threeQuarterTurn - (angle - quarterTurn);
            } else {
                angle = quarterTurn - (angle - quarterTurn);
            }
            speed = FixedMath.fixedMul(speed, FixedMath.fixedDiv(FixedMath.toFixed(6), FixedMath.toFixed(7)));
        } else if (angle > halfTurn && angle <= threeQuarterTurn) //third quadrant
        {
            if (hitSide == 2)
            {
                angle = quarterTurn + (threeQuarterTurn - angle);
            } else {
                angle = threeQuarterTurn + (threeQuarterTurn - angle);
            }
            speed = FixedMath.fixedMul(speed, FixedMath.fixedDiv(FixedMath.toFixed(6), FixedMath.toFixed(7)));
        } else if (angle >= threeQuarterTurn &&  angle <= fullTurn) //fourth quadrant
        {
            if (hitSide == 2)
            {
                angle = fullTurn - angle;
            } else {
                angle = threeQuarterTurn - (angle - threeQuarterTurn);
            }
            speed = FixedMath.fixedMul(speed, FixedMath.fixedDiv(FixedMath.toFixed(6), FixedMath.toFixed(7)));
        }
    }
    
    /**
     * True for an alive 'l' or blocker; null or dead cells give false.
     */
    private boolean isBouncer(MapObject object)
    {
        if (object != null && object.isAlive() && (object.getType()=='l' || object.isBlocker()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * aimAtBall skips a side between two cells that both pass this test. Null gives false, so a
     * side facing an empty cell is always tested.
     */
    private boolean isSolid(MapObject obj)
    {
        if (obj != null && obj.isAlive() && (obj.getType()=='l' || obj.getType() == 'j' || obj.getType() == 'k' || obj.isBlocker()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * True for any alive cell whose type is not 'l', 'j' or 'k', which includes blockers of other
     * types.
     */
    private boolean isTarget(MapObject obj)
    {
        if (obj != null && obj.isAlive() && obj.getType() != 'l' && obj.getType() != 'j' && obj.getType() != 'k')
        {
            return true;
        }
        return false;
    }
    
    // intersects the line with the cell's sides; hitSide tells which side was hit
    private Vec2 aimAtBall(MapObject ball, SegmentTester line, int direction)
    {
        // Sentinel reset. Every caller treats (-1, -1) as no hit.
        hitPoint.set(-1,-1);
         grid = screen.gameplayScreen.level.getEntries();
        
        //left side
        MapObject leftBall = cellAt(ball.column - 1, ball.row);
        if (!isSolid(ball) || !isSolid(leftBall))
        {
            if (nearBall || (direction >= 4 && direction <= halfTurn))
            {
                for (int k = 0; k < 6; k += 2)
                {    
                    if (hitPoint.x != -1 && hitPoint.y != -1)
                    {    
                        hitPoint.x -= k;
                        break;
                    }        
                    hitStart.set(ball.x + k, ball.y);
                    hitEnd.set(ball.x + k, ball.y + 26);
                    hitLine.set(hitStart, hitEnd);
                    hitPoint = SegmentTester.intersect(line, hitLine);
                    // hitSide is written on every try, so after a miss it names the last side
                    // tested.
                    hitSide = 1;
                }
            }
        }
        //top side
        MapObject aboveBall = cellAt(ball.column, ball.row - 1);
        if (!isSolid(ball) || !isSolid(aboveBall))
        {
            if (nearBall || (direction >= quarterTurn && direction <= threeQuarterTurn))
            {
                // Later sides are tried only while nothing has hit, so the first hit in the order
                // left, top, bottom, right wins. Top sweeps eight lines from 0 to 14 px down; a
                // hit moves up by the next step, except on the last line.
                if (hitPoint.x == -1 && hitPoint.y == -1)
                {
                    for (int k = 0; k < 15; k += 2)
                    {    
                        if (hitPoint.x != -1 && hitPoint.y != -1)
                        {    
                            hitPoint.y -= k;
                            break;
                        }
                        hitStart.set(ball.x, ball.y + k);
                        hitEnd.set(ball.x + 20, ball.y + k);
                        hitLine.set(hitStart, hitEnd);
                        hitPoint = SegmentTester.intersect(line, hitLine);
                        hitSide = 3;
                    }
                }
            }
        }
        //bottom side
        MapObject belowBall = cellAt(ball.column, ball.row + 1);
        if (!isSolid(ball) || !isSolid(belowBall))
        {
            if (nearBall || (direction >= threeQuarterTurn || direction <= quarterTurn))
            {
                if (hitPoint.x == -1 && hitPoint.y == -1)
                {
                    for (int k = 0; k < 6; k += 2)
                    {    
                        if (hitPoint.x != -1 && hitPoint.y != -1)
                        {    
                            hitPoint.y += k;
                            break;
                        }        
                        hitStart.set(ball.x, ball.y + 26 - k);
                        hitEnd.set(ball.x + 20, ball.y + 26 - k);
                        hitLine.set(hitStart, hitEnd);
                        hitPoint = SegmentTester.intersect(line, hitLine);
                        hitSide = 4;
                    }
                }
            }
        }
        //right side
        MapObject rightBall = cellAt(ball.column + 1, ball.row);
        if (!isSolid(ball) || !isSolid(rightBall))
        {    
            if (nearBall || (direction >= halfTurn && direction<=fullTurn ))
            {
                if (hitPoint.x == -1 && hitPoint.y == -1)
                {
                    for (int k = 0; k < 9; k += 3)
                    {    
                        if (hitPoint.x != -1 && hitPoint.y != -1)
                        {    
                            hitPoint.x += k;
                            break;
                        }
                        hitStart.set(ball.x + 20 - k, ball.y);
                        hitEnd.set(ball.x + 20 - k, ball.y + 26);
                        hitLine.set(hitStart, hitEnd);
                        hitPoint = SegmentTester.intersect(line, hitLine);
                        hitSide = 2;
                    }
                }
            }
        }
        return hitPoint;
    }
    
    /**
     * Second component pair, used by updateGuide to shift points to both sides of the aim line.
     * Within each quadrant it uses a minus the quadrant start, where xOffset uses the distance to
     * the quadrant end, and it has its own sign pattern.
     */
    private int cosX(int a, int length)
    {    
        if (a >= 4 && a <= quarterTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), cosLookup(a)), length);
        }
        if (a > quarterTurn && a <= halfTurn)
        {
            return FixedMath.fixedMul(sineLookup(a - quarterTurn),length);
        }
        if (a > halfTurn && a <= threeQuarterTurn)
        {
            return FixedMath.fixedMul(cosLookup(a - halfTurn), length);
        }
        // Only angles above threeQuarterTurn reach this test, as in xOffset.
        if (a > halfTurn && a <= fullTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), sineLookup(a - threeQuarterTurn)), length);
        }
        return 4;
    }
    
    private int sinY(int a, int length)
    {    
        if (a >= 4 && a <= quarterTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), sineLookup(a)), length);
        }    
        if (a > quarterTurn && a <= halfTurn)
        {
            return FixedMath.fixedMul(FixedMath.fixedMul(FixedMath.toFixed(-1), cosLookup(a - quarterTurn)), length);
        }
        if (a > halfTurn && a <= threeQuarterTurn)
        {
            return FixedMath.fixedMul(sineLookup(a - halfTurn), length);
        }
        if (a > halfTurn && a <= fullTurn)
        {
            return FixedMath.fixedMul(cosLookup(a - threeQuarterTurn), length);
        }
        return 4;
    }
    
    /**
     * Builds the guide from the board vector and power. The far corners sit at cue + board ×
     * (power + 11) / 20 and the near corners at boardX + boardWidth, which while aiming is the cue
     * point; each pair is shifted ± the length-3 side offset. Example: boardWidth 27 and power 9
     * put the far corners 27 px past the cue in x.
     */
    private void updateGuide()
    {
        int sideX = FixedMath.fixedCeil(cosX(angle, FixedMath.fixedDiv(FixedMath.toFixed(guideWidth), widthDivisor)));
        int sideY = FixedMath.fixedCeil(sinY(angle, FixedMath.fixedDiv(FixedMath.toFixed(guideWidth), widthDivisor)));
        int farX = (boardWidth * (power + 11)) / 20;
        int farY = (boardHeight * (power + 11)) / 20;
        guideX1 = cueX + sideX + farX;
        guideY1 = cueY + sideY + farY;
        guideX2 = cueX - sideX + farX;
        guideY2 = cueY - sideY + farY;
        guideX3 = boardX + sideX + boardWidth;
        guideY3 = boardY + sideY + boardHeight;
        guideX4 = boardX - sideX + boardWidth;
        guideY4 = boardY - sideY + boardHeight;
        int arrowSideX = FixedMath.fixedCeil(cosX(angle, FixedMath.fixedDiv(FixedMath.toFixed(guideWidth + 1), widthDivisor)));
        int arrowSideY = FixedMath.fixedCeil(sinY(angle, FixedMath.fixedDiv(FixedMath.toFixed(guideWidth + 1), widthDivisor)));
        // The arrow base sits at (power + 10) / 20 of the board vector, one step short of the
        // guide's far end, and is widened by twice the length-3.5 offset.
        arrowTipX1 = cueX + 2 * arrowSideX + (boardWidth * (power + 10))/20;
        arrowTipY1 = cueY + 2 * arrowSideY + (boardHeight * (power + 10))/20;
        arrowTipX2 = cueX - 2 * arrowSideX + (boardWidth * (power + 10))/20;
        arrowTipY2 = cueY - 2 * arrowSideY + (boardHeight * (power + 10))/20;
    }
    
    /**
     * Rebuilds the board vector from the angle, 27 long while ready and 20 in flight. While
     * aiming, the board origin is fixed and the anchor and cue are derived from it. Otherwise the
     * anchor is fixed and the cue and board origin sit half a board vector to each side of it.
     */
    private void updateBoardPos()
    {
        if (LevelScreen.menuOpen)
        {
            return;
        }
        if (ready)
        {
            boardWidth = FixedMath.fixedCeil(xOffset(angle, FixedMath.toFixed(radius + aimExtension)));
            boardHeight = FixedMath.fixedCeil(yOffset(angle, FixedMath.toFixed(radius + aimExtension)));
        }

        else
        {
            boardWidth = FixedMath.fixedCeil(xOffset(angle, FixedMath.toFixed(radius)));
            boardHeight = FixedMath.fixedCeil(yOffset(angle, FixedMath.toFixed(radius)));
        }
        // ready alone is not enough: after a flight canShoot stays false, so the board keeps
        // following the anchor until a new turn sets canShoot.
        if (ready && canShoot)
        {
            anchorX = boardX + boardWidth / 2;
            anchorY = boardY + boardHeight / 2;
            cueX = boardX + boardWidth;
            cueY = boardY + boardHeight;
            
            // Default arrow at two board vectors from the board origin. pulsePower overwrites it
            // later in the same tick while the guide is visible.
            if (moveCounter %2 == 0 || !guideVisible)
            {
                arrowX = cueX + boardWidth;
                arrowY = cueY + boardHeight;
            } 
        } else {
            cueX = anchorX + boardWidth / 2;
            cueY = anchorY + boardHeight / 2;
            boardX = anchorX - boardWidth / 2;
            boardY = anchorY - boardHeight / 2;
        }
    }
    
    /**
     * The tail is the point 7 units back along the spark's angle; paint draws the line from head
     * to tail.
     */
    private void updateSpark(Spark s)
    {
        int ofsX = FixedMath.fixedCeil(xOffset(s.angle, FixedMath.toFixed(7)));
        int ofsY = FixedMath.fixedCeil(yOffset(s.angle, FixedMath.toFixed(7)));
        s.tailX = s.x - ofsX;
        s.tailY = s.y - ofsY;
    }
    
    /**
     * Inverse of the flight branch of updateBoardPos. The cue stays at the hit point, the anchor
     * goes half a 20-length board vector behind it and the board origin a full vector behind, so
     * the next flight-mode updateBoardPos leaves the cue in place.
     */
    private void centerBoard()
    {
        boardWidth = FixedMath.fixedCeil(xOffset(angle, FixedMath.toFixed(radius)));
        boardHeight = FixedMath.fixedCeil(yOffset(angle, FixedMath.toFixed(radius)));
        anchorX = cueX - boardWidth / 2;
        anchorY = cueY - boardHeight / 2;
        boardX = anchorX - boardWidth / 2;
        boardY = anchorY - boardHeight / 2;
    }
    
    /**
     * Counts alive cells of the eight scoring types; other types do not count. Zero while shots
     * remain means the level is cleared.
     */
    public int countActive()
    {
        int count = 0;
        MapObject obj;

        IntHashTable table = screen.gameplayScreen.getLevel().getEntries();
        MapObject [] array = new MapObject[table.size()];
        table.toArray(array);
        
         for (int i = 0; i < array.length; i++)
         {
            obj = array[i];
            if (
                (obj.getType() == '5' || obj.getType() == '8' || obj.getType() == '3' || obj.getType() == '6' ||
                obj.getType() == '1' || obj.getType() == 'a' || obj.getType() == '2' || obj.getType() == '9' ) && obj.isAlive())
                {
                    count += 1;
                }
        }
        return count;
    }
    
    /**
     * Decides the turn's outcome. With limited shots and fewer than level.getHeight() taken, only
     * clearing every scoring cell wins, and otherwise new panels are created. With no shots left,
     * or with unlimited shots, reaching level.getWidth() hits wins; otherwise limited play loses
     * and unlimited play creates new panels.
     */
    public void checkEnd()
    {
        
        // won is static and stays set until setWon clears it, so every later call returns here.
        if (won)
        {
            return;
        }
       
         Level level = screen.gameplayScreen.getLevel();
         // The score is hits × 100 / level.getScrollX(), stored with setScrollY. For example, 6
         // hits over 8 gives 75.
         level.setScrollY(getHits() * 100 / level.getScrollX());
        boolean unlimitedShots = screen.menuScreen.levelGrid.unlimitedShots;
        
        if (shotsTaken < level.getHeight() && !screen.menuScreen.levelGrid.unlimitedShots)
        {
            if (countActive() == 0)
            {
                // The score is added to the pending reward. The restart key takes it back if used
                // after a win.
                LevelScreen.pendingReward += level.getScrollY();
                won = true;
                screen.gameplayScreen.advanceWave();
                if (LevelScreen.levelNumber == 5182)
                {
                    screen.gameplayScreen.gameFinished = true;
                }
                LevelScreen.extraPanelsEnabled = false;
            } else {
                LevelScreen.extraPanelsEnabled = false;
                screen.gameplayScreen.createPanels();
            }
        } else {
            if (hits >= level.getWidth())
            {
                LevelScreen.pendingReward += level.getScrollY();
                won = true;
                screen.gameplayScreen.advanceWave();
                if (LevelScreen.levelNumber == 5182)
                {
                    screen.gameplayScreen.gameFinished = true;
                }
                LevelScreen.extraPanelsEnabled = false;
            } else if (!unlimitedShots)
            {
                lost = true;
                LevelScreen.scrollX = GameScreen.designWidth;
                screen.gameplayScreen.scrollCount = 0;
                 LevelScreen.extraPanelsEnabled = false;
            } else {
                 LevelScreen.extraPanelsEnabled = false;
                screen.gameplayScreen.createPanels();
            }
        }
        // Both outcomes play their sound and clear bonus and extra-panel state, so the next level
        // starts without them.
        if (won)
        {
            GameScreen.playSound(8);
            bonusMode = false;
            bonusReady = false;
            LevelScreen.extraPanelsEnabled = false;
             LevelScreen.extraPanelsShown = false;
             LevelScreen.nextLevelPending = false;
        } 
        else if (lost)
        {
            GameScreen.playSound(9);
            bonusMode = false;
            bonusReady = false;
            LevelScreen.extraPanelsEnabled = false;
             LevelScreen.extraPanelsShown = false;
             LevelScreen.nextLevelPending = false;
        }
    }
    
    /**
     * Ends the flight through resetShot when the bonus Aimer reports finished, or otherwise when
     * the cue goes more than radius pixels past the bottom, left or right edge; the top has no
     * limit. In both cases it waits until every spark is gone.
     */
    private void checkReset()
    {
        if (bonusMode)
        {
            if (aimer != null && aimer.isLanded())
            {
                if (shotSparks.size() == 0)
                {
                    resetShot();
                }
            }
        } else if (cueY >= (GameScreen.designHeight + radius) || cueX <= -radius || cueX >= (GameScreen.designWidth + radius))
        {
            if (shotSparks.size() == 0)
            {
                resetShot();
            }
        }
    }
    
    /**
     * Derives speed and angle from the velocity. The ratio of one component to the speed is
     * clamped to 1, the arcsine's upper bound, and passed to asinDegrees. The result is subtracted
     * from the bound of the quadrant chosen by the sign pair. A speed of exactly 4 leaves the
     * angle unchanged.
     */
    private void updateAngle()
    {
        int absX, absY, ratio;
        
        speed = FixedMath.fixedSqrt(FixedMath.fixedMul(velX, velX) + FixedMath.fixedMul(velY, velY));
        if (speed < 4)
        {
            speed = FixedMath.fixedMul(FixedMath.toFixed(-1),speed);
        }
        absX = FixedMath.fixedAbs(velX);
        absY = FixedMath.fixedAbs(velY);
        
        if (speed == 4)
        {
            return;
        }    
        ratio = FixedMath.fixedDiv(absY,speed);
        
        // NE and SW use |velY| / speed, and SE and NW use |velX| / speed, matching how xOffset and
        // yOffset swap sine and cosine between quadrants.
        if ((velX >= 4 && velY < 4) || (velX < 4 && velY >= 4))
        {
            ratio = FixedMath.fixedDiv(absY, speed);
            if (ratio > FixedMath.toFixed(1))
            {
                ratio = FixedMath.toFixed(1);
            }    
            angle = asinDegrees(ratio);
        } else {
            ratio = FixedMath.fixedDiv(absX, speed);
            if (ratio > FixedMath.toFixed(1))
            {
                ratio = FixedMath.toFixed(1);
            }    
            angle = asinDegrees(ratio);
        }
        
        // Values of exactly 4 fall through to the later checks: velX 4 with velY 4 is neither NE
        // nor SE and ends as NW.
        if (velX >= 4 && velY < 4)
        {//NE
            angle = quarterTurn - angle;
        }
        else if (velX >= 4 && velY > 4)
        {//SE
            angle = halfTurn - angle;    
        }
        else if (velX < 4 && velY >= 4)
        {//SW
            angle = threeQuarterTurn - angle;    
        }
        else
        {//NW
            angle = fullTurn - angle;
        }
    }
    
    /**
     * Moves power by one per call, turning at minPower (1) and maxPowerLevel (40), and puts the
     * arrow tip at cue + board × (power + 20) / 20. Power 20 puts it two board lengths past the
     * cue. Both tick and onTick call it, so the pulse rate follows how often they run.
     */
    public void pulsePower()
    {
        if (LevelScreen.menuOpen)
        {
            return;
        }    
        if (powerGrowing)
        {
            power++;
            
            if (power >= maxPowerLevel)
            {
                powerGrowing = false;
            }
        } else {        
            power--;
            if (power <= minPower)
            {
                powerGrowing = true;
            }
        }    
        arrowX = cueX + (boardWidth * (power + 20))/20;
        arrowY = cueY + (boardHeight * (power + 20))/20;
    }
    
    /**
     * Draws the sparks as black streaks and the coins, then the red guide and arrow while aiming,
     * then the board image and the cue. Flash timing runs here: each paint while flashing
     * increments flashCounter, and the paint that finds it at flashMax (9) clears flashing, the
     * tenth since the flash began.
     */
    public void paint(Graphics g)
    {
        if (active)
        {
            for (int m = 0; m < shotSparks.size(); m++)
            {    
                Spark s = ((Spark)shotSparks.elementAt(m));
                g.setColor(0,0,0);
                    g.drawLine(s.x,s.y,s.tailX,s.tailY);
            }    
            for (int m = 0; m < coins.size(); m++)
            {
                Coin c = ((Coin)coins.elementAt(m));
                 
                         LevelScreen.bannerImages[24].draw(g, c.x,c.y,0);
            }
        }
        if (!(flashing && !canShoot) && !lost && !won && !sparkFlag)
        {
            if (ready && canShoot && active)
            {
                // The guide is hidden once the cue is more than radius below the screen.
                if (cueY <= GameScreen.designHeight + radius){

                    
                    g.setColor(216,28,45);
                    
                    g.fillTriangle(guideX1,guideY1,guideX2,guideY2,guideX3,guideY3);
                    g.setColor(216,28,45);
                    g.fillTriangle(guideX2,guideY2,guideX3,guideY3,guideX4,guideY4);
                    g.setColor(216,28,45);
                    g.fillTriangle(arrowX,arrowY,arrowTipX1,arrowTipY1,arrowTipX2,arrowTipY2);
                }
            }
        }
        if (active && !screen.gameplayScreen.finalScreenShown)
        {
            LevelScreen.bloonImages[19].draw(g,Layout.boardLeft + MapObject.originX, Layout.boardTop + MapObject.originY,0);
        }
        if (!screen.gameplayScreen.finalScreenShown)
        {
            paintCue(g);
        }
         if (flashing && flashCounter < flashMax)
         {
            flashCounter ++;
            return;
         } 
            flashCounter = 0;
            flashing = false;
    }
    
    /**
     * Chooses an image column from the angle rounded down to a 5-degree step and a row per
     * quadrant, then places the cue image and the held image with the offset tables. Example:
     * angle 137 rounds to 135, which gives frameX 8, row 5 and table index (135 − 90) / 5 = 9.
     */
    private void paintCue(Graphics g)
    {
        int x = 0; 
        int y = 0;
        int frameX = 0;    
        int frameY;
        int roundedAngle = FixedMath.fixedCeil(angle) / 5;
        roundedAngle = roundedAngle * 5;
        // Mapping 360 to 0 keeps roundedAngle / 5 within the 19-entry tables.
        if (roundedAngle == 360)
        {
            roundedAngle = 0;
        }
        frameY = 0; 
        switch (roundedAngle){
        case 0:
        case 180: 
        case 360:
            frameX = 0;
            // lastFrame follows the angle only while aiming, so in flight the held image keeps its
            // launch frame.
            if (ready && canShoot)
            {
                lastFrame = 0;
            }
            break;
        case 85: 
        case 175:
        case 265:
        case 355:
            frameX = 17;
            if (ready && canShoot)
            {
                lastFrame = 17;
            }
            break;
        case 90: 
        case 270:
            frameX = 18;
            if (ready && canShoot)
            {
                lastFrame = 18;
            }
            break;
        case 80: 
        case 170:
        case 260:
        case 350:
            frameX = 16;
            if (ready && canShoot)
            {
                lastFrame = 16;
            }
            break;
        case 75: 
        case 165:
        case 255:
        case 345:
            frameX = 15;
            if (ready && canShoot)
            {
                lastFrame = 15;
            }
            break;
        case 70: 
        case 160:
        case 250:
        case 340:
            frameX = 14;
            if (ready && canShoot)
            {
                lastFrame = 14;
            }
            break;
        case 65: 
        case 155:
        case 245:
        case 335:
            frameX = 13;
            if (ready && canShoot)
            {
                lastFrame = 13;
            }
            break;
        case 60: 
        case 150:
        case 240:
        case 330:
            frameX = 12;
            if (ready && canShoot)
            {
                lastFrame = 12;
            }
            break;
        case 55: 
        case 145:
        case 235:
        case 325:
            frameX = 11;
            if (ready && canShoot)
            {
                lastFrame = 11;
            }
            break;
        case 50: 
        case 140:
        case 230:
        case 320:
            frameX = 10;
            if (ready && canShoot)
            {
                lastFrame = 10;
            }
            break;
        case 45: 
        case 135:
        case 225:
        case 315:
            frameX = 8;
            if (ready && canShoot)
            {
                lastFrame = 8;
            }
            break;
        case 40: 
        case 130:
        case 220:
        case 310:
            frameX = 7;
            if (ready && canShoot)
            {
                lastFrame = 7;
            }
            break;
        case 35: 
        case 125:
        case 215:
        case 305:
            frameX = 6;
            if (ready && canShoot)
            {
                lastFrame = 6;
            }
            break;
        case 30: 
        case 120:
        case 210:
        case 300:
            frameX = 5;
            if (ready && canShoot)
            {
                lastFrame = 5;
            }
            break;
        case 25: 
        case 115:
        case 205:
        case 295:
            frameX = 4;
            if (ready && canShoot)
            {
                lastFrame = 4;
            }
            break;
        case 20: 
        case 110:
        case 200:
        case 290:
            frameX = 3;
            if (ready && canShoot)
            {
                lastFrame = 3;
            }
            break;
        case 15: 
        case 105:
        case 195:
        case 285:
            frameX = 2;
            if (ready && canShoot)
            {
                lastFrame = 2;
            }
            break;
        case 10: 
        case 100:
        case 190:
        case 280:
            frameX = 1;
            if (ready && canShoot)
            {
                lastFrame = 1;
            }
            break;
        case 5: 
        case 95:
        case 185:
        case 275:
            frameX = 9;
            if (ready && canShoot)
            {
                lastFrame = 9;
            }
        default:
            break;
        }    
        
        int index = roundedAngle / 5;

        // Rows by quadrant: above 90 and below 180 uses row 5, 180..270 row 3, above 270 and below
        // 360 row 6, and 0..90 row 0. quadrantStep stays within 0..18.
        if (roundedAngle > 90 && roundedAngle < 180)
        {
            int quadrantStep = (roundedAngle - 90) / 5;
            frameY = 5;
            x = cueX - (LevelScreen.towerImages[frameX].getFrameWidth(5) - cueOffsetB[quadrantStep]);
            y =  cueY - cueOffsetA[quadrantStep];    
            if (ready && canShoot)
            {    
                tipX =  boardX - (LevelScreen.bloonImages[lastFrame].getFrameWidth(5) - tipOffsetC[quadrantStep]);
                    tipY =  boardY - tipOffsetB[quadrantStep];
            }
        } else if (roundedAngle >= 180 && roundedAngle <= 270)
        {
            int quadrantStep = (roundedAngle - 180) / 5;
            frameY = 3;
            x = cueX - (LevelScreen.towerImages[frameX].getFrameWidth(3) - cueOffsetA[quadrantStep]);
            y =  cueY - (LevelScreen.towerImages[frameX].getFrameHeight(3) - cueOffsetB[quadrantStep]);
            if (ready && canShoot)
            {    
                tipX =  boardX - (LevelScreen.bloonImages[lastFrame].getFrameWidth(3) - tipOffsetB[quadrantStep]);
                tipY =  boardY - (LevelScreen.bloonImages[lastFrame].getFrameHeight(3) - tipOffsetC[quadrantStep]);
            }
        } else if (roundedAngle > 270 && roundedAngle < 360)
        {
            int quadrantStep = (roundedAngle - 270) / 5;
            frameY = 6;
            x = cueX - cueOffsetB[quadrantStep];
            y =  cueY - (LevelScreen.towerImages[frameX].getFrameHeight(6) - cueOffsetA[quadrantStep]);
            if (ready && canShoot)
            {    
                tipX =  boardX - tipOffsetC[quadrantStep];
                tipY =  boardY - (LevelScreen.bloonImages[lastFrame].getFrameHeight(6) - tipOffsetB[quadrantStep]);
            }
        } else {
            // This covers 0..90 inclusive; index reaches 18 at 90, the last table entry.
            x = cueX - cueOffsetA[index];
            y = cueY - cueOffsetB[index];
            if (ready && canShoot)
            {
                tipX =  boardX - tipOffsetB[index];
                tipY =  boardY - tipOffsetC[index];
            }
        }    
        if (ready && canShoot)
        {    
            tipFrame = frameY;
        } 
        // The held image is drawn on every frame, even after a win, a loss or during a flash,
        // because the early return comes after it.
        LevelScreen.bloonImages[lastFrame].draw(g, tipX - LevelScreen.bloonImages[lastFrame].getAnchorX(tipFrame), tipY - LevelScreen.bloonImages[lastFrame].getAnchorY(tipFrame), tipFrame);
         
        if ((flashing && !canShoot) || lost || won || sparkFlag)
        {
            return;
        }                    
        // During a bonus flight the bonus animation replaces the cue image.
        if (bonusMode && (!ready || !canShoot))
        {
            paintBonus(g);
        } else {
            LevelScreen.towerImages[frameX].draw(g, x - LevelScreen.towerImages[frameX].getAnchorX(frameY), y - LevelScreen.towerImages[frameX].getAnchorY(frameY), frameY);
        }
    }
    
    /**
     * Cycles seven frames by bonusCounter % 7 and uses that index for both the image and its two
     * offsets. The modulo keeps it within the 7-entry tables.
     */
    private void paintBonus(Graphics g)
    {
        int framesX = 7;
        int framesY = 0;
        
        int index = bonusCounter%framesX;
        
         switch (index){
            case 0:
                framesY = 0;
                break;
            case 1:
                framesY = 1;
                break;
            case 2:
                framesY = 2;
                break;
            case 3:
                framesY = 3;
                break;
            case 4:
                framesY = 4;
                break;
            case 5:
                framesY = 5;
                break;    
             case 6:
                framesY = 6;
                break;
     
         }    
         LevelScreen.popImages[framesY].draw(g, cueX - bonusOffsetX[index], cueY - bonusOffsetY[index],0);
    }
    
    /**
     * Steps the angle down 5 degrees, only while aiming and at most once per 60 ms. From 5 it
     * stops at 4 instead of 0. From 4 it wraps to fullTurn + 4 − 5 degrees, just above 355.
     */
    private void decreaseAngle()
    {
        if (won)
            return;
         if (System.currentTimeMillis() - lastTime < 60)
         return;
         // The timestamp is taken before the aiming check, so a call that makes no step still
         // restarts the 60 ms window.
         lastTime = System.currentTimeMillis();
        if (ready && canShoot)
        {
            if (angle == FixedMath.toFixed(5))
            {
                angle = 4;
                return;
            }
            angle -= FixedMath.toFixed(5);
            if (angle < 4)
            {    
                 angle = fullTurn + angle; 
            }
        }
    }
    
    /**
     * Mirror of decreaseAngle: 355 steps to 4 instead of 360, and other values add 5 and wrap past
     * fullTurn.
     */
    private void increaseAngle()
    {
        if (won)//stop rotating if you won
            return;
        if (System.currentTimeMillis() - lastTime < 60)
            return;
        lastTime = System.currentTimeMillis();
        if (ready && canShoot)
        {
            if (angle == FixedMath.toFixed(355))
            {    
                angle = 4;
                return;
            }
            
            angle += FixedMath.toFixed(5);
            if (angle > fullTurn)
            {
                angle -= fullTurn;
            }
    
        }
    }
    
    /**
     * Starts the aiming phase of a turn. It refreshes the board, fans any shown extra panels 20
     * degrees to each side of this angle, enters bonus mode when bonusReady is set, and starts the
     * power pulse. If extra panels are shown but extraPanelA is missing, it returns before all of
     * these later steps.
     */
    private void startShot()
    {
        if (ready)
        {
            updateBoardPos();
            if (LevelScreen.extraPanelsShown)
            {
                if (screen.gameplayScreen.extraPanelA == null)
                {
                            return;
                }
                screen.gameplayScreen.extraPanelA.angle = angle - FixedMath.toFixed(20);
                screen.gameplayScreen.extraPanelB.angle = angle + FixedMath.toFixed(20);
                // The panel angles wrap the same way as in decreaseAngle and increaseAngle, so
                // both stay within (4, fullTurn].
                if (screen.gameplayScreen.extraPanelA.angle < 4)
                {
                    screen.gameplayScreen.extraPanelA.angle = fullTurn + screen.gameplayScreen.extraPanelA.angle;
                }
                if (screen.gameplayScreen.extraPanelB.angle > fullTurn)
                {
                    screen.gameplayScreen.extraPanelB.angle = screen.gameplayScreen.extraPanelB.angle - fullTurn;
                    }
                screen.gameplayScreen.extraPanelA.updateBoardPos();
                screen.gameplayScreen.extraPanelB.updateBoardPos();
            }
            if (bonusReady)
            {
                bonusMode = true;
                bonusIndex = 0;
                bonusCounter = 0;
                phase = 1;
                aimer = null;
            } else {
                bonusMode = false;
            }
            
            pulsePower();
            guideVisible = true;
        }
    }
    
    /**
     * Fires the shot; markHover first records whether the cue starts inside a cell. During a
     * countdown each call shows the next dialog (when the menu slide is at 0) and advances the
     * count, and the shot fires only once the count passes 3, at maximum power. A launch spends a
     * shot unless shots are unlimited or the menu is open.
     */
    private void releaseShot()
    {
        markHover();
        if (countdown != 0)
        {
            if (screen.menuScreen.slideX == 0)
            {
                screen.menuScreen.resetSlide();
                screen.menuScreen.messageBox.show(48 - 2 + countdown, GameScreen.designWidth - (screen.menuScreen.panelBorder << 1), screen.menuScreen.messageSpeed);
                countdown++;
            }
            
            if (countdown > 3)
            {    
                power = maxPowerLevel;
            } else {
                return;
            }
        }
        if (ready && canShoot)
        {
            canShoot = false;
            if (!screen.menuScreen.levelGrid.unlimitedShots)
            {    
                if (!menuOpen)
                {
                    shotsTaken += 1;
                }
            }
            ready = false;
            speed = FixedMath.toFixed(power);
            if (bonusMode)
            {
                GameScreen.playSound(2);
            } else {    
                GameScreen.playSound(6);
            }
            // Shown extra panels launch at the same speed. Setting extraPanelsEnabled makes tick's
            // end check wait for all three panels.
            if (LevelScreen.extraPanelsShown && screen.gameplayScreen.extraPanelA != null)
            {
                screen.gameplayScreen.extraPanelA.speed = FixedMath.toFixed(power);
                screen.gameplayScreen.extraPanelB.speed = FixedMath.toFixed(power);
                screen.gameplayScreen.extraPanelB.ready = false;    
                screen.gameplayScreen.extraPanelA.ready = false;
                LevelScreen.extraPanelsEnabled = true;
                LevelScreen.extraPanelsShown = false;
            }
            if (bonusReady)
            {
                bonusReady = false;
            }
            startAngle = angle;
            // A launch at exactly 0 or 4 becomes 5 with verticalLaunch set, so updateVelocity holds
            // velX at 4 for this flight.
            if (angle == FixedMath.toFixed(0) || angle == 4)
            {
                angle = FixedMath.toFixed(5);
                verticalLaunch = true;
            } else {
                verticalLaunch = false;
            }
            guideVisible = false;
            System.out.println("angle is " + angle + "," + speed);
        }
        // countdown is cleared on every path that reaches this line, which ends the guided
        // sequence once a shot fires.
        countdown = 0;
    }
    
    /**
     * In the pointer flow, power pulses from here while stateStep is 2.
     */
    public void onTick()
    {
        if (stateStep == 2)
        {
            pulsePower();
        }
    }
    
    /**
     * Two-step pointer control: an event at stateStep 1 starts aiming, the next at 2 releases, and
     * 3 ignores further events. While the menu is open it first sends a release of key 8, then
     * resets stateStep and returns.
     */
    public void onPointer(int x, int y)
    {
        if (menuOpen)
        {
            keyFlag = false;
            onKeyRelease((byte)8);
        }
        if (menuOpen || won || paused || lost)
        {
            stateStep = 0;
            return;
        }
        switch (stateStep) {
            case 1:
                startShot();
                stateStep = 2;
                break;
                
            case 2:
                releaseShot();
                stateStep = 3;
                break;
        }
    }
    
    /**
     * Key 21 counts as 8 and 0 is ignored; nothing runs while paused or lost. Keys 1, 2, 18 and 20
     * lower the volume and 5, 6, 22 and 24 raise it, then each group steps the angle unless a
     * countdown runs. Key 8 starts aiming, 16 goes to the next level and 29 restarts.
     */
    public void onKey(byte key)
    {
        if (key == 21)
        {
            key = 8;
        }
        if (key == 0)
            return;
        if (paused || lost)
        {
            return;
        }
        switch (key)
        {
            case 1:
            case 2:
            case 18:
            case 20:
                GameScreen.volumeDown();
                if (countdown != 0)
                {
                     return;
                }
                decreaseAngle();
                break;
            case 5:
            case 6:
            case 22:
            case 24:
                GameScreen.volumeUp();
                if (countdown != 0)
                {
                     return;
                }
                increaseAngle();
                break;
            case 8:
            case 21:
                if (countdown != 0 || won)
                {
                    return;
                }
                startShot();
                break;
            case 16:
                if (menuOpen || countdown != 0)
                {
                    return;
                }
                screen.gameplayScreen.nextLevel();
                break;
            case 29:
                if (countdown != 0 || paused)
                {
                    return;
                }
                // Restart is limited to one per 300 ms. After a win, the reward checkEnd added is
                // taken back before the level resets.
                if (System.currentTimeMillis() - lastKeyTime <= 300)
                {
                    return;
                }
                lastKeyTime = System.currentTimeMillis();
                Level level = screen.gameplayScreen.getLevel();
                resetShot();
                if (won)
                {
                    LevelScreen.pendingReward -= level.getScrollY();
                }
                screen.gameplayScreen.resetLevel();
        }
     }
    
    /**
     * Sets nearBall when the cue point lies inside a cell's 20 × 26 box (edges included) in the
     * 5×5 block around it. It never clears nearBall; tick does that after each flight step.
     */
    public void markHover()
    {
        
        MapObject[] objects = collectNearby(cueX, cueY, false);
        
        for (int i=0; i < objects.length; i++)
        {
            if (objects[i] != null)
            {
                if (cueX >= objects[i].x && cueX <= objects[i].x + 20 && cueY >= objects[i].y && cueY <= objects[i].y + 26 )
                {
                    nearBall = true;
                    return;
                }
            }
        }
    }
    
    /**
     * During a countdown, keys 1/18 and 6/24 move the dialog selection instead. Releasing key 8
     * (or 21) calls releaseShot. Nothing runs after a win or loss or while paused.
     */
    public void onKeyRelease(byte key)
    {
        if (key == 21)
        {
            key = 8;
        }
        if (paused || lost || won)
            return;
        switch (key)
        {
            case 1:
            case 18:
                if (countdown != 0)
                {
                    screen.menuScreen.messageBox.scroll(true);
                    return;
                }
                break;
    
            case 6:
            case 24:
                if (countdown != 0)
                {
                    screen.menuScreen.messageBox.scroll(false);    
                    return;
                }
                break;
            case 8:
            case 21:
                releaseShot();
                break;
        }
    }
    
    /**
     * Sets only the board origin; the cue follows on the next updateBoardPos.
     */
    public void setBoardPos(int x, int y)
    {
        boardX = x;
        boardY = y;
    }

    public int getShots()
    {
        return shotsTaken;
    }
    
    public int getHits()
    {
        return hits;
    }

    public void setShots(int shots)
    {
        shotsTaken = shots;
    }
    
    /**
     * hits is static, so this sets the count for every instance.
     */
    public void setHits(int hits)
    {
        Config.hits = hits;
    }
    
    public boolean isWon()
    {
        return won;
    }
    
    /**
     * A pause request while the menu is open clears paused instead, which is why resetShot closes
     * the menu first.
     */
    public void setPaused(boolean flag)
    {
        if (flag && menuOpen)
        {
            paused = false;
            return;
        }
        paused = flag;
    }
    
    public boolean isPaused()
    {
        return paused;
    }
    
    public boolean isLost()    
    {
        return lost;
    }
    
    public void setWon(boolean won)
    {
        Config.won = won;
    }
    
    public void setLost(boolean lost)
    {
        Config.lost = lost;
    }

    /**
     * active gates the spark, coin and chain updates, the guide and power pulse, and the board
     * image in paint.
     */
    public void setActive(boolean flag)
    {
        active = flag;
    }
}
