/*
 * Sets up the Harley ride on a street vehicle: its length, seats, size range, headlight and
 * fallback symbols.
 */
package app.vehicles

import app.galvira.WelriVex
import graphics.math.Vec2

class HarleySymbol (welriVex: WelriVex): VehicleSymbolBase(welriVex, "HarleySymbol") {
    init {
        setLength(204f)
        // Seat offsets are scaled by the landscape's vector scale times 0.35.
        val vectorScale = getLandscapeVectorScale() * 0.35f
        driverSitPoint = Vec2(-57*vectorScale, -60*vectorScale)
        passengerSitPoint = Vec2(-85*vectorScale, -62*vectorScale)
        setSizeRange(0.06f, 0.15f)
        addHeadLight(48f, -83f)
        setHeadLightOffset(120f, 40f)
        fallbackSymbolNames = arrayOf("harley-01", "harley-02", "harley-03", "harley-04")
    }
}
