/*
 * A street span that also keeps lane placements; when null is passed, lanes stays uninitialised
 * and reading it throws.
 */
package app.scene

import app.galvira.Street
import app.galvira.StreetPlacement

class RoadSegment(startX: Float, endX: Float, startZ: Float, endZ: Float, lanes: Array<StreetPlacement>?) : Street(startX, endX, startZ, endZ) {
    lateinit var lanes: Array<StreetPlacement>

    init {
        if (lanes != null) {
            this.lanes = lanes
        }
    }

}
