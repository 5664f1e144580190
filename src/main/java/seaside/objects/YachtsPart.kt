/*
 * Keeps a weather-dependent number of yachts on the sea during daylight hours. A FireMonitor
 * created on the clock in onStartShallow holds two daily events: "wake" at the sunrise hour and
 * "sleep" one hour after the sunset hour. Changes to it, and day or full updates, call
 * refreshYachts, which recomputes visibility and count. Any change clears all yachts and spawns
 * the full count again. A one-shot DelayTimer adds one yacht at a time while there are fewer
 * children than yachtCount, and removeYacht replaces a yacht whose run ended. onStartShallow must
 * come before onAttachShallow, since the timeline is required there and in onDetach.
 */
package seaside.objects

import app.time.DelayTimer
import app.time.FireEvent
import app.time.FireMonitor
import app.time.TimeUtils
import random.RandomSource
import util.Interpolation
import kotlin.math.abs
import landscape2.LandscapePart
import landscape4.UpdateDelta
import math.MathUtils
import rs.core.event.ObjectEventListener

class YachtsPart : LandscapePart() {
    val sea: Sea get() = parent as Sea
    /**
     * Cached result of shouldShowWake, compared in refreshYachts to detect changes.
     */
    private var wakeShown: Boolean = false
    /**
     * Target number of yachts. The live number is children.size.
     */
    private var yachtCount: Int = 0
    private var timeline: FireMonitor? = null
    private val timer = DelayTimer(1000, 1)
    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTimerEvent()
        }
    }
    private val timelineListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onTimelineEvent()
        }
    }

    private fun onTimelineEvent() {
        refreshYachts()
    }


    private fun onTimerEvent() {
        val yacht = createYacht()
        yacht?.placeBoat()
        rescheduleTimer()
    }


    private fun createYacht(index: Int = -1): Yacht? {
        var index = index
        // -1 means the channel is chosen by pickSpawnIndex.
        if (index == -1) index = pickSpawnIndex()
        val yacht = Yacht(index)
        val process = this
        process.addChild2(yacht)
        // A yacht whose attach produced no display object is discarded, and callers receive null.
        if (yacht.dob == null) {
            process.removeChild(yacht)
            return null
        }
        return yacht
    }

    private fun computeYachtCount(): Int {
        val weather = context2.getWeather()
        var temperature = weather.temperature.getValue()
        // An unknown temperature is treated as 10.
        if (java.lang.Float.isNaN(temperature)) temperature = 10f
        if (temperature <= 0) return 0
        // Temperature 1..30 maps onto 1..7 yachts. At 10 that is 1 + 9*6/29, about 2.86, which
        // rounds to 3. Any precipitation gives 0.
        val rawCount = Math.round(Interpolation.map(temperature, 1f, 30f, 1f, 7f))
        return if (!weather.sky.precipitation.isPrecipitating()) rawCount else 0
    }

    private fun shouldShowWake(): Boolean {
        val timeline = timeline ?: throw IllegalStateException("Required value was null.")
        val wakeState = timeline.getCurrentEvent()?.state
        // Yachts show only in the "wake" state with a nonzero count. With no current event they
        // stay hidden.
        return wakeState == "wake" && yachtCount != 0
    }

    private fun scheduleWakeEvents() {
        val sun = context2.getSeasonModel().getSunRiseSet()
        // A sunrise or sunset of 0 counts as missing. If either is missing, no events are set.
        val dawn = if (sun.riseGmt != 0L) TimeUtils.gmtToLocal(sun.riseGmt, sun.timeZone) else 0L
        val dusk = if (sun.setGmt != 0L) TimeUtils.gmtToLocal(sun.setGmt, sun.timeZone) else 0L
        val tt = ArrayList<FireEvent>()
        if (dawn != 0L && dusk != 0L) {
            tt.add(FireEvent(TimeUtils.getRealHourOfDay(dusk) + 1, "sleep"))
            tt.add(FireEvent(TimeUtils.getRealHourOfDay(dawn), "wake"))
        }
        val timeline = timeline ?: throw IllegalStateException("Required value was null.")
        timeline.setEvents(tt)
    }

    private fun spawnYachts() {
        val count = yachtCount
        // Each yacht of a fresh fleet gets a random X along its channel.
        for (i in 0 until count) {
            val yacht = createYacht()
            yacht?.placeBoat(true)
        }
    }

    fun removeYacht(yacht: Yacht?) {
        yacht?.dispose2()
        // After the finished yacht is disposed, one replacement enters at a channel edge if the
        // live count is below target.
        if (yachtCount > this.children.size) {
            val yacht1 = createYacht()
            yacht1?.placeBoat()
        }
    }

    private fun pickSpawnIndex(): Int {
        // Below 0.2 picks index 2 (20%), 0.2..0.6 picks index 1 (40%), and the rest picks index 0
        // (40%). Index 3 is never returned here.
        val random = RandomSource.instance.nextFloat()
        if (random < 0.2f) return 2
        if (random < 0.6f) return 1
        return 0
    }

    private fun rescheduleTimer() {
        val process = isLandscapePlaying()
        // The timer runs only while the landscape is playing, yachts are shown and the fleet is
        // short of its target.
        val p = process && wakeShown && yachtCount > this.children.size
        timer.stop()
        if (!p) {
            return
        }
        val s = viewScale
        // Wind 10 at viewScale 1 gives strength 5, so 1/5 * 50 * 1000 = 10000 ms, divided by 3
        // yachts gives 3333 ms. The clamp in getWaveStrength keeps the strength at least 0.8 in
        // magnitude.
        val period = (1f / abs(getWaveStrength() * s) * 50 * 1000 / yachtCount).toLong()
        timer.setDelay(period)
        timer.cancel()
        timer.start()
    }

    private fun refreshYachts() {
        // dirty records a change in visibility. A change in count alone also forces the rebuild
        // below.
        var dirty = false
        val wakeShown = shouldShowWake()
        if (this.wakeShown != wakeShown) {
            this.wakeShown = wakeShown
            dirty = true
        }
        var yachtCount = computeYachtCount()
        if (this.yachtCount != yachtCount) {
            this.yachtCount = yachtCount
        } else {
            if (!dirty) {
                return
            }
        }
        val process = this
        // A rebuild discards every current yacht, including ones mid-run.
        process.removeAllChildren()
        if (this.wakeShown) {
            spawnYachts()
        }
        rescheduleTimer()
    }

    fun getWaveStrength(): Float {
        var windStrength = context2.getWindSpeed()
        // Magnitudes below 4 are raised to 4 with the sign kept, and 0 becomes -4. Wind 2 gives
        // 0.8, and wind -10 gives -5, because the product with abs keeps the sign.
        if (abs(windStrength) < 4) {
            windStrength = if (windStrength > 0) 4f else -4f
        }
        return windStrength * abs(windStrength) * 0.05f
    }

    override fun onDetach() {
        val process = this
        process.removeAllChildren()
        val timeline = timeline ?: throw IllegalStateException("Required value was null.")
        timeline.changed.removeListener(timelineListener)
        timer.tickEvent.removeListener(timerListener)
        timer.stop()
    }

    override fun onDispose() {
        timeline?.dispose()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Sunrise and sunset move from day to day, so the events are rebuilt before refreshing.
        if (delta.allChanged || delta.dayChanged) {
            scheduleWakeEvents()
            refreshYachts()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        rescheduleTimer()
    }

    /**
     * The name "q" sends one yacht in at once from the edge of a randomly picked channel.
     */
    override fun matchesName(name: String?): Boolean {
        if (name == "q") {
            val yacht = createYacht(-1)
            yacht?.placeBoat()
            return true
        }
        return false
    }

    override fun onStartShallow() {
        timeline = FireMonitor(context2.clock)
    }

    override fun onAttachShallow() {
        // Events are set first so shouldShowWake reads today's state. The count is computed before
        // it because shouldShowWake also checks yachtCount.
        scheduleWakeEvents()
        yachtCount = computeYachtCount()
        wakeShown = shouldShowWake()
        if (wakeShown) {
            spawnYachts()
        }
        val timeline = timeline ?: throw IllegalStateException("Required value was null.")
        timeline.changed.addListener(timelineListener)
        timer.tickEvent.addListener(timerListener)
        rescheduleTimer()
    }
}
