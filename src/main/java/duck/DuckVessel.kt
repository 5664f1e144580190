package duck

import duck.Vessel.Companion.Info
import app.ocean.OceanLifePart

/**
 * Vessel with the duck sound that uses end motion mode 5.
 */
class DuckVessel(life: OceanLifePart, symbolName: String, info: Info) : Vessel(life, symbolName, info) {

    init {
        // Mode 5 ties the length of the end motion to info.duration.
        motionMode = 5
        soundName = "yolib/duck-08"
    }

}
