/*
 * A function object that passes each DeltaEvent straight to the given WaterLayer's onSkyChange.
 */
package app.water2

import rs.core.event.DeltaEvent

internal class SkyChangeRef1 internal constructor(private val `$receiver`: WaterLayer) : (DeltaEvent) -> Unit {
    override fun invoke(p1: DeltaEvent) {
        `$receiver`.onSkyChange(p1)
    }
}
