/*
 * Maps a float intensity to an integer level.
 */
package app.weather2;

public final class IntensityQuantizer {
    public static final IntensityQuantizer instance = new IntensityQuantizer();

    public final int toLevel(float intensity) {
        // Below 0.05 gives -1. Otherwise 0.5 gives (int)(7.5 + 0.9) = 8, and 1.0 gives (int)15.9 =
        // 15.
        if (intensity < 0.05) return -1; else return (int) (intensity * 15 + 0.9);
    }

    private IntensityQuantizer() {
    }
}
