/*
 * Creates eleven beacon lights, beacon1 through beacon11, as children of this part. Each light
 * receives the value at the matching index of scales as its second constructor argument. No beacon
 * accepts input, and only the first has wrapNonContainer set.
 */
package airport

import landscape2.LandscapePart

class BeaconGroup : LandscapePart() {

    init {
        for (i in scales.indices) {
            val aheadSecs = scales[i]
            // Paths are one-based: index 0 becomes beacon1.
            val path = "beacon${i + 1}"
            val part = BeaconLight(path, aheadSecs)
            if (i == 0) {
                part.wrapNonContainer = true
            }
            part.interactive = false
            addChild2(part)
        }
    }

    companion object {
        private val scales = floatArrayOf(
            20f,
            50f,
            100f,
            150f,
            150f,
            50f,
            100f,
            200f,
            200f,
            200f,
            200f,
        )
    }
}
