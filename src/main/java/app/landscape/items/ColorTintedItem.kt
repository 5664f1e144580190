package app.landscape.items

import landscape2.LandscapeView
import rs.lib.mp.pixi.ColorBox

/**
 * A box filled with the landscape's current light colour. A photo landscape shows it below its
 * content while the photo fades in, so the ground is not left empty.
 */
class ColorTintedItem(private val view: LandscapeView) : ColorBox() {

    init {
        name = "colorTintedItem"
        updateColor()
    }

    fun updateColor() {
        val color = view.context2.light.getColor()
        for (v in 0 until 4) {
            setVertexColor(v, color)
        }
    }

    fun setSize(width: Int, height: Float) {
        setSize(width.toFloat(), height)
    }
}
