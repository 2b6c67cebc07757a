package unnamed;

/**
 * Q12 fixed point (4096 = 1.0) with angles in degrees: 737280 is 180 degrees. Sine and
 * arctangent come from tables with linear interpolation. FixedMath is the 16.16 radian format.
 */
public final class MathUtil
{

    // sin(0..90 degrees) in Q12
    private static final short[] SIN = {
        0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198,
        1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171,
        2231, 2290, 2349, 2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996,
        3044, 3091, 3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617,
        3650, 3681, 3712, 3742, 3770, 3798, 3824, 3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991,
        4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095, 4096
    };

    // atan(k / 64) for k = 0..64, in Q12 degrees
    private static final int[] ATAN = {
        0, 3667, 7331, 10993, 14649, 18297, 21937, 25567, 29184, 32787, 36375, 39946, 43498,
        47030, 50541, 54029, 57492, 60931, 64343, 67727, 71082, 74408, 77703, 80966, 84198,
        87396, 90560, 93691, 96786, 99846, 102870, 105859, 108810, 111726, 114604, 117445,
        120249, 123016, 125746, 128439, 131094, 133712, 136294, 138839, 141347, 143819, 146255,
        148655, 151019, 153348, 155643, 157903, 160128, 162320, 164479, 166605, 168698, 170758,
        172787, 174785, 176752, 178689, 180595, 182472, 184320
    };

    private static final int DEG90 = 368640;
    private static final int DEG180 = 737280;
    private static final int DEG270 = 1105920;
    private static final int DEG360 = 1474560;

    private MathUtil()
    {
    }

    // whole number to Q12
    public static int fromInt(int i)
    {
        return i << 12;
    }

    // Q12 to a whole number, rounding down
    public static int toInt(int q)
    {
        return q >> 12;
    }

    public static int mul(int a, int b)
    {
        return (int)(((long)a * b) >> 12);
    }

    // Dividing by zero throws ArithmeticException.
    public static int div(int a, int b)
    {
        return (int)(((long)a << 12) / b);
    }

    /**
     * Reads a decimal such as "0.005", "-1.25" or "3" into Q12, rounding the fraction to the
     * nearest step: "0.005" gives 20, "0.1" gives 410.
     */
    public static int parseFixed(String s)
    {
        int i = 0;
        boolean negative = s.charAt(0) == '-';
        if (negative)
        {
            i = 1;
        }
        int whole = 0;
        for (; i < s.length() && s.charAt(i) != '.'; i++)
        {
            whole = whole * 10 + (s.charAt(i) - '0');
        }
        long fraction = 0;
        long scale = 1;
        for (i++; i < s.length(); i++)
        {
            fraction = fraction * 10 + (s.charAt(i) - '0');
            scale *= 10;
        }
        int value = (whole << 12) + (int)(((fraction << 12) + (scale >> 1)) / scale);
        return negative ? -value : value;
    }

    // sine of 0..90 degrees (Q12) from the table
    private static int sinQuarter(int a)
    {
        int i = a >> 12;
        int f = a & 4095;
        if (f == 0)
        {
            return SIN[i];
        }
        return SIN[i] + (((SIN[i + 1] - SIN[i]) * f) >> 12);
    }

    /**
     * Sine of an angle in Q12 degrees (any value, negative too), in Q12.
     */
    public static int sinFixed(int a)
    {
        a %= DEG360;
        if (a < 0)
        {
            a += DEG360;
        }
        if (a <= DEG90)
        {
            return sinQuarter(a);
        }
        if (a <= DEG180)
        {
            return sinQuarter(DEG180 - a);
        }
        if (a <= DEG270)
        {
            return -sinQuarter(a - DEG180);
        }
        return -sinQuarter(DEG360 - a);
    }

    public static int cosFixed(int a)
    {
        return sinFixed(a % DEG360 + DEG90);
    }

    // arctangent of 0..1 (Q12) in Q12 degrees, from the table
    private static int atanUnit(int t)
    {
        int i = t >> 6;
        int f = t & 63;
        if (f == 0)
        {
            return ATAN[i];
        }
        return ATAN[i] + (((ATAN[i + 1] - ATAN[i]) * f) >> 6);
    }

    /**
     * Arctangent of a Q12 slope, in Q12 degrees between -90 and 90: 4096 (slope 1) gives 184320
     * (45 degrees). Slopes above 1 use atan(s) = 90 - atan(1 / s).
     */
    public static int atanFixed(long slope)
    {
        boolean negative = slope < 0;
        if (negative)
        {
            slope = -slope;
        }
        int result;
        if (slope > 4096)
        {
            result = DEG90 - atanUnit((int)((16777216L + (slope >> 1)) / slope));
        } else
        {
            result = atanUnit((int)slope);
        }
        return negative ? -result : result;
    }
}
