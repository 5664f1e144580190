/*
 * Maps density indices to bucket names and scale factors kept in two index-aligned arrays.
 */
package rs.lib.mp.pixi;

/**
 * Aligned with Android supported screen densities
 */
public final class ScreenDensity {
    public static final ScreenDensity INSTANCE = new ScreenDensity();
    private static final String[] names = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    private static final float[] scales = {0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};

    private ScreenDensity() {
    }

    /**
     * Out-of-range indices fall back to 1.0: index 3 gives 2.0, while index 7 or -1 gives 1.0.
     */
    public final float getScale(int index) {
        return index >= 0 && index < scales.length ? scales[index] : 1.0F;
    }

    public final String[] getNames() {
        return names;
    }

    public final float[] getScales() {
        return scales;
    }

    public final String getName(int index) {
        // -1 gives "?"; any other index reads names directly.
        return index == -1 ? "?" : names[index];
    }
}
