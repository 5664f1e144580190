package rs.lib.mp.ui

import app.button.RsControl
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.layout.Layout
import rs.lib.mp.ui.layout.LayoutInput
import rs.lib.mp.ui.layout.LayoutSize

/**
 * Container that lays out children according to specified layout manager.
 * Container listens to size and visibility changes of its children.
 * On event it schedules an update and prevents cycling when the update is triggered in the process of the update.
 * Container can skip invisible children.
 */
open class LayoutContainer(var layout: Layout): RsControl() {
    /**
     * True while layout is in progress.
     */
    private var laying = false

    /**
     * Determines either invisible children
     * are skipped during layout calculation.
     */
    private var skipInvisible = true

    /**
     * Reusable layout result.
     */
    private val result = LayoutSize()

    /**
     * Reusable layout input.
     */
    private val input = LayoutInput()

    /**
     * Children that take part in the layout.
     */
    private val visibleChildren = ArrayList<DisplayObject>()

    /**
     * Listener for child size change.
     */
    private val visibilityListener = LayoutVisibilityListener()

    /**
     * Child visibility change listener.
     */
    private val changeListener = LayoutChangeListener()

    /**
     * Set if skip invisible children during layout calculation.
     */
    fun setSkipInvisible(value: Boolean) {
        // Same value skips the relayout.
        if (skipInvisible == value) return
        skipInvisible = value
        scheduleUpdate()
    }
    

    /**
     * Add child to layout.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        if (child is RsControl) {
            child.sizeChanged.addListenerNow(visibilityListener)
            child.visibleChanged.addListenerNow(changeListener)
        }
        scheduleUpdate()
    }

    /**
     * Add child to layout.
     */
    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        if (child is RsControl) {
            child.sizeChanged.addListenerNow(visibilityListener)
            child.visibleChanged.addListenerNow(changeListener)
        }
        scheduleUpdate()
    }

    /**
     * Layout children.
     */
    override fun onUpdate() {
        // collect children that take part in the layout
        laying = true
        visibleChildren.clear()
        for (j in 0 until children.size) {
            val c = getChildAt(j)
            // With skipInvisible, hidden children are left out of measurement and keep their last
            // position.
            if(!skipInvisible || c.isVisible) {
                // validate children so we know their real size
                if (c is RsControl) c.validate()
                visibleChildren.add(c)
            }
        }
        // Explicit size lets the layout fit children within a fixed box; the measured result then
        // becomes this control's size.
        input.width = explicitWidth
        input.height = explicitHeight
        layout.measure(visibleChildren, input, result)
        // The final argument false is passed as in AlignedContainer, applying the measured size
        // for both dimensions.
        applySize(result.width, result.height, false)
        laying = false
    }

    /**
     * Remove child.
     */
    override fun removeChild(child: DisplayObject) {
        // Listeners are removed even for children that were never added here, which is harmless
        // for removeListener on an absent listener.
        super.removeChild(child)
        if (child is RsControl) {
            child.sizeChanged.removeListener(visibilityListener)
            child.visibleChanged.removeListener(changeListener)
        }
        scheduleUpdate()
    }

    /**
     * Listener for child size change.
     * Schedules call to onUpdate method on size change.
     * Prevents cycling when the update is started in the process of the update.
     */
    private inner class LayoutVisibilityListener: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Size changes from validate() during onUpdate are ignored to prevent a relayout loop.
            if (laying) return
            scheduleUpdate()
        }
    }

    /**
     * Child visibility change listener.
     */
    private inner class LayoutChangeListener: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            scheduleUpdate()
        }
    }
}
