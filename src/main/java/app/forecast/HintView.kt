/*
 * Draws a thin strip across the bottom of a ForecastPanel; layout() relies on doAdded() having
 * created the strip first.
 */
package app.forecast

import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer

class HintView(private val panel: ForecastPanel) : DisplayObjectContainer() {
    private lateinit var timeTop: ColorBox
    private var myHeight = 0

    override fun doAdded() {
        super.doAdded()
        // Strip height is twice the DPI scale, truncated: a scale of 1.5 gives 3.
        myHeight = (requireStage().uiManager.dpiScale * 2).toInt()
        val ct = ColorBox()
        timeTop = ct
        ct.setHeight(myHeight.toFloat())
        addChild(ct)
    }

    fun layout() {
        timeTop.setX(0f)
        timeTop.setWidth(panel.getWidth())
        timeTop.setY(panel.getHeight() - myHeight)
    }
}
