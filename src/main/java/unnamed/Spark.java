package unnamed;

/**
 * One of the eight sparks a '2' cell bursts into. Config moves it along angle at the shared
 * speed for five ticks and draws it as a streak from (x, y) to (tailX, tailY).
 */
public class Spark
{

    // pixels per tick for every spark, FixedMath 16.16; each new spark sets it
    public static int speed;

    public int x;
    public int y;
    // direction in FixedMath degrees, as Config's angle
    public int angle;
    public int velX;
    public int velY;
    public int tailX;
    public int tailY;
    // ticks moved so far
    public int age;

    public Spark(int x, int y, int angle, int speed)
    {
        this.x = x;
        this.y = y;
        this.angle = angle;
        Spark.speed = speed;
        tailX = x;
        tailY = y;
    }
}
