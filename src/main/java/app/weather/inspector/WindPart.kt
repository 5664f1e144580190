/*
 * Fills the inspector's wind view from the moment's weather. update picks one of four states: no
 * reading, calm, variable direction, or a direction with an arrow. For that state it sets each
 * label's text and visibility and the arrow's visibility, then reapplies the colours. The view is
 * created lazily on first use, which needs inspector, so attach must come before any other call.
 */
package app.weather.inspector

import app.core.UnitSymbols
import app.core.UnitSystemManager
import app.locale.LocaleManager
import app.weather2.WeatherFormatter
import app.weather2.WeatherState
import app.analytics.Logger
import rs.lib.mp.pixi.DisplayObject
import runtime.Clock
import weather3.WindData
import kotlin.math.PI
import kotlin.math.abs

class WindPart : InspectorPart() {
    private val view = lazy { createWindView() }

    private fun getWindView(): WindWidget {
        return view.value
    }

    /**
     * Records a NaN wind speed, together with the wind data, as a non-fatal exception; update
     * posts this through the main thread controller.
     */
    private fun logWindError(wind: WindData) {
        Logger.setProperty("wind", wind.toString())
        Logger.recordException(IllegalStateException("windSpeed is NaN"))
    }

    private fun updateColors() {
        val color = inspector.getContentColor()
        val alpha = inspector.getContentAlpha()
        // The arrow image is always tinted white, and only its alpha follows the style. The labels
        // take both the colour and the alpha.
        getWindView().getArrow().getImage().setColor(0xffffff)
        getWindView().getArrow().getImage().setAlpha(alpha)
        getWindView().getLabel().setMultColor(color)
        getWindView().getLabel().setAlpha(alpha)
        getWindView().getValueLabel().setMultColor(color)
        getWindView().getValueLabel().setAlpha(alpha)
        getWindView().getUnitLabel().setMultColor(color)
        getWindView().getUnitLabel().setAlpha(alpha)
    }

    private fun createWindView(): WindWidget {
        return WindWidget(inspector)
    }

    override fun prepare() {}
    override fun getView(): DisplayObject = getWindView()
    override fun applyColors() {
        updateColors()
    }

    override fun release() {}

    override fun update() {
        val weather: WeatherState = inspector.momentModel.momentWeather
        val wind = weather.wind
        var tmpString: String = ""
        val g: Float = wind.speed.getValue()
        var hasArrow: Boolean = false
        // With an error or no data, all three labels are hidden. hasArrow stays false, so the
        // arrow is hidden below as well.
        if (wind.error != null || !weather.hasData) {
            getWindView().getLabel().setVisible(false)
            getWindView().getValueLabel().setVisible(false)
            getWindView().getUnitLabel().setVisible(false)
        } else {
            getWindView().getValueLabel().setVisible(true)
            // Calm shows only the value label, with no speed, unit or arrow.
            if (wind.speed.calm) {
                getWindView().getLabel().setVisible(false)
                getWindView().getUnitLabel().setVisible(false)
                getWindView().getValueLabel().setText(LocaleManager.getString("Calm"))
            } else {
                // A NaN speed leaves tmpString empty and gets logged. The gust comparison with NaN
                // is then false, so no gust text is added either.
                if (!g.isNaN()) {
                    tmpString = UnitSystemManager.formatAspectWithUnit("wind_speed", abs(g), false)
                } else {
                    Clock.getMainThreadController().post { logWindError(wind) }
                }
                val g1: Float = wind.gusts.getValue()
                // Gusts are appended as a range only when they differ from the speed by more than
                // 0.01 and also format to different text. For example, a speed of 5 with gusts of
                // 5.004 shows the speed alone.
                if (!g1.isNaN() && abs(abs(g) - abs(g1)) > 0.01) {
                    val tmpMessage: String =
                        UnitSystemManager.formatAspectWithUnit("wind_speed", abs(g1), false)
                    if (tmpMessage != tmpString) {
                        tmpString += "-" + tmpMessage
                    }
                }
                val windUnit = UnitSystemManager.currentSystem().getUnit("wind_speed")
                val direction = wind.direction
                // A variable direction shows no arrow. The value label reads "Variable", and the
                // unit label carries the speed and the unit together.
                if (direction.variable) {
                    getWindView().getLabel().setVisible(false)
                    getWindView().getUnitLabel().setText(tmpString + " " + UnitSymbols.getPostfix(windUnit!!))
                    getWindView().getUnitLabel().setVisible(true)
                    getWindView().getValueLabel().setText(LocaleManager.getString("Variable"))
                } else {
                    val degrees: Float = direction.getDegrees()
                    // Converts degrees to radians for the arrow, so 90° gives about 1.571.
                    getWindView().getArrow().setAngle((degrees * PI / 180.0f).toFloat())
                    getWindView().getUnitLabel().setText(UnitSymbols.getPostfix(windUnit!!))
                    getWindView().getUnitLabel().setVisible(true)
                    // With a fixed direction, the value label shows the compass direction, the
                    // label shows the speed and the unit label shows only the unit.
                    getWindView().getValueLabel().setText(WeatherFormatter.compassDirection(degrees, true, false))
                    getWindView().getLabel().setText(tmpString)
                    getWindView().getLabel().setVisible(true)
                    hasArrow = true
                }
            }
        }
        getWindView().getArrow().setVisible(hasArrow)
        updateColors()
        getWindView().invalidate()
    }
}
