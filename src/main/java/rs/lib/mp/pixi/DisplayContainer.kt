/*
 * Keeps an ordered list of child display objects and keeps each child's inherited state in step
 * with its parent. Adding a child detaches it from any former parent, sets this container as its
 * parent, marks its world alpha, clip rect, transform and visibility stale, recomputes its enabled
 * state and color transform, and passes down the stage root. Removal clears the parent and stage
 * root. Name lookups compare name hashes, and an optional red debug quad child mirrors the hit
 * rect.
 */
package rs.lib.mp.pixi

import kotlin.text.Regex
import debug.DebugFlags
import rs.core.severe
import color.ColorTransforms
import app.time2.NameHashes

open class DisplayObjectContainer : DisplayObject() {
    /**
     * The getter gets a different JVM name because the explicit getChildren below would otherwise
     * clash with the generated getter.
     */
    @get:JvmName("childrenValue")
    val children = ArrayList<DisplayObject>()

    fun getChildren(): ArrayList<DisplayObject> = children

    /**
     * Scratch list that frameUpdate refills each frame, so children added or removed during a
     * child's update do not disturb the loop.
     */
    val childrenTemp = ArrayList<DisplayObject>()
    var hitRectQuad: ColorBox? = null
    /**
     * Cached composite handed to children: this node's own transform, the parent's composite, or
     * both concatenated; null when neither exists.
     */
    private var lastColorTransform: FloatArray? = null
    private var isReported = false

