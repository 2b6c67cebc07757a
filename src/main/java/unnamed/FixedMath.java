/*
 * Integer arithmetic on 16.16 fixed point values, where 65536 is 1.0. It covers conversion,
 * multiply, divide, absolute value, square root, and polynomial approximations of sine, cosine and
 * arcsine. Products and quotients widen to long so the 16-bit shift keeps the high bits. The trig
 * functions fold their argument into the first quarter turn and then evaluate a polynomial in its
 * square.
 */
package unnamed;

// Helpers for 16.16 fixed point numbers
public final class FixedMath {
  /**
   * Drops the fraction, rounding toward zero. Adding 65535 to a negative value makes -1 give 0 and
   * -65536 give -1, where a plain shift would give -1 for both.
   */
  public static int fixedCeil(int i) {
    if(i >= 0)
      return i >> 16;
    return i + 65535 >> 16;
  }

  public static int toFixed(int i) {
    return i << 16;
  }

  public static float toFloat(int i) {
    return (float)i / 65536F;
  }

  public static int fixedMul(int i, int j) {
    // The long product holds all 64 bits. For example 1.5 * 2.0 is 98304 * 131072 = 12884901888,
    // which shifted right by 16 gives 196608, or 3.0.
    return (int)(((long)i * (long)j) >> 16);
  }

  public static int fixedDiv(int i, int j) {
    // The dividend is shifted up first so the quotient stays in 16.16. A zero divisor throws
    // ArithmeticException.
    return (int)((((long)i << 16) / (long)j));
  }

  public static int fixedAbs(int i) {
    // j is 0 for non-negative input and -1 for negative input. (i - 1) ^ -1 equals -i, so no
    // branch is needed.
    int j = i >> 31;
    return (i + j) ^ j;
  }

  public static int fixedSqrt(int i) {
    // Newton iteration from the guess (x + 1.0) / 2, averaging j with x / j eight times.
    int j = i + 65536 >> 1;
    for(int k = 0; k < 8; k++) {
      int l = fixedDiv(i, j);
      j = j + l >> 1;
    }

    return j;
  }

  // Angles are in fixed point radians; 411774 is a full turn
  public static int sinFixed(int i) {
    // Reduces the angle into one turn, then mirrors it into the first quarter, keeping the sign in
    // j.
    while(i < 0)  {
      i += 411774;
    }
    while(i >= 411774 )  {
      i -= 411774;
    }
    int j = 1;
    if(i > 102943 && i <= 205887)
      i = 205887 - i;
    else
    if(i > 205887 && i <= 308830) {
      i -= 205887;
      j = -1;
    } else
    if(i > 308830) {
      i = 411774 - i;
      j = -1;
    }
    // Horner evaluation of x(1 + k(c1 + k(c2 + k c3))) with k = x squared.
    int k = fixedMul(i, i);
    int l = fixedMul(-13, k) + 546;
    int i1 = fixedMul(l, k) - 10922;
    int j1 = fixedMul(i1, k) + 65536;
    int k1 = fixedMul(j1, i);
    return j * k1;
  }

  public static int cosFixed(int i) {
    while(i < 0) {
      i += 411774;
    }
    while(i >= 411774){
      i -= 411774;
    }
    int j = 1;
    if(i > 102943 && i <= 205887) {
      i = 205887 - i;
      j = -1;
    } else
    if(i > 102943 && i <= 308830) {
      i -= 205887;
      j = -1;
    } else
    if(i > 308830)
      i = 411774 - i;
    // The same Horner scheme, using only even powers of x.
    int k = fixedMul(i, i);
    int l = fixedMul(-91, k) + 2730;
    int i1 = fixedMul(l, k) - 32768;
    int j1 = fixedMul(i1, k) + 65536;
    return j * j1;
  }

  /**
   * Input outside [-1.0, 1.0] throws. Negative input is handled by symmetry, and exactly 1.0
   * returns a fixed constant. Other magnitudes pick one of three cubic fits by range.
   */
  public static int asinFixed(int i) {
    if(i < -65536 || i > 65536)
      throw new IllegalArgumentException((new StringBuffer()).append(
          "asin() invalid argument: ").append(toFloat(i)).toString());
    int j = 0;
    if(i < 0) {
      i = -i;
      j = 1;
    }
    int k;
    if(i == 65536)
      k = 102870;
    else
    if(i <= 48168)
      k = asinPartOne(i);
    else
    if(i <= 62095)
      k = asinPartTwo(i);
    else
      k = asinPartThree(i);
    if(j != 0)
      k = -k;
    return k;
  }

  private static int asinPartOne(int i) {
    // Centers the cubic at 0.25.
    i -= 16384;
    int j = fixedMul(14439, i) + 9024;
    j = fixedMul(j, i) + 67685;
    j = fixedMul(j, i) + 16559;
    return j;
  }

  private static int asinPartTwo(int i) {
    i -= 55705;
    int j = fixedMul(658341, i) + 190534;
    j = fixedMul(j, i) + 124408;
    j = fixedMul(j, i) + 66583;
    return j;
  }

  private static int asinPartThree(int i) {
    i -= 63897;
    int j = fixedMul(58498680, i) + 2912020;
    j = fixedMul(j, i) + 294934;
    j = fixedMul(j, i) + 88258;
    return j;
  }


  private FixedMath() {
  }
}
