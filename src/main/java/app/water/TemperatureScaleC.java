/*
 * Singleton ColorCurve whose point at 0 matches the other two scales, while its point at 20
 * carries a different integer value.
 */
package app.water;

import interpolation.DataPoint;

import lighting.ColorCurve;

public final class TemperatureScaleC extends ColorCurve {

    public static final TemperatureScaleC INSTANCE = new TemperatureScaleC();

    private TemperatureScaleC() {
        super(new DataPoint[]{
                new DataPoint(0.0F, 32168),
                new DataPoint(20.0F, 399435)
        });
    }

}
