/*
 * Builds eight pot-enabled trees, tree0 to tree7, and two firs, fir1 and fir2, without pots, so
 * only the eight trees can show snow.
 */
package app.scenery2

import landscape2.LandscapePart

class TreeScene : LandscapePart() {

    init {
        for (i in 0 until 8) {
            val name = "tree$i"
            val tree = SeasonalTree(name)
            addChild(tree)
            tree.setPotEnabled(true)
        }
        for (i in 0 until 2) {
            val name = "fir${i+1}"
            val tree = SeasonalTree(name)
            addChild(tree)
        }
    }

    companion object {
    }
}
