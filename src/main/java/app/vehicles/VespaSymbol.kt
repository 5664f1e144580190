/*
 * Sets up the Vespa ride on a street vehicle: its length, size range, headlight, seats,
 * acceleration step and fallback symbols.
 */
package app.vehicles

import app.galvira.WelriVex
import graphics.math.Vec2

class VespaSymbol(welriVex: WelriVex): VehicleSymbolBase(welriVex, "VespaSymbol") {

    companion object VespaCompanion

    init {
        val vectorScale = getLandscapeVectorScale()
        val scale = vectorScale * 0.35f

        setLength(160f)
        setSizeRange(0.06f, 0.15f)
        addHeadLight(42f, -91f)
        setHeadLightOffset(140f, 50f)

        this.driverSitPoint = Vec2(-30 * scale, -72 * scale)
        this.passengerSitPoint = Vec2(-60 * scale, -72 * scale)
        // The stepSize is the step that tick passes to accelerateTowards on each update.
        this.stepSize = vectorScale * 0.0001f
        fallbackSymbolNames = arrayOf("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }
}
