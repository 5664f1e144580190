/*
 * Keeps a widget's weather-age text current. refreshViews writes the age into update_time and
 * re-arms a one-shot timer for just past the next whole minute of that age; each tick asks the
 * host for an update and re-arms it. subscribe attaches the listener; unsubscribe detaches it and
 * stops the timer.
 */
package tj

import android.widget.RemoteViews
import app.weather2.WeatherFormatter
import rs.core.event.ListenerFactory
import app.time.DelayTimer
import yo.app.R
import yo.widget.WidgetController

class ClockWidgetController(host: WidgetController) : ThreadController(host) {

    private val updateListener =
        ListenerFactory.fromLambda { timer: DelayTimer ->
            host.requestUpdate()
            scheduleNextUpdate()
        }
    private val ticker = DelayTimer(1000)

    private fun updateTimeText(views: RemoteViews?) {

        if (views == null) return
        var weather = host.locationHolder.monitor.momentWeather
        var text = WeatherFormatter.formatAge(weather.updateTime.value)
        views.setTextViewText(R.id.update_time, text)
    }

    private fun scheduleNextUpdate() {
        val moment = host.locationHolder.monitor
        val weather = moment.momentWeather
        ticker.stop()
        var age = WeatherFormatter.weatherAge(weather)
        // A result of -1 leaves the timer stopped, because stop already ran above.
        if (age == -1L) return
        // tick again just after the next full minute of the weather age
        val deltaSec = 60L
        val mod = age % deltaSec
        // For an age of 125, mod is 5, delay is 55 and the timer waits (1 + 55) * 1000 = 56000 ms.
        val delay = deltaSec - mod
        val msec = (1 + delay) * 1000
        ticker.setDelay(msec)
        ticker.start()
    }

    override fun subscribe() {
        ticker.tickEvent.addListener(updateListener)
    }

    override fun unsubscribe() {
        ticker.tickEvent.unsubscribe(updateListener)
        ticker.stop()
    }

    override fun refreshViews(views: RemoteViews?) {
        updateTimeText(views)
        scheduleNextUpdate()
    }
}
