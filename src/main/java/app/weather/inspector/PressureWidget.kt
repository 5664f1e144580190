/*
 * Shows a pressure line with an optional trend arrow whose angle and tint come from the pressure
 * trend. update builds the text, picks the arrow's color and alpha fields, sets the arrow's
 * rotation and visibility, then applies colors. applyColors reuses that same step, so the trend
 * tint chosen by the last update persists when the inspector's colors change. Missing data shows a
 * question mark and hides the arrow.
 */
package app.weather.inspector

import app.landscape.effects.ArrowSprite
import app.locale.LocaleManager
import app.text.TextField
import app.weather2.formatPressure
import app.weather2.pressureValue
import landscape.YoStage
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.layout.HorizontalLayout
import kotlin.math.PI
import kotlin.math.abs

class PressureWidget() : InspectorPart() {
    private val container = lazy { createContainer(this) }
    private val valueText = lazy { createValueText(this) }
    private val arrow = lazy { createArrow(this) }
    /**
     * Arrow tint and alpha chosen by the last update, while the text always takes the inspector's
     * color.
     */
    private var color = 0xFFFFFF
    private var alpha = 1f

    override fun getView(): DisplayObject {
        return getContainer()
    }

    override fun prepare() {
    }

    override fun release() {
    }

    override fun applyColors() {
        applyColors2()
    }

    override fun update() {
        val w = inspector.momentModel.momentWeather
        val pressure = w.pressure
        var text = LocaleManager.getString("Pressure") + " ";
        color = inspector.color
        alpha = inspector.alpha
        var pArrowVisible = false
        // An error on the pressure value, or weather without data, both fall back to a question
        // mark.
        if (pressure.error != null || !w.hasData) {
            text += "?"
        } else {
            text += w.formatPressure()
            // With valid data the arrow starts fully opaque, and applyColors2 then scales this
            // only by the inspector alpha.
            alpha = 1f
            val pTrend = w.pressureValue()
            if (!pTrend.isNaN()) {
                val v = abs(pTrend)
                // A strong trend, above two thirds in magnitude, turns the arrow red at 0.7 alpha,
                // which is the same bound trendToAngle uses for its steepest angle.
                if (v > 0.666666667f) {
                    color = 0xFC5052
                    alpha = 0.7f
                }
                getArrow().setRotation((PI * trendToAngle(pTrend) / 180f).toFloat())
                pArrowVisible = true
            }
        }

        getValueText().text = text
        getArrow().isVisible = (pArrowVisible)
        applyColors2()
        container.value.invalidateLayout()
    }

    private fun getArrow(): ArrowSprite {
        return arrow.value
    }

    private fun getContainer(): LayoutContainer {
        return container.value
    }

    private fun getValueText(): TextField {
        return valueText.value
    }

    private fun applyColors2() {
        getValueText().multColor = inspector.color
        getValueText().alpha = inspector.alpha
        getArrow().sprite.color = color
        getArrow().sprite.alpha = alpha * inspector.alpha
    }

    companion object {
        private fun createArrow(that: PressureWidget): ArrowSprite {
            val stage = that.inspector.requireStage() as YoStage
            val scale = stage.manager.scale

            val atlas = stage.atlas
            val arrow1 = atlas.findTexture("arrow1")
            arrow1.setMode(2)

            val arrow = ArrowSprite(arrow1)
            arrow.pivotX = -2.5f * scale
            arrow.pivotY = -2.5f * scale
            return arrow
        }

        private fun createValueText(that: PressureWidget): TextField {
            return that.inspector.createText("[pressure]");
        }

        private fun createContainer(that: PressureWidget): LayoutContainer {
            val layout = HorizontalLayout()
            layout.setGap(2)
            val c = LayoutContainer(layout)
            c.name = "pressure"
            c.addChild(that.getValueText())
            c.addChild(that.getArrow())
            return c
        }


        /**
         * Maps a trend to degrees: a magnitude above two thirds gives 70, above 0.2333 gives 25,
         * and anything else gives 0. A positive trend negates the angle, and 90 is then
         * subtracted. So 1.0 gives -160, -0.5 gives -65 and 0.1 gives -90, while NaN is reported
         * and returned.
         */
        fun trendToAngle(trend: Float): Float {
            if (trend.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=" + trend)
                return Float.NaN
            }
            val mt = abs(trend)
            var angle = 0f
            if (mt > 0.66666667f) {
                angle = 70f
            } else if (mt > 0.23333333f) {
                angle = 25f
            }
            angle = if (trend > 0f) -angle else angle
            angle -= 90f
            return angle
        }
    }
}
