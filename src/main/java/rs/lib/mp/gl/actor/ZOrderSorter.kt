/*
 * Reorders a container's children so that higher pseudoZ comes first, like a selection sort. Each
 * pass finds the later child with the largest pseudoZ above the current one and inserts it at the
 * current child's index. A child with NaN pseudoZ at the scanned position is left in place.
 */
package rs.lib.mp.gl.actor

import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Sorts container children so that the highest z child is at 0 index
 */
object ZOrderSorter {

    @JvmStatic
    fun sortByZ(c: DisplayObjectContainer) {
        val n = c.children.size
        for (i in 0 until n) {
            var maxZ: DisplayObject? = null
            val originChild = c.getChildAt(i)
            var prevZ = originChild.pseudoZ
            if (prevZ.isNaN()) continue
            for (j in i until n) {
                val child = c.getChildAt(j)
                var z = child.pseudoZ
                if (z > prevZ) {
                    maxZ = child
                    prevZ = z
                }
            }
            if (maxZ != null) {
                if (maxZ === originChild) severe("unexpected")
                c.addChildAt(maxZ, c.children!!.indexOf(originChild))
            }
        }
    }
}
