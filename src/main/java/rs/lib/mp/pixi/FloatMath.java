/*
 * Float helpers: four-way min and max through the singleton instance, static two-way min and max,
 * and one tolerance check shared by three names.
 */
package rs.lib.mp.pixi;

public final class FloatMath {
    public static final FloatMath instance = new FloatMath();

    private FloatMath() {
    }

    public final float maxOf(float a, float b, float c, float d) {
        // Pairs are reduced first: maxOf(1, 5, 3, 2) takes 5 and 3, then 5.
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public final float minOf(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /**
     * True when a and b differ by at most 0.001.
     */
    public static boolean almostEqual(float a, float b) {
        // The bound is inclusive and absolute: 1.0 and 1.0005 are equal, 1.0 and 1.002 are not; a
        // NaN argument never compares equal.
        return Math.abs(a - b) <= 0.001f;
    }

    public static boolean isEqual(float a, float b) {
        return almostEqual(a, b);
    }

    public static boolean approxEqual(float a, float b) {
        return almostEqual(a, b);
    }

    public static float min(float a, float b) {
        return Math.min(a, b);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }
}
