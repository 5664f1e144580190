/*
 * Adds display objects to a container, inserting each one at smartZeroChild's current index (ahead
 * of it), or appending it when that child is unset or not in the container.
 */
package app.track

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ChildInserter(private var target: DisplayObjectContainer, private var smartZeroChild: DisplayObject? = null) {
  fun insertChild(dob: DisplayObject) {
    val index = if (smartZeroChild != null) target.children.indexOf(smartZeroChild) else -1
    if (index == -1) target.addChild(dob) else target.addChildAt(dob, index)
  }
}
