/*
 * Groups change records by landscape id, keeping all records for one id in the order they arrived.
 */
package yo.lib.mp.model.landscape

import java.util.ArrayList
import java.util.HashMap

class LandscapeInfoCollectionDelta {
    val map = HashMap<String, ArrayList<LandscapeInfoDelta>>()

    fun put(landscapeId: String, delta: LandscapeInfoDelta) {
        var list = map[landscapeId]
        if (list == null) {
            list = ArrayList()
            map[landscapeId] = list
        }
        list.add(delta)
    }
}
