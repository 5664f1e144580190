package app.skeleton

import scene.Point2

/**
 * What a bone and a slot of an armature share: a name, the enabled and selected flags, a local
 * transform and visibility; each joins its armature through setParent.
 */
abstract class ViewBase {
    private var name: String? = null
    private var enabled = false
    private var selected = false
    private val position = Point2()
    private var visible = true

    fun getName(): String? {
        return name
    }

    fun setName(value: String?) {
        name = value
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isSelected(): Boolean {
        return selected
    }

    fun setSelected(value: Boolean) {
        selected = value
    }

    /**
     * The live transform, so callers' changes alter this view directly.
     */
    fun getPosition(): Point2 {
        return position
    }

    open fun getVisible(): Boolean {
        return visible
    }

    open fun setVisible(value: Boolean) {
        visible = value
    }

    abstract fun setParent(armature: Armature?)

    open fun dispose() {
        setParent(null)
    }
}
