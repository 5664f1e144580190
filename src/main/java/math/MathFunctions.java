package math;

/**
 * Rounding of floating point values down to whole numbers. As with a Java cast, NaN gives 0 and
 * values out of range give the type's limit.
 */
public abstract class MathFunctions {

    /**
     * The value with negative zero turned into zero.
     */
    public static double normalize(double value) {
        return value == 0.0 ? 0.0 : value;
    }

    public static int toInt(double value) {
        return (int) Math.floor(value);
    }

    public static int floatToInt(float value) {
        return (int) Math.floor(value);
    }

    public static long toLong(double value) {
        return (long) Math.floor(value);
    }
}
