/*
 * Shared array of six distance values; callers receive the same mutable array, not a copy.
 */
package app.village;

public abstract class DistanceThresholds {

    private static final float[] distances = new float[]{1400.0F, 1400.0F, 4000.0F, 4000.0F, 4000.0F, 12000.0F};

    public static final float[] getDistances() {
        return distances;
    }
}
