/*
 * Public static wrappers that each pass their argument unchanged to a MathFunctions method:
 * normalizing a double, converting a double or a float to int, and converting a double to long.
 */
package math;

public abstract class MathUtils extends MathFunctions {
    public static double normalizeDouble(double value) {
        return MathFunctions.normalize(value);
    }

    public static int floorToInt(double value) {
        return MathFunctions.toInt(value);
    }

    public static int floorFloatToInt(float value) {
        return MathFunctions.floatToInt(value);
    }

    public static long floorToLong(double value) {
        return MathFunctions.toLong(value);
    }

}
