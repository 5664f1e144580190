/*
 * Shows a pressure line with a trend arrow, or hides itself. updateValues hides the item when
 * there is no weather data, or when the forecast model reports the pressure's error string as
 * missing. When that string is present and not missing, the forecast model formats the label and
 * the arrow stays hidden. Otherwise the formatted pressure is shown and the arrow is turned by the
 * numeric trend. createView builds the views once, and the lateinit fields need it before
 * updateValues runs.
 */
package app.info

import landscape.YoStage
import layout.LayoutOptions
import app.locale.LocaleManager
import rs.core.severe
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.LayoutContainer
import app.text.TextField
import app.text.TextFieldFactory
import app.weather2.WeatherFormatter
import app.landscape.effects.RotatableImage
import kotlin.math.PI
import kotlin.math.abs

class PressureItem : InspectorPart() {
    private lateinit var text: TextField
    private lateinit var arrow: RotatableImage

    private lateinit var container: LayoutContainer
    private var initialized = false

    /**
     * Reset to the text color and alpha on each update, then replaced with a fixed color at 0.7
     * alpha for a steep trend.
     */
    private var arrowColor = 0xffffff
    private var arrowAlpha = 1f

    private fun applyColors() {
        text.multColor = inspector.getTextColor()
        text.alpha = inspector.getTextAlpha()
        arrow.image.color = arrowColor
        // The arrow alpha is scaled by the text alpha, so 0.7 with text alpha 0.8 gives 0.56.
        arrow.image.alpha = arrowAlpha * inspector.getTextAlpha()
    }

    override fun createView() {
        if (initialized) return
        initialized = true
        val r = RenderStage.getInstance()
        val scale = r.manager.scale
        val params = LayoutOptions()
        params.setGap(7.5f * scale)
        val result = LayoutContainer(params)
        container = result
        text = TextFieldFactory.createTextFieldWithDefaultManager(inspector.fontStyle).apply {
            alignment = 0
            // The text field width is fixed at 200 scaled units.
            width = 200 * scale
        }
        result.addChild(text)
        val sprite = YoStage.getInstance().atlas.createSprite("arrow1")
        sprite.setMode(2)
        arrow = RotatableImage(sprite)
        // This initial angle of 30 degrees is replaced in updateValues whenever a numeric trend is
        // available.
        arrow.setAngle(PI.toFloat() / 6f)
        result.addChild(arrow)
    }

    override fun onDetach() {}

    override fun getView() = container

    override fun onStyleChanged() {
        applyColors()
    }

    override fun updateValues() {
        val stage = YoStage.getInstance()
        val forecastModel = stage.forecastModel
        val pressureWeather = inspector.momentModel.momentWeather
        val present = pressureWeather.pressure
        val s = LocaleManager.getString("Pressure")
        var visible = pressureWeather.hasData
        var value = ""
        var trend: String? = null
        arrowColor = inspector.getTextColor()
        arrowAlpha = inspector.getTextAlpha()
        if (visible) {
            trend = present.error
            if (trend != null) {
                if (forecastModel.isMissing(trend)) {
                    visible = false
                } else {
                    value = forecastModel.formatLabel(s, trend)
                }
            }
        }
        container.isVisible = visible
        // A hidden item skips all label and arrow updates.
        if (!visible) return
        var arrowVisible = false
        if (trend == null) {
            value = s + " " + WeatherFormatter.formatPressure(pressureWeather)
            // Full arrow alpha is the default when the trend is not steep.
            arrowAlpha = 1f
            val trend2 = WeatherFormatter.pressureValue(pressureWeather)
            // A NaN trend leaves the arrow hidden while the pressure text still shows.
            if (!trend2.isNaN()) {
                val color = colorForTrend(trend2)
                if (color != -1) {
                    arrowColor = color
                    arrowAlpha = 0.7f
                }
                val angle = trendToAngle(trend2)
                arrow.setAngle(angle * PI.toFloat() / 180f)
                arrowVisible = true
            }
        }
        text.text = value
        container.invalidate()
        arrow.isVisible = arrowVisible
        applyColors()
    }

    private fun colorForTrend(trend: Float): Int {
        // A magnitude above 2/3 gets the fixed color; -1 means the text color is kept.
        return if (abs(trend) > 0.6666667f) 0xfc5052 else -1
    }

    companion object {
        /**
         * The magnitude picks a tilt: above 2/3 gives 70, above 0.2333 gives 25, otherwise 0. A
         * positive trend negates the tilt, then 90 is subtracted. So 0.5 gives -115, -1 gives -20
         * and 0 gives -90. NaN is logged and returned as NaN.
         */
        fun trendToAngle(trend: Float): Float {
            if (trend.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val magnitude = abs(trend)
            var angle = 0f
            if (magnitude > 0.6666667f) {
                angle = 70f
            } else if (magnitude > 0.23333333f) {
                angle = 25f
            }
            if (trend > 0) angle = -angle
            return angle - 90f
        }
    }
}
