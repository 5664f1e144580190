/*
 * Singleton ColorCurve with the same two data points as TemperatureScaleA: 0 and 20, each paired
 * with a fixed integer value.
 */
package app.water;

import interpolation.DataPoint;

import lighting.ColorCurve;

public final class TemperatureScaleB extends ColorCurve {

    public static final TemperatureScaleB INSTANCE = new TemperatureScaleB();

    private TemperatureScaleB() {
        super(new DataPoint[]{
                new DataPoint(0.0F, 32168),
                new DataPoint(20.0F, 1712936)
        });
    }

}
