package td

import app.button.RsControl
import app.moment.MomentModel
import rs.lib.mp.pixi.ColorBox

/**
 * A passive panel behind the wallpaper's widgets for the moment it shows: a translucent black box
 * that fills the control (alpha 0x60, the view's dark glass tone).
 */
class BackgroundPanel(val momentModel: MomentModel) : RsControl() {
    private val box = ColorBox().apply {
        setName("background_box")
        for (i in 0..3) setVertexColorArgb(i, 0x60000000)
    }

    /** An isolated panel is left out of key focus navigation. */
    var isolated: Boolean
        get() = !isFocusable()
        set(value) = setFocusable(!value)

    init {
        addChild(box)
    }

    override fun onUpdate() {
        box.setSize(width, height)
    }
}
