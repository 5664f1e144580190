package landscape2

import landscape4.UpdateDelta
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2

/**
 * A root part that owns an empty container, added to the landscape, as its display object.
 */
class LandscapePart2 : LandscapePart {
    constructor(landscape: Landscape) {
        setLandscape(landscape)
        val v = DisplayObjectContainer()
        landscape.addChild(v)
        v.name = "root"
        dob = v
    }

    override fun attach() {
        started = true
        attached = true
        attachChildren()
    }

    override fun detach() {
        started = false
        attached = false
        detachChildren()
    }

    /** The end of the parts' lookup: the named object in the landscape's display tree. */
    override fun findDob(path: String?): DisplayObject? {
        if (path == null) return null
        val root = checkNotNull(dob) as DisplayObjectContainer
        return DisplayUtil.findChildByPath(root, path) ?: root.getChildByNameOrNullRecursive(path)
    }

    /** The root is in no view: its layout is the view's (the land placed, then the parts in it). */
    override fun updateLayout() {
        landscape.view?.notifyStarted()
    }

    // The landscape drives its root part under these names.

    fun onContextChange(delta: UpdateDelta) = update(delta)

    fun onStageResize() = updateLayout()

    fun refreshLayout() = updateLayout()

    fun update() = updateLayout()

    fun dispatchInputEvent(e: KeyEvent2) = dispatchInput(e)

    fun createTreePreloadTask(): Task2? = buildPreloadTask()

    override fun dispose2() {
        // Each child's dispose2() is expected to remove itself from children; otherwise this loop
        // never ends.
        while (children.size != 0) {
            children[0].dispose2()
        }
        children = ArrayList()
    }
}
