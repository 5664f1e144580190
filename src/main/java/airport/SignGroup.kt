/*
 * Adds one seasonal ground part per non-zero entry in scales. The names are sign<index+1>_mc, and
 * each entry is passed as that part's second constructor argument.
 */
package airport

import landscape2.LandscapePart
import app.landscape.items.SeasonalGroundPart

class SignGroup : LandscapePart() {

    init {
        for (i in scales.indices) {
            val aheadSecs = scales[i]
            // Zero entries create no part, so sign1_mc and sign3_mc are never added. Index 1, for
            // example, becomes sign2_mc with 20.
            if (aheadSecs == 0f) continue
            val path = "sign${i + 1}_mc"
            val part = SeasonalGroundPart(path, aheadSecs)
            addChild2(part)
        }
    }

    companion object {
        private val scales = floatArrayOf(
            0f, // 0
            20f, // 1
            0f, // 2
            100f, // 3
            100f, // 4
            100f, // 5
            100f, // 6
            100f, // 7
            )
    }
}
