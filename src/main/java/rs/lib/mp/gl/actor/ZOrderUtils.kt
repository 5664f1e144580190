package rs.lib.mp.gl.actor

import app.analytics.Logger
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Utilities for maintaining the correct order of children in a container based on their z-values.
 * The child with the highest z-value should be at order index 0.
 */
object ZOrderUtils {

    /**
     * Inserts a new child into the container based on its z-value. Maintains correct order.
     */
    fun insertByZ(c: DisplayObjectContainer, n: DisplayObject) {
        val z = n.pseudoZ
        // A NaN z has no place in the order, so it is rejected before insertion.
        if (z.isNaN()) throw IllegalStateException("z is NaN for a child.name=${n.name}")
        for (child in c.children) {
            val z1 = child.pseudoZ
            // NaN children are skipped and never decide the insertion point.
            if(z1.isNaN()) continue
            // Inserting before the first child with equal or lower z keeps higher z toward index
            // 0; ties go ahead of existing children.
            if (z1 <= z) { // higher - should be at index 0
                c.addChildAt(n, c.children.indexOf(child))
                return
            }
        }
        // Lower than every compared child, so it goes to the end.
        c.addChild(n)
    }

    /**
     * Check the order of children in a container by using their z-values.
     */
    fun validateZOrder(c: DisplayObjectContainer) {
        var prevChild: DisplayObject? = null
        for (child in c.children) {
            if (prevChild != null) {
                val z = child.pseudoZ
                val z1 = prevChild.pseudoZ
                // Pairs involving NaN z are not checked.
                if(!z.isNaN() && !z1.isNaN())  {
                    // Z must not increase along the children list.
                    if (z > z1) {
                        severe("child.name=${child.name}, z=$z")
                        severe("prevChild.name=${prevChild.name}, z=$z1")
                        Logger.putExtra("child.name", child.name)
                        Logger.putExtra("prevChild.name", prevChild.name)
                        throw IllegalStateException("Incorrect order, child.z > prevChild.z")
                    }
                }
            }
            prevChild = child
        }
    }
}
