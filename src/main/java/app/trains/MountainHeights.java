/*
 * Holds eight fixed heights; the getter returns the shared array itself, not a copy.
 */
package app.trains;

public abstract class MountainHeights {
    private static final float[] mountainHeights = new float[] {
            1000.0f, 1000.0f, 1000.0f, 1000.0f, 1500.0f, 4000.0f, 7000.0f, 10000.0f
    };

    public static final float[] getMountainHeights() {
        return mountainHeights;
    }
}
