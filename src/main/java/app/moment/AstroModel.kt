/*
 * Keeps the sun and moon state for a MomentModel's moment and location, and recomputes it only
 * when asked. Location events and moment changes call invalidate, which clears the validated flag
 * and sets astroChanged in the model's pending delta. MomentModel.validate later calls
 * ensureComputed, which runs the calculator once per invalidation and then reapplies any
 * overrides. While the model is active and moon watching is on, a 5-second DelayTimer keeps
 * invalidating and requesting validation; it runs only while the moment is live. sunTimes works
 * apart from this, sampling the whole local day with its own calculator.
 */
package app.moment

import app.astro.PolarDayCheck
import astro.SolarPositionCalc
import astro.SunMoonState
import astro.SunTimes
import app.astro.TwilightSettings
import runtime.Clock
import app.time2.NameHashes
import app.time.DelayTimer
import app.time.Moment
import app.time.TimeUtils
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener

class AstroModel(private val momentModel: MomentModel) {
    /**
     * refresh assigns this from the calculator's state, and setActive(true) runs refresh first;
     * isNight needs it set, and toString prints "null" until then.
     */
    lateinit var sunMoonState: SunMoonState
    private val astro by lazy { SolarPositionCalc() }
    private var phaseOverride: Double = Double.NaN
    private var sunAltitudeOverride: Float = Float.NaN
    private var validated = false
    private var active = false
    private var moonWatchEnabled = false
    private var moonTicker: DelayTimer? = null

    /**
     * Passing the current value does nothing, so the listeners are never hooked twice. On
     * activation the ticker is created first, refresh fills sunMoonState, invalidate flags the
     * delta, and only then are the listeners connected so that later changes invalidate again.
     */
    fun setActive(v: Boolean) {
        if (this.active == v) return
        this.active = v
        updateTicker()
        if (v) {
            refresh()
            invalidate()
            this.momentModel.location.events.connectFunction(this.invalidateListener)
            this.momentModel.moment.changeEvent.addListener(this.momentListener)
            return
        }
        this.momentModel.location.events.disconnectFunction(this.invalidateListener)
        this.momentModel.moment.changeEvent.removeListener(this.momentListener)
    }

    fun setMoonWatchEnabled(v: Boolean) {
        if (this.moonWatchEnabled == v) return
        this.moonWatchEnabled = v
        updateTicker()
    }

    /**
     * Sunrise and sunset of the moment's local day at the location, found by sampling the sun's
     * elevation every 6 minutes against the apparent horizon of its upper edge (-0.8333 degrees).
     */
    val sunTimes: SunTimes
        get() {
            val info = this.momentModel.location.getInfo() ?: return SunTimes(Double.NaN, Double.NaN)
            val moment = this.momentModel.moment
            val calc = SolarPositionCalc()
            var sunrise = Double.NaN
            var sunset = Double.NaN
            var prev = Double.NaN
            // Samples i = 0..240 cover 0 to 24 hours after the local day start in 0.1 h steps, and
            // the result is in hours after that start. Only the first rising and the first setting
            // crossing count; a day with no crossing, or no location info, leaves NaN. Example: e
            // = -0.3 at 5.0 h and 0.2 at 5.1 h give sunrise 5.1 - 0.1 * 0.2 / 0.5 = 5.06 h.
            for (i in 0..240) {
                val hours = i / 10.0
                calc.setTime(TimeUtils.toUtc(moment.getDayStart() + (hours * 3600000L).toLong(), moment.getTimeZone()))
                val e = calc.getSunPosition(info.getEarthPosition()).elevation + 0.8333
                // The crossing is placed between the two samples by linear interpolation.
                if (i > 0 && prev < 0 && e >= 0 && sunrise.isNaN()) sunrise = hours - 0.1 * e / (e - prev)
                if (i > 0 && prev >= 0 && e < 0 && sunset.isNaN()) sunset = hours - 0.1 * e / (e - prev)
                prev = e
            }
            return SunTimes(sunrise, sunset)
        }

