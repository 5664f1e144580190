/*
 * Binds a Moment and its weather, astro and season sub-models to one location and thread. Changes
 * from the location or the sub-models are recorded into one pending MomentDelta through
 * getOrCreateDelta, which also resumes validateTask. validate then brings the sub-models up to
 * date and dispatches that delta as a single DeltaEvent on deltaEvent. Construction ends with
 * setActive(true), so a new model is subscribed at once and its first pass reports allChanged.
 */
package app.moment

import app.location2.Location3
import app.location2.RefreshFlags
import runtime.Clock
import app.time.Moment
import app.weather2.WeatherState
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.Task2
import rs.core.thread.ThreadBoundJob
import rs.core.thread.ThreadController

class MomentModel(var location: Location3, private val name: String) {
    var deltaEvent = FunctionSignal()
    val moment = Moment()
    val momentWeather = WeatherState()
    val weatherModel = MomentWeatherController(this, this.momentWeather)
    val astroModel = AstroModel(this)
    val seasonModel = SeasonModel(this)
    /** The special days and actor count the landscapes showing this model follow. */
    val settings = LandscapeSettings(this)
    private val instanceId = ++instanceCounter
    /**
     * This is the thread that was current at construction; validate logs a severe message if it
     * runs on another thread, but it still goes on.
     */
    private val thread: ThreadController? = Clock.current()
    private var pendingDelta: MomentDelta? = null
    private var lastDeltaEvent: DeltaEvent? = null
    private var scheduledTask: Task2? = null
    private var active = false

    /**
     * Must run on the location's thread. Every change made before the next validate goes into the
     * same delta, and each call resumes validateTask so that a pass is pending.
     */
    fun getOrCreateDelta(): MomentDelta {
        this.location.thread.assertThread()
        var delta = this.pendingDelta
        if (delta == null) {
            delta = MomentDelta()
            this.pendingDelta = delta
        }
        this.validateTask.resume()
        return delta
    }

    fun markLocationChanged() {
        getOrCreateDelta().allChanged = true
    }

    fun requestValidate() {
        this.validateTask.schedule()
    }

    /** Marks the moment changed after it was set from outside; [update] then dispatches the delta. */
    fun invalidate() {
        getOrCreateDelta().momentChanged = true
    }

    /** Runs a pending validate now instead of on the thread's next turn. */
    fun update() {
        requestValidate()
    }

    /**
     * The deltaEvent listeners are removed first, so nothing is notified during teardown; the
     * validate job is cancelled and flushed before the sub-models are disposed.
     */
    fun dispose() {
        this.scheduledTask?.cancel()
        this.scheduledTask = null
        this.deltaEvent.removeAll()
        setActive(false)
        this.validateTask.cancel()
        this.validateTask.flush()
        this.weatherModel.dispose()
        this.momentWeather.dispose()
        this.astroModel.deactivate()
        this.seasonModel.dispose()
    }

    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        // The moment's relative flag and time zone are re-synced only when location info exists;
        // without it the moment keeps its old settings.
        if (active && this.location.getInfo() != null) {
            this.moment.setRelative(location.hasGeoFix)
            this.moment.setTimeZone(location.getTimeZone())
            this.moment.notifyChanged()
        }
        this.weatherModel.setActive(active)
        this.astroModel.setActive(active)
        this.seasonModel.setEnabled(active)
        if (!active) {
            this.location.events.removeListener(this.deltaListener)
        } else {
            this.location.events.addListener(this.deltaListener)
            // allChanged makes the first validate after activation report everything.
            getOrCreateDelta().allChanged = true
        }
    }

    private fun validate() {
        if (this.thread != Clock.current()) {
            severe("Thread mismatch")
        }
        // The sub-models are updated before the event goes out, so listeners read current weather,
        // astro and season values.
        this.weatherModel.updateOnce()
        this.astroModel.ensureComputed()
        this.seasonModel.ensureState()
        // With no pending delta, validate logs and dispatches nothing. Otherwise the delta is
        // cleared before dispatch, so changes made by listeners start a new delta.
        val delta = this.pendingDelta
        if (delta == null) {
            severe("MomentModel.validate(), delta is null, uin=${this.instanceId}")
            return
        }
        val event = DeltaEvent(Event.changeType(), delta)
        this.lastDeltaEvent = event
        this.pendingDelta = null
        this.deltaEvent.dispatch(event)
    }

    fun isNight(): Boolean {
        return this.astroModel.isNight()
    }

    override fun toString(): String {
        return "Moment...\n${this.moment}\nMomentWeather...\n${this.momentWeather}\n"
    }

    private val deltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The location's delta is cast to RefreshFlags. When all or info changed and location
            // info is present, the moment is re-synced and the flags are kept as locationDelta.
            // Missing info returns early, which also skips the weather check below.
            val data = value.delta as RefreshFlags
            if (data.allChanged || data.infoChanged) {
                if (location.getInfo() == null) return

                moment.setRelative(location.hasGeoFix)
                moment.setTimeZone(location.getTimeZone())
                moment.notifyChanged()
                getOrCreateDelta().locationDelta = data
            }
            if (data.weatherChanged != null) {
                getOrCreateDelta().allChanged = true
            }
        }
    }
    private val validateTask =
        ThreadBoundJob(::validate, "MomentModel.validate(), name=${this.name}, uin=${this.instanceId}")

    companion object {
        private var instanceCounter = 0L
    }

    /**
     * This block runs after every property above is initialized, including deltaListener and
     * validateTask, which setActive(true) needs; placed earlier, it would reach them before they
     * were set.
     */
    init {
        setActive(true)
    }
}
