package rs.lib.mp.pixi;

public final class FloatMath {
    public static final FloatMath instance = new FloatMath();

    private FloatMath() {
    }

    /**
     * Uses Math.max, so any NaN argument makes the result NaN; minOf behaves the same.
     */
    public final float maxOf(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public final float minOf(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
}
