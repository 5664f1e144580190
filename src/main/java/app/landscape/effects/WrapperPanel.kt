/*
 * Sizes a control to fit one optional child, or 20 by 20 when empty, and re-lays itself out when
 * the child reports a size change.
 */
package app.landscape.effects

import app.button.RsControl

import rs.core.event.Event
import rs.core.event.ObjectEventListener

class WrapperPanel(
    child: RsControl?,
) : RsControl() {

    private val childListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // layouting is true while onUpdate validates the child. Size changes raised then are
            // skipped, so the wrapper does not invalidate itself during its own layout.
            if (layouting) return
            this@WrapperPanel.invalidate()
        }
    }

    private var layouting = false

    private var child: RsControl? = null

    init {
        if (child != null) {
            setChild(child)
        }
    }

    fun setChild(child: RsControl?) {
        // Setting the same child does nothing. Otherwise the old child is unhooked and removed
        // before the new one is added and hooked.
        if (this.child === child) return
        val existing = this.child
        if (existing != null) {
            existing.sizeChanged.removeListener(childListener)
            removeChild(existing)
        }
        this.child = child
        if (child != null) {
            addChild(child)
            child.sizeChanged.addListener(childListener)
        }
        invalidate()
    }

    override fun onUpdate() {
        layouting = true

        var w: Float
        var h: Float

        val child = this.child
        if (child != null) {
            child.validate()
            w = child.width
            h = child.getHeight()
            // Places the child at its own pivot offsets.
            child.x = child.pivotX
            child.y = child.pivotY
        } else {
            w = 20f
            h = 20f
        }

        applySize(w, h, false)
        layouting = false
    }
}
