/*
 * Replacement for the fixed-point maths library, with only the members the game calls. A value
 * is an int holding a number times 2 to the power of FRACTION_BITS. Twelve fraction bits leave
 * room for the products of screen coordinates.
 */
package net.jscience.math.kvm;

public final class MathFP {
  private static final int FRACTION_BITS = 12;
  private static final int ONE = 1 << FRACTION_BITS;

  public static int toFP(int i) {
    return i << FRACTION_BITS;
  }

  /**
   * Reads a decimal such as "-12.5".
   */
  public static int toFP(String s) {
    boolean negative = s.startsWith("-");
    if (negative) s = s.substring(1);
    int dot = s.indexOf('.');
    int value = toFP(Integer.parseInt(dot == -1 ? s : s.substring(0, dot)));
    if (dot != -1 && dot < s.length() - 1) {
      String digits = s.substring(dot + 1);
      long scale = 1;
      for (int i = 0; i < digits.length(); i++) scale *= 10;
      value += (int) (Long.parseLong(digits) * ONE / scale);
    }
    return negative ? -value : value;
  }

  public static int add(int a, int b) {
    return a + b;
  }

  public static int sub(int a, int b) {
    return a - b;
  }

  public static int mul(int a, int b) {
    return (int) (((long) a * b) >> FRACTION_BITS);
  }

  /**
   * Writes the value with the given number of decimals, cut off rather than rounded, so a value
   * just above zero shows as "0.0" with one decimal, and one just below as "-0.0".
   */
  public static String toString(int value, int decimals) {
    long abs = Math.abs((long) value);
    StringBuffer text = new StringBuffer(value < 0 ? "-" : "");
    text.append(abs >> FRACTION_BITS).append('.');
    long fraction = abs & (ONE - 1);
    for (int i = 0; i < decimals; i++) {
      fraction *= 10;
      text.append(fraction >> FRACTION_BITS);
      fraction &= ONE - 1;
    }
    return text.toString();
  }
}
