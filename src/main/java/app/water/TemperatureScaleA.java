/*
 * Singleton ColorCurve built from two data points, at 0 and at 20, each paired with a fixed
 * integer value.
 */
package app.water;

import interpolation.DataPoint;

import lighting.ColorCurve;

public final class TemperatureScaleA extends ColorCurve {

    public static final TemperatureScaleA INSTANCE = new TemperatureScaleA();

    private TemperatureScaleA() {
        super(new DataPoint[]{
                new DataPoint(0.0F, 32168),
                new DataPoint(20.0F, 1712936)
        });
    }

}
