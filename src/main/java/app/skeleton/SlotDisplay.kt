/*
 * Draws a bone's slot. It holds a display that is either a DisplayObject or a nested Armature,
 * places it in the parent armature's display container, and rebuilds its custom transform from the
 * bone's pose on each update. setSlotData has to run before setDisplay, which reads the display
 * data's position, and setSpriteTree has to run before any child is built, since both fields are
 * lateinit. Named children are resolved through the DobIndex kept in a container's data, then
 * built with the SpriteTree and inserted in order.
 */
package app.skeleton

import app.dob.DisplayObject as DobDef
import app.dob.DobIndex
import debug.DebugFlags
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Matrix3Utils
import rs.lib.mp.pixi.SpriteTree
import scene.DisplayData
import scene.DisplayData2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class SlotDisplay : ViewBase() {
    private lateinit var displayData: DisplayData
    private lateinit var spriteTree: SpriteTree
    private var displayObject: DisplayObject? = null
    private var useDisplayOffset = false
    private lateinit var _display: Any
    private var parentNode: Armature? = null
    private var bone: BoneView? = null
    private var scale = 1f
    private var visible: Boolean

    init {
        setEnabled(true)
        setSelected(true)
        visible = true
    }

    // Releases the holders attached to the display tree
    private fun disposeTree(e: DisplayObject) {
        var data = e.data
        if (data is DobIndex) {
            data.dispose()
        }
        if (e is DisplayObjectContainer) {
            var n = e.children.size
            for (i in 0 until n) {
                var b = e.getChildAt(i)
                disposeTree(b)
            }
        }
    }

    fun getBone(): BoneView? {
        return bone
    }

    fun setBone(value: BoneView?) {
        bone = value
    }

    fun getDisplay(): Any {
        return _display
    }

    fun getDisplayObject(): Any {
        return displayObject ?: _display
    }

    fun findChildDef(name: String): DobDef? {
        // The cast fails when no display object is set or when it is not a container.
        val container = displayObject as DisplayObjectContainer
        return findChildDefIn(container, name)

    }

    fun findChildDefIn(container: DisplayObjectContainer, name: String): DobDef? {
        // The container's data must be a DobIndex; any other value makes the cast fail.
        val data = container.data as DobIndex
        return data.findChild(name)
    }

    fun getSpriteTree(): SpriteTree {
        return spriteTree
    }

    fun setSlotData(slotData: DisplayData2) {
        setName(slotData.name)
        displayData = slotData.displayData
    }

    fun removeDisplayNode() {
        var dob = displayObject ?: return
        dob.parent?.removeChild(dob)
    }

    fun setDisplay(display: Any) {
        this._display = display
        // The position is copied from the display data, and with the offset enabled the offset is
        // subtracted, e.g. position (5, 8) and offset (2, 3) give (3, 5).
        val d = checkNotNull(displayData.position)
        val p = getPosition()
        p.set(d)
        if (useDisplayOffset) {
            val of = checkNotNull(displayData.offset)
            val offset = of
            p.x -= offset.data[0]
            p.y -= offset.data[1]
        }
        // A display of any other type leaves displayObject as it was.
        val d2 = this._display
        if (d2 is DisplayObject) {
            displayObject = d2
            d2.setName(getName())
        } else if (d2 is Armature) {
            displayObject = d2.getDisplayContainer()
        }
        val armature = getParentNode()
        // Attaching, then refreshing visibility and the transform at progress 0, shows the new
        // display at the pose's start state.
        attachTo(armature?.getDisplayContainer())
        updateVisibility(this.getVisible())
        updateTransform(0f)
    }

    fun setUseDisplayOffset(value: Boolean) {
        useDisplayOffset = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun setSpriteTree(tree: SpriteTree) {
        spriteTree = tree
    }

    fun updateVisibility(value: Boolean) {
        // Does nothing until both a display object and a bone exist; e.g. hidden bone, visible
        // slot and value true give a hidden display.
        val dob = displayObject ?: return
        val bone = getBone() ?: return
        dob.setVisible(bone.getVisible() && getVisible() && value)
    }

    fun updateTransform(progress: Float) {
        val dob = displayObject ?: return
        val bone = getBone()
        val bonePosition = bone?.getPosition()
        val pose = bone?.getPose();
        // Without a custom transform nothing is reset; once reset, a missing pose leaves the
        // matrix in its reset state.
        val customTransform = dob.getCustomTransform() ?: return
        Matrix3Utils.resetTransform2d(customTransform)
        pose ?: return
        // The pose is interpolated as start + delta * progress
        val start = pose.start
        val delta = pose.delta
        val position = checkNotNull(getPosition())
        // Steps run as translate by slot position, skew or rotate, scale, then translate by the
        // interpolated pose offset, and reordering them changes the matrix. With scale 2, progress
        // 0.5, start.x 10 and delta.x 4 the last translation x is (10 + 4 * 0.5) * 2 = 24.
        Matrix3Utils.translate(customTransform, position.x * scale, position.y * scale)
        if (DebugFlags.skewRotation) {
            val skewX = start.skewX + delta.skewX * progress
            val skewY = start.skewY + delta.skewY * progress
            // Skew is applied when either angle is nonzero; two zero angles skip skewing
            // entirely.
            if (skewX != 0f || skewY != 0f) {
                Matrix3Utils.skew(customTransform, skewX, skewY)
            }
        } else {
            // In this branch skewX is read as a rotation angle in radians and passed as its sine
            // and cosine.
            val rotation = start.skewX + delta.skewX * progress
            if (rotation != 0f) {
                Matrix3Utils.rotate(customTransform, sin(rotation.toDouble()).toFloat(), cos(rotation.toDouble()).toFloat())
            }
        }
        // Without the pose's offset flag, the bone position's scale factors are used instead of
        // the interpolated ones.
        if (!pose.usePoseOffset) {
            if (bonePosition != null) {
                Matrix3Utils.scale(customTransform, bonePosition.scaleX, bonePosition.scaleY)
            }
        } else {
            Matrix3Utils.scale(customTransform, start.scaleX + delta.scaleX * progress, start.scaleY + delta.scaleY * progress)
        }
        Matrix3Utils.translate(customTransform, (start.x + delta.x * progress) * scale, (start.y + delta.y * progress) * scale)
        dob.customTransformUpdated()
    }

    override fun dispose() {
        super.dispose()
        val dob = displayObject
        if (dob != null) {
            // The tree's DobIndex holders are released first; the root is disposed only if it is
            // not already disposed.
            disposeTree(dob)
            if (!dob.isDisposed()) {
                dob.dispose()
            }
        }
    }

    override fun getVisible() = visible

    override fun setParent(armature: Armature?) {
        // Returning on the same armature avoids removing and re-adding the slot; a null armature
        // detaches the display node from its parent.
        if (parentNode == armature) {
            return
        }
        parentNode?.removeSlot(this)
        parentNode = armature
        if (armature != null) {
            armature.addSlot(this)
            attachTo(armature.getDisplayContainer())
        } else {
            removeDisplayNode()
        }
    }

    override fun setVisible(value: Boolean) {
        if (this.visible != value) {
            this.visible = value
            updateVisibility(getVisible())
        }
    }

    /**
     * A negative index appends; a larger index is clamped to the child count, so index 7 with 3
     * children inserts at 3. A null container or display object does nothing.
     */
    fun attachTo(container: DisplayObjectContainer?, index: Int = -1) {
        val dob = displayObject ?: return
        if (container != null) {
            if (index < 0) {
                container.addChild(dob)
            } else {
                container.addChildAt(dob, min(index, container.children.size))
            }
        }
    }

    fun findChild(name: String): DisplayObject? {
        // Each call builds and adds a fresh display object from the definition rather than reusing
        // one added earlier; returns null when no definition has that name.
        val def = findChildDef(name) ?: return null
        val container = displayObject as DisplayObjectContainer
        return addChildDef(container, def)
    }

    fun addChild(newChildDob: DisplayObject): DisplayObject {
        val container = displayObject as DisplayObjectContainer
        return addChildTo(container, newChildDob)
    }

    fun addChildDef(container: DisplayObjectContainer, fbNewChildDob: DobDef): DisplayObject {
        // The built child gets its own DobIndex, as createNamedChild gives it, so its parts are found in turn.
        return addChildTo(container, spriteTree.build(fbNewChildDob).also { it.data = DobIndex(fbNewChildDob) })
    }

    fun findOrCreateChild(parent: DisplayObjectContainer?, name: String): DisplayObject? {
        // Without a given container, the display object, or the raw display when none is set, is
        // used and must be a container.
        val container = parent ?: getDisplayObject() as DisplayObjectContainer
        val def = findChildDefIn(container, name) ?: return null
        return addChildDef(container, def)
    }

    fun addChildTo(container: DisplayObjectContainer, newChildDob: DisplayObject): DisplayObject {
        SpriteTree.addChildInOrder(container, newChildDob)
        return newChildDob
    }

    fun createNamedChild(name: String): DisplayObject? {
        val def = findChildDef(name) ?: return null
        // Unlike addChildDef, this uses buildDisplayObject, and the DobIndex is attached only
        // after insertion.
        val e = addChild(spriteTree.buildDisplayObject(def))
        e.data = DobIndex(def)
        return e
    }

    fun findChildWithColor(name: String, color: Int): DisplayObject? {
        val e = findChild(name)
        if (e != null) {
            e.setColor(color)
        }
        return e
    }

    fun findChildInWithColor(container: DisplayObjectContainer?, name: String, color: Int): DisplayObject? {
        var e = findOrCreateChild(container, name)
        if (e == null) {
            return null
        }
        e.setColor(color)
        return e
    }

    fun setLightChildColor(name: String, color: Int) {
        val e = findChild(name)
        if (e != null) {
            e.setColorLight(color)
        }
    }

    fun setLightChildColorIn(container: DisplayObjectContainer?, name: String, color: Int) {
        val e = findOrCreateChild(container, name)
        if (e == null) {
            return
        }
        e.setColorLight(color)
    }

    fun getParentNode(): Armature? {
        return parentNode
    }

    fun getParentNodeOrNull(): Armature? {
        // Returns the display only when it is a nested Armature, otherwise null.
        return _display as? Armature
    }
}
