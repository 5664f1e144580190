/*
 * Lays out an optional icon and a text field in a horizontal row. The icon can be swapped or
 * removed later, and it is kept in front of the text. Changes to the icon or the text schedule a
 * relayout.
 */
package rs.lib.mp.ui

import app.text.TextField
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.layout.HorizontalLayout

class IconTextLayout(icon: TextureDisplayObject?, txt: TextField): LayoutContainer(HorizontalLayout()) {
    private var icon: TextureDisplayObject? = null
    val text: TextField = txt

    init {
        (layout as HorizontalLayout).setAlignment(2)
        setIcon(icon)
        if(icon != null) addChild(icon!!)
        addChild(txt)
    }

    /**
     * Builds the row with text only and no icon.
     */
    constructor(txt: TextField): this(null, txt)
    
    fun setSpacing(spacing: Float) {
        (layout as HorizontalLayout).gap = spacing
    }

    /**
     * Set icon, replacing the previous one.
     */
    fun setIcon(icon: TextureDisplayObject?) {
        // Passing the current icon again does nothing, so no relayout is scheduled.
        if(this.icon == icon) return
        if(this.icon != null) removeChild(this.icon!!)
        this.icon = icon
        // Inserting at index 0 keeps the icon ahead of the text in the horizontal order.
        if(icon != null) addChildAt(icon!!, 0)
        isColorTransformInvalid = true
        updateColorTransform()
        scheduleUpdate()
    }

    /**
     * Set text.
     */
    fun setText(value: String?) {
        // Null is stored as an empty string, so passing null when the text is already empty still
        // rewrites it and schedules an update.
        if (text.text == value) return
        text.text = value ?: ""
        scheduleUpdate()
    }
}
