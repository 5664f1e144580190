/*
 * Pairs a display object with the sway phase that LeafSway advances.
 */
package app.scene.village

import rs.lib.mp.pixi.DisplayObject

class Leaf(dob: DisplayObject) {
    var angle = 0f
    val view: DisplayObject = dob
}
