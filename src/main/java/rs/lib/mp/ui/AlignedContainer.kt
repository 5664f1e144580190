package rs.lib.mp.ui

import app.button.RsControl
import app.locale.LocaleManager
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * Container that aligns each child horizontally by its own alignment
 * and all children vertically by the [alignment] parameter.
 */
class AlignedContainer(): RsControl() {
    /**
     * True while layout is in progress.
     */
    private var laying = false

    /**
     * A dictionary that maps display objects
     * to their corresponding alignment value.
     */
    private val alignments = LinkedHashMap<DisplayObject, Int>()

    /**
     * Vertical alignment. Valid values are:
     * 3 - top (default)
     * 1 - center
     * 4 - bottom
     */
    private var alignment = 3

    /**
     * Listener for child size change.
     */
    private val childVisibilityListener = ChildVisibilityListener()

    /**
     * Child visibility change listener.
     */
    private val childChangeListener = ChildChangeListener()

    /**
     * Add an aligned child.
     *
     * These valid values allowed for alignment:
     * 0 - left alignment, mirrored for right-to-left layout
     * 1 - center alignment
     * 2 - right alignment, mirrored for right-to-left layout
     */
    public fun addAlignedChild(child: DisplayObject, alignment: Int) {
        // Children added through plain addChild have no entry in alignments and keep their x
        // unchanged during layout.
        super.addChild(child)
        alignments[child] = alignment
        if (child is RsControl) {
            // Only RsControl children report size and visibility, so other display objects
            // relayout only when the container updates for some other reason.
            child.sizeChanged.addListenerNow(childVisibilityListener)
            child.visibleChanged.addListenerNow(childChangeListener)
        }
        scheduleUpdate()
    }

    /**
     * Set an alignment of children inside the container.
     */
    fun setAlignment(value: Int) {
        // Schedules an update; the new value takes effect at the next layout.
        this.alignment = value
        scheduleUpdate()
    }

    /**
     * Layout container.
     */
    override fun onUpdate() {

        // lay out children horizontally
        laying = true
        var localMaxHeight = 0f
        // Invisible children still count toward the height here, unlike LayoutContainer.
        for (j in 0 until children.size) {
            val c = getChildAt(j)
            // validate children so we know their real size
            if (c is RsControl) c.validate()
            localMaxHeight = Math.max(localMaxHeight, DisplayUtil.getHeightOf(c))
            val align = alignments[c]
            // Under right-to-left layout 0 and 2 swap, e.g. width 100 and child 30: 0 gives x 70,
            // 2 gives x 0.
            if ((align == 0 && !LocaleManager.rtlLayout) || (align == 2 && LocaleManager.rtlLayout)) {
                c.x = 0f
            } else if (align == 1) {
                // Centering, e.g. width 100 and child 30 gives x 35.
                c.x = width / 2 - DisplayUtil.getWidthOf(c) / 2
            } else if ((align == 2 && !LocaleManager.rtlLayout) || (align == 0 && LocaleManager.rtlLayout)) {
                c.x = width - DisplayUtil.getWidthOf(c)
            }
        }
        // Width stays as set; only the height follows the tallest child.
        applySize(width, localMaxHeight, false)
        // lay out vertically if needed
        for (j in 0 until children.size) {
            val c = getChildAt(j)
            if (alignment == 3) {
                c.y = 0f
            } else if (alignment == 4) {
                // Bottom alignment, e.g. max height 40 and child 10 gives y 30.
                c.y = localMaxHeight - DisplayUtil.getHeightOf(c)
            } else if (alignment == 1) {
                c.y = localMaxHeight / 2 - DisplayUtil.getHeightOf(c) / 2
            }
        }
        laying = false
    }

    /**
     * Remove child.
     */
    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is RsControl) {
            child.sizeChanged.removeListener(childVisibilityListener)
            child.visibleChanged.removeListener(childChangeListener)
        }
        alignments.remove(child)
        scheduleUpdate()
    }

    /**
     * Listener for child size change.
     * Schedules call to onUpdate method on size change.
     * Prevents cycling when the update is started in the process of the update.
     */
    private inner class ChildVisibilityListener: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Size changes caused by validate() during onUpdate are ignored to avoid scheduling a
            // relayout from inside the relayout.
            if (laying) return
            scheduleUpdate()
        }
    }

    /**
     * Child visibility change listener.
     */
    private inner class ChildChangeListener: ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Not guarded by laying, so a visibility change during layout still schedules another
            // update.
            scheduleUpdate()
        }
    }
}
