/*
 * Static lookup tables keyed by the names light, regular, unknown and heavy. One gives a stroke
 * scale and alpha pair, the other gives a size scale, and both are built once when the class
 * loads.
 */
package app.weather2;

import java.util.HashMap;

public final class LineStyles {
    public static final LineStyles instance = new LineStyles();
    public static final HashMap<String, StrokeStyle> strokeStyles;
    public static final HashMap<String, Float> sizeScales;

    private LineStyles() {
    }

    static {
        HashMap<String, LineStyles.StrokeStyle> map = new HashMap<>();
        map.put("light", new StrokeStyle(0.07f, 0.8f));
        // The regular and unknown keys share this single StrokeStyle instance, so changing its
        // public fields through either key changes both.
        StrokeStyle stroke = new StrokeStyle(0.3f, 0.7f);
        map.put("regular", stroke);
        map.put("unknown", stroke);
        map.put("heavy", new StrokeStyle(1.0f, 0.6f));
        strokeStyles = map;

        HashMap<String, Float> scales = new HashMap<>();
        scales.put("light", 0.1f);
        Float half = 0.5f;
        scales.put("regular", half);
        scales.put("unknown", half);
        scales.put("heavy", 1.0f);
        sizeScales = scales;
    }

    /**
     * Mutable pair of a scale and an alpha value.
     */
    public static final class StrokeStyle {

        public float scale;

        public float alpha;

        public StrokeStyle(float scale, float alpha) {
            this.scale = scale;
            this.alpha = alpha;
        }
    }
}
