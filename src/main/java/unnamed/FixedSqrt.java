package unnamed;

/**
 * Square roots for MathUtil's Q12 numbers and for plain ints, by the bitwise integer method.
 * Zero and negative inputs give 0.
 */
public final class FixedSqrt
{

    private FixedSqrt()
    {
    }

    // Q12 in, Q12 out: 4.0 (16384) gives 2.0 (8192).
    public static int sqrtFixed(int q)
    {
        return (int)sqrt((long)q << 12);
    }

    // whole number in, its square root rounded down out
    public static int sqrtInt(int n)
    {
        return (int)sqrt(n);
    }

    private static long sqrt(long n)
    {
        long root = 0;
        long bit = 1L << 62;
        while (bit > n && bit != 0)
        {
            bit >>= 2;
        }
        while (bit != 0)
        {
            if (n >= root + bit)
            {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
