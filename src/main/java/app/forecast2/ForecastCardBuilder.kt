/*
 * Turns the current forecast, offset and unit into a ForecastCard. build() swaps in a fresh card
 * and runs four steps that fill it. Each step writes its own fields, so their order does not
 * change the result. When forecast is null, every step returns at once and the card keeps its
 * defaults.
 */
package app.forecast2

import android.graphics.Color
import debug.DebugFlags
import app.locale.LocaleManager
import app.time.TimeUtils
import app.weather2.WeatherFormatter
import yo.app.R

class ForecastCardBuilder {
    var forecast: DailyForecast? = null
    var offset: Float = 0f
    var unit: String = "?"
    /**
     * Replaced on every build, so a card returned earlier is not changed by a later build.
     */
    private var card: ForecastCard = ForecastCard()

    private fun applyTomorrowTrend() {
        val day = forecast ?: return
        var text = LocaleManager.getString("Warming expected tomorrow")
        var icon = R.drawable.ic_tem_rise

        // cooling?
        if (day.temperature < day.tomorrowTemperature) {
            text = LocaleManager.getString("Cooling expected tomorrow")
            icon = R.drawable.ic_tem_fall
        }

        card.topText = text
        card.temperature = icon
    }

    private fun applyIconAndColor() {
        val day = forecast ?: return
        var icon = R.drawable.ic_tem_rise_notification

        // cooling?
        if (day.temperature < day.tomorrowTemperature) {
            icon = R.drawable.ic_tem_fall_notification
        }

        // hot: rising and at least 25 degrees
        var hot = ((day.temperature > day.tomorrowTemperature) && (day.temperature >= 25))
        // cool: falling and below zero
        val cool = ((day.temperature < day.tomorrowTemperature) && (day.temperature < 0))
        // with the flag set, any rise above zero counts as hot
        if (DebugFlags.enabled && ((day.temperature > day.tomorrowTemperature) && (day.temperature > 0))) {
            hot = true
        }

        var color: Int = Color.parseColor("#8b9faf")
        // hot and cool need opposite comparisons, so at most one holds; when neither holds, the
        // first color stays.
        if (cool) {
            color = Color.parseColor("#54a0c7")
        } else if (hot) {
            color = Color.parseColor("#e88f5f")
        }

        card.iconRes = icon
        card.color = color
    }

    private fun applyBottomText() {
        val day = forecast ?: return
        val text = WeatherFormatter.formatTemperatureValue(day.temperature, true, true)
        // unit stays "?" unless the caller sets it before build.
        card.bottomText = LocaleManager.formatString("About {0}", text) + " " + unit
    }

    private fun applyTimeText() {
        val day = forecast ?: return
        val moment = TimeUtils.applyOffset(day.time, offset)
        // A null result leaves timeText empty.
        val timeText = TimeUtils.formatTimeHm(moment) ?: return

        card.timeText = timeText
    }

    fun build(): ForecastCard {
        card = ForecastCard()
        applyTomorrowTrend()
        applyIconAndColor()
        applyBottomText()
        applyTimeText()
        return card
    }

    companion object
}
