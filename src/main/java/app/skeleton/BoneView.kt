/*
 * Represents one skeleton bone that owns a SlotDisplay and passes child lookup, creation and
 * coloring calls on to it, while keeping its Armature membership, pose and own visibility flag.
 * The slot reads the bone's position, pose and visibility back when it rebuilds its transform and
 * visibility, so setSlot links the two in both directions.
 */
package app.skeleton

import animation.PoseData
import app.dob.DisplayObject as DobDef
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.SceneNode

class BoneView : ViewBase() {
    private var slot: SlotDisplay? = null
    private var pose: PoseData? = null
    private var parent: Armature? = null
    private var visible = true

    override fun dispose() {
        super.dispose()
        slot?.dispose()
    }

    /**
     * A bone counts as visible only when both its own flag and the base view's visibility are
     * true.
     */
    override fun getVisible(): Boolean {
        return visible && super.getVisible()
    }

    override fun setParent(armature: Armature?) {
        // Returning early on the same armature avoids removing and re-adding the bone; otherwise
        // it leaves the old armature before joining the new one.
        if (parent == armature) return
        parent?.removeBone(this)
        parent = armature
        armature?.addBone(this)
    }

    override fun setVisible(value: Boolean) {
        if (this.visible != value) {
            this.visible = value
            // The slot combines this with its own flag and the bone's visibility, so hiding the
            // bone hides the slot's display.
            slot?.updateVisibility(visible)
        }
    }

    /**
     * Throws IllegalStateException when there is no slot or no child definition of that name.
     */
    fun requireChild(name: String) = checkNotNull(findChild(name))

    fun attachChildTo(container: DisplayObjectContainer?, name: String?): DisplayObject? {
        // Without a container the slot's own display is used
        val c = container ?: getDisplay() as DisplayObjectContainer?
        return slot?.findOrCreateChild(c, name!!)

    }

    fun findChild(name: String): DisplayObject? {
        return slot?.findChild(name)
    }

    fun attachChild(name: String?): DisplayObject? {
        return slot?.createNamedChild(name!!)
    }

    fun attachColoredChild(name: String?, color: Int): DisplayObject? {
        return slot?.findChildWithColor(name!!, color)
    }

    fun attachColoredChildTo(container: DisplayObjectContainer?, name: String?, color: Int): DisplayObject? {
        return slot?.findChildInWithColor(container, name!!, color)
    }

    fun setLightColor(name: String?, color: Int) {
        slot?.setLightChildColor(name!!, color)
    }

    fun setLightColorIn(container: DisplayObjectContainer?, name: String?, color: Int) {
        slot?.setLightChildColorIn(container, name!!, color)
    }

    fun getParent(): Armature? {
        return parent
    }

    fun getDisplay(): Any? {
        return slot?.getDisplayObject()
    }

    fun findFbDef(name: String): DobDef? {
        return slot?.findChildDef(name)
    }

    fun getSlot(): SlotDisplay? {
        return slot
    }

    fun getPose(): PoseData? {
        return pose
    }

    /**
     * The slot learns its bone and then joins this bone's current armature; a later setParent on
     * the bone does not move the slot.
     */
    fun setSlot(s: SlotDisplay?) {
        slot = s
        s?.setBone(this)
        slot?.setParent(getParent())
    }

    fun setPose(value: PoseData?) {
        pose = value
    }

    companion object {
        fun create(boneData: SceneNode): BoneView {
            val boneView = BoneView()
            boneView.setName(boneData.name)
            boneView.setEnabled(boneData.enabled)
            boneView.setSelected(boneData.selected)
            boneView.getPosition().set(boneData.pivot)
            return boneView
        }
    }
}