    /**
     * Debug property. If true, the hit rect is shown as a red quad added as a child.
     */
    var showHitRect: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateHitRectQuad()
        }

    init {
        isRenderable = false
    }

    private fun updateHitRectQuad() {
        val hitRect = this.hitRect
        // The quad is wanted only when a hit rect exists and either this flag or the global debug
        // flag is on; its position and size are copied over again on every call.
        val show = hitRect != null && (showHitRect || DebugFlags.isHitRectShown())
        val hadQuad = hitRectQuad != null
        if (show != hadQuad) {
            if (show) {
                val quad = ColorBox().apply {
                    color = 0xFF0000
                }
                addChild(quad)
                hitRectQuad = quad
            } else {
                removeChild(checkNotNull(hitRectQuad))
                hitRectQuad = null
            }
        }
        if (show) {
            val hitRectQuad = checkNotNull(this.hitRectQuad)
            val hitRect = checkNotNull(this.hitRect)
            hitRectQuad.apply {
                name = "hitRect"
                x = hitRect.x
                y = hitRect.y
                width = hitRect.width
                height = hitRect.height
            }
        }
    }

    /**
     * Any previous parent removes the child first, running that parent's removeChild. The
     * invalidations run only after child.parent is set, so they refer to this container. The child
     * is appended last and is already in the list when afterAdded runs.
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        val p = child.parent
        p?.removeChild(child)
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.setStageRoot(stage)
        children.add(child)
        child.afterAdded()
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        val p = threadController
        p.assertThread()
        if (index < -1 || index > children.size) throw IndexOutOfBoundsException()
        val parentChild = child.parent
        // Moving a child within this container only reorders the list: parent, stage, the
        // invalidations and afterAdded are skipped. The list is then one shorter, so an index
        // equal to the new size appends. With [a,b,c], moving a to index 2 gives [b,c,a].
        if (parentChild == this) {
            children.remove(child)
            if (index == -1 || index >= children.size) children.add(child) else children.add(index, child)
            return
        }
        parentChild?.removeChild(child)
        if (index == -1 || index == children.size) children.add(child) else children.add(index, child)
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.setStageRoot(getStageRoot())
        child.afterAdded()
    }

    /**
     * A second dispose only logs and returns. The loop always disposes the first entry, so it ends
     * only if each child's dispose removes that child from this list.
     */
    override fun dispose() {
        if (isDisposed) {
            severe("DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name)
            return
        }
        doBeforeChildrenDispose()
        while (children.isNotEmpty()) {
            children.first().dispose()
        }
        super.dispose()
    }

    /**
     * Disposes from the front, at most as many children as there were at the start, and stops
     * early once the list is empty.
     */
    fun disposeChildren() {
        threadController.assertThread()
        val n = children.size
        for (i in 0..<n) {
            if (children.size == 0) break
            children[0].dispose()
        }
    }


    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectQuad()
    }

    override fun dragged() {
        val n = children.size
        for (i in 0..<n) children[i].dragged()
        super.dragged()
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        val p = threadController
        p.assertThread()

        val tempArray = childrenTemp
        tempArray.clear()
        tempArray.addAll(children)
        for (c in tempArray) {
            c.frameUpdate(time)
        }
    }

    fun getChildAt(i: Int): DisplayObject {
        return children[i]
    }

    /**
     * Searches direct children only and returns the first hash match. When nothing matches,
     * checkNotNull throws IllegalStateException with the message "<name> missing".
     */
    fun getChildByName(name: String): DisplayObject {
        val child = NameHashes.NameHasher.hash(name).let {
            children.find { c -> c.nameHash == it }
        }
        return checkNotNull(child) { "$name missing" }
    }

    /** The first direct child whose name hashes to hash, or null. */
    fun getChildByNameHash(hash: UInt): DisplayObject? {
        return children.find { c -> c.nameHash == hash }
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        return NameHashes.NameHasher.hash(name).let {
            children.find { c -> c.nameHash == it }
        }
    }

    /**
     * Depth-first search: each child is checked before its own subtree, and that subtree before
     * the later siblings, so the first match in that order wins.
     */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val hash = NameHashes.NameHasher.hash(name)
        for (child in children) {
            if (child.nameHash == hash) {
                return child
            }
            if (child is DisplayObjectContainer) {
                child.getChildByNameOrNullRecursive(name)?.let { return it }
            }
        }
        return null
    }


    /**
     * Unlike the other lookups, this compares name strings directly, so a child with a null name
     * never matches; returns -1 when no child matches.
     */
    fun getChildIndexByName(name: String): Int {
        var n = children.size
        for (i in 0..<n) {
            if (children[i].name == name) {
                return i
            }
        }
        return -1
    }

    override fun getCompositeColorTransform(): FloatArray? {
        if (isColorTransformInvalid) updateColorTransform()
        return lastColorTransform
    }

    override fun getStageRoot(): RenderStage? {
        return super.getStageRoot()
    }

    /**
     * A container that wants hit tests uses only the base test and ignores its children; otherwise
     * any visible child that hits makes it a hit, checked in list order.
     */
    override fun globalHitTest(x: Float, y: Float): Boolean {
        if (wantHitTest()) {
            return super.globalHitTest(x, y)
        }
        val n = children.size
        for (i in 0..<n) {
            val child = getChildAt(i)
            if (child.isVisible() && child.globalHitTest(x, y)) {
                return true
            }
        }
        return false
    }


    fun hasChild(child: DisplayObject) = child in children

    fun hasChild(name: String, deep: Boolean = false): Boolean {
        return if (deep) {
            getChildByNameOrNullRecursive(name) != null
        } else {
            NameHashes.NameHasher.hash(name).let {
                children.find { c -> c.nameHash == it } != null
            }
        }
    }

    override fun invalidateColorTransform() {
        for (c in children) {
            c.invalidateColorTransform()
        }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // Stops at a node that is already invalid, so a repeated invalidation does not walk the
        // subtree again.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        for (c in children) {
            c.invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        for (c in children) {
            c.invalidateWorldClipRect()
        }
    }

    override fun invalidateWorldTransform(immediately: Boolean) {
        // With immediately false, an already invalid node stops the walk as in the other
        // invalidations; with true, the whole subtree is always walked.
        if (!immediately && isWorldTransformInvalid) return
        super.invalidateWorldTransform(immediately)
        for (c in children) {
            c.invalidateWorldTransform(immediately)
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        for (c in children) {
            c.invalidateWorldVisible()
        }
    }

    /**
     * Direct children only; unnamed children are skipped, and Regex.matches requires the whole
     * name to match.
     */
    fun queryChildren(regex: Regex): List<DisplayObject> {
        val childList = this.children
        val result = ArrayList<DisplayObject>()
        for (c in childList) {
            val name = c.name
            if (name == null) continue
            if (regex.matches(name)) {
                result.add(c)
            }
        }
        return result
    }

    /**
     * Throws RuntimeException for an object that is not a direct child. Parent and stage root are
     * cleared before the entry leaves the list, and afterRemoved runs last.
     */
    open fun removeChild(child: DisplayObject) {
        val thr = threadController
        thr.assertThread()

        val i = children.indexOf(child)
        if (i == -1) {
            throw RuntimeException("child not found, child=" + child + ", name=" + child.name + " this=" + this)
        }
        child.parent = null
        if (child.getStageRoot() != null) {
            child.setStageRoot(null)
        }
        children.removeAt(i)
        child.afterRemoved()
    }

    fun removeChildren() {
        threadController.assertThread()
        val n = children.size
        for (i in 0..<n) {
            removeChild(children.get(0))
        }
    }

    override fun setCompositeColorTransform(value: FloatArray?) {
        super.setCompositeColorTransform(value)
        this.lastColorTransform = value
    }

    /**
     * When a child ends up disposed during its own setStageRoot, the code takes it to have left
     * the list. Index and count step back so that the child now at that index is still visited.
     * Example: with [a,b,c], if b is disposed at i=1, then i goes back to 0 and then to 1, n
     * becomes 2, and c is visited next.
     */
    override fun setStageRoot(renderStage: RenderStage?) {
        super.setStageRoot(renderStage)
        var i = 0
        var n = children.size
        while (i < n) {
            val c = children[i]
            c.setStageRoot(renderStage)
            if (c.isDisposed) {
                i--;n--
            }
            i++
        }
        if (renderStage != null) {
            doAfterChildrenAdded()
        }
    }

    /**
     * Neither transform, or only the own one, gives the own one (possibly null). Only the parent's
     * gives the parent's array itself. With both, they are concatenated into the base composite
     * array, which is created on first need. The flag is cleared before the children apply theirs,
     * so any read of this composite during that pass returns the cache without recomputing.
     */
    override fun updateColorTransform() {
        val parentColorTransform = parent?.getCompositeColorTransform()

        if (parentColorTransform == null) {
            lastColorTransform = this.colorTransform
        } else {
            if (this.colorTransform == null) {
                lastColorTransform = parentColorTransform
            } else {
                if (super.getCompositeColorTransform() == null) {
                    setCompositeColorTransform(ColorTransforms.create())
                }
                // The result is written into the composite array returned by the base
                // getCompositeColorTransform.
                ColorTransforms.concat(this.colorTransform!!, parentColorTransform, super.getCompositeColorTransform())
                lastColorTransform = super.getCompositeColorTransform()
            }
        }
        isColorTransformInvalid = false

        val l = children.size
        for (i in 0..<l) {
            val c = children[i]
            c.applyColorTransform()
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        for (c in children) {
            c.updateWorldEnabled()
        }
    }

    /**
     * Subclass hook, called from setStageRoot after a non-null stage root has reached all
     * children.
     */
    protected open fun doAfterChildrenAdded() {

    }

    /**
     * Subclass hook, called at the start of dispose while the children are still attached.
     */
    protected open fun doBeforeChildrenDispose() {

    }

}