    fun isNight(): Boolean {
        ensureComputed()
        return sunMoonState.sun.elevation < 0.0
    }

    fun setPhaseOverride(v: Double) {
        if (phaseOverride == v) return
        phaseOverride = v
        refresh()
    }

    fun invalidate() {
        this.validated = false
        this.momentModel.getOrCreateDelta().astroChanged = true
    }

    fun deactivate() {
        setActive(false)
    }

    private fun updateTicker() {
        // The timer exists exactly when the model is active and moon watching is on, so the early
        // return means a ticker is present whenever the disabling branch runs.
        val active = this.active && this.moonWatchEnabled
        val ticker = this.moonTicker
        val have = ticker != null
        if (have == active) return
        if (!active) {
            if (ticker == null) throw IllegalStateException("Required value was null.".toString())
            ticker.tickEvent.removeListener(this.tickListener)
            ticker.stop()
            this.moonTicker = null
        } else {
            // The new timer is not started here; updateFromMoment starts it, and only while the
            // moment is live.
            val ticker = DelayTimer(5000L)
            ticker.tickEvent.addListener(this.tickListener)
            this.moonTicker = ticker
        }
    }

    private fun updateFromMoment() {
        // Without location info nothing is computed, but ensureComputed still marks the state
        // validated until the next invalidate.
        val info = this.momentModel.location.getInfo() ?: return
        val gmt = this.momentModel.moment.currentGmt
        this.astro.setTime(gmt)
        this.astro.compute(info.getEarthPosition())
        // Overrides are written over each fresh result, so they survive every recompute.
        if (!sunAltitudeOverride.isNaN()) this.sunMoonState.sun.elevation = this.sunAltitudeOverride.toDouble()
        if (!phaseOverride.isNaN()) this.sunMoonState.phase = this.phaseOverride
        val ticker = this.moonTicker
        // Each computation restarts the 5-second delay, so a tick comes 5 s after the last update;
        // a moment that is not live leaves the timer stopped.
        if (ticker != null) {
            ticker.stop()
            if (!this.momentModel.moment.isLive()) return
            ticker.start()
        }
    }

    fun ensureComputed() {
        if (this.validated) return
        updateFromMoment()
        this.validated = true
    }

    fun refresh() {
        this.sunMoonState = this.astro.state
        val override = phaseOverride
        if (!override.isNaN()) {
            this.sunMoonState.phase = override
        }
        invalidate()
    }

    fun isSunsetWatching(): Boolean {
        // Reads the calculator's last computed state without calling ensureComputed. It is true
        // when the sun is below the configured sunsetWatchingStart elevation and above
        // civilianTwilight, and it is never true during polar day.
        val dataSun = this.astro.state.sun
        return !isPolarDay() && dataSun.elevation < TwilightSettings.config().getValue("sunsetWatchingStart").toDouble() && dataSun.elevation > TwilightSettings.config().getValue(
            "civilianTwilight"
        ).toDouble()
    }

    fun isPolarDay(): Boolean {
        return PolarDayCheck.check(this.astro.state.sun)
    }

    override fun toString(): String {
        if (!::sunMoonState.isInitialized) {
            return "null"
        }
        val h = NameHashes.indent(sunMoonState.sun.toString())
        val m = "${sunMoonState.moon}\nphase ${sunMoonState.phase}\ngrows ${sunMoonState.grows}"
        val v = "sun \n${h}\nmoon \n${NameHashes.indent(m)}"
        return v.toString()
    }

    private val invalidateListener: (DeltaEvent) -> Unit = { event ->
        this.invalidate()
    }
    private val momentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            invalidate()
        }
    }
    private val tickListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            invalidate()
            momentModel.requestValidate()
            // Each tick invalidates, schedules MomentModel's validate and asks the current clock's
            // task queue to apply; it throws if no Clock is current.
            val threadHost = Clock.current() ?: throw IllegalStateException("Required value was null.".toString())
            threadHost.taskQueue.scheduleApply()
        }
    }
}
