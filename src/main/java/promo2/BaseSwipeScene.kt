/*
 * Drives one scripted landscape scene. On start it calls setPlaying(false), selects a location on
 * the main thread and hands off to the subclass's startLoading, then turns playing on after
 * several deferred passes of the GL worker queue. Subclasses call loadLandscape, which opens a
 * landscape and waits for any pending season load before the optional swipe track, onFinished and
 * the callback run. They also call loadDayAndForecast, which reads two stored weather JSON assets
 * into the location and commits each one. The getters at the end re-read through controller.window
 * on every access, so they always reflect what the window holds at that moment.
 */
package promo2

import app.window.AppWindow
import app.json.JsonDiskLoadTask
import kotlinx.serialization.json.JsonObject
import landscape2.Landscape
import app.location2.Location3
import app.moment.MomentModel
import rs.core.event.SimpleEventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import app.tablet.LandscapeHudScreen
import script.BaseTask
import app.time.TimeUtils
import app.time.DelayTimer
import runtime.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

/**
 * The cycler that started the scene; its window and locale bundle are reached through it.
 */
abstract class BaseSwipeScene(protected var controller: SceneCycler) : BaseTask() {
    /**
     * Set in startSequence's last deferred post, together with setPlaying(true), so subclasses
     * measuring elapsed time from it start near zero.
     */
    protected var startTime: Long = 0
    /**
     * Selected in complete only when animateOnShow is set; loadLandscape replaces it only when it
     * is given a non-null track.
     */
    private var swipeTrack = "daySwipe"
    private var animateOnShow = true

    /**
     * When non-null, start renames the selected location to the locale bundle's city name for this
     * value.
     */
    private var landscapeName: String? = null

    /**
     * Must eventually invoke callback, because the deferred chain that turns playing on is
     * scheduled only from inside that callback.
     */
    protected abstract fun startLoading(callback: () -> Unit)

    override fun start() {
        super.start()
        // Playing stays off until startSequence's deferred chain turns it on.
        setPlaying(false)

        val location = mainWindow.landscapeSession.momentModel.location

        // startSequence runs from select's callback, so onLoaded can run before loading has even
        // begun.
        Clock.mainThread().execute {
            location.select("2640729") { startSequence() }
            landscapeName?.let {
                val name = controller.localeBundle.getCityName(it)
                // requireInfo needs the location to already hold an info record; the manager is
                // then notified and pulsed so that the new name propagates.
                location.requireInfo().setName(name)
                val locationManager = YoModel.locationManager
                locationManager.notifyLocationChanged()
                locationManager.pulseWorker()
            }
            onLoaded()
        }
    }

    protected open fun onLoaded() {}
    protected override fun onFinished() {}

    /**
     * Both requests run as one CompositeTask, and callback fires from the composite's finish
     * callback.
     */
    fun loadDayAndForecast(currentName: String, forecastName: String, callback: () -> Unit) {
        val task = CompositeTask()

        task.add(createCurrentRequest(currentName))
        task.add(createForecastRequest(forecastName))
        task.setOnFinishCallbackFun { callback() }
        task.start()
    }

    protected fun loadLandscape(landscapeId: String, seasonId: String, track: String?, callback: () -> Unit) {
        if (track != null) swipeTrack = track
        val momentModel = mainWindow.landscapeSession.momentModel
        // The season is set before the open request is made.
        momentModel.seasonModel.setSeasonId(seasonId)

        val request = mainWindow.openLandscapeTask2(landscapeId, true)
        // A null request is treated as the landscape being ready now, so readiness is checked at
        // once; otherwise the check waits for the request's finish signal.
        if (request == null) {
            startWhenReady(callback)
            return
        }
        request.onFinishSignal.listen { startWhenReady(callback) }
    }

    fun setAnimateOnShow(v: Boolean) {
        animateOnShow = v
    }

    fun setLandscapeName(value: String?) {
        landscapeName = value
    }

    fun createCurrentRequest(name: String): JsonDiskLoadTask {
        val request = JsonDiskLoadTask("assets://weather/$name.js")
        request.setOnFinishCallbackFun { event ->
            val json = checkNotNull((event.task as JsonDiskLoadTask).loadedJson)
            // The stored observation's start time is moved to the current time, so the stored
            // weather reads as current.
            val currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(json, TimeUtils.getCurrentTime())
            val weatherModel = weatherModel
            weatherModel.weather.current.readJson(currentJson)
            // Every part is flagged as changed before commit, so listeners refresh everything.
            weatherModel.delta.all = true
            weatherModel.commit()
        }
        return request
    }

    fun createForecastRequest(name: String): JsonDiskLoadTask {
        val request = JsonDiskLoadTask("assets://weather/$name.js")
        request.setOnFinishCallbackFun { event -> onForecastLoaded(event) }
        return request
    }

    private fun onForecastLoaded(event: TaskEvent) {
        val json = checkNotNull((event.task as JsonDiskLoadTask).loadedJson)
        // Forecast times are shifted using domScale, which is the moment's time zone.
        val forecastJson: JsonObject = DebugWeatherUtil.adjustForecastDomStartTime(json, domScale)
        val weatherModel = weatherModel
        weatherModel.weather.forecast.readForecastJson(forecastJson)
        weatherModel.delta.all = true
        weatherModel.commit()
    }

    private fun startSequence() {
        startLoading({
            val thread = workerThread
            val q = thread.taskQueue
            // Start playing only after several deferred passes of the worker queue
            q.scheduleApply()
            q.post(
                {
                    q.scheduleApply()
                    q.post(
                        {
                            q.post {
                                q.post {
                                    q.post { startTime = Clock.now()
                                        setPlaying(true)
                                    }
                                }
                            }
                        }
                    )
                }
            )
        })
    }

    /**
     * The landscape's player is paused first. If a season load is pending, the listener removes
     * itself on the first event, so a later season change does not run the callback again.
     */
    private fun startWhenReady(callback: (() -> Unit)?) {
        val landscapeController = sceneRoot.landscapeController_
        landscapeController.player.pause()
        if (landscapeView.isSeasonLoading) {
            landscapeView.seasonSignal.addListener(object : SimpleEventListener {
                override fun onEvent() {
                    landscapeView.seasonSignal.removeListener(this)
                    complete(callback)
                }
            })
        } else {
            complete(callback)
        }
    }

    /**
     * onFinished runs before callback, so a subclass's cleanup runs ahead of whatever the callback
     * starts.
     */
    private fun complete(callback: (() -> Unit)?) {
        if (animateOnShow) {
            landscapeView.onTrackSelected(swipeTrack)
        }
        onFinished()
        if (callback != null) callback()
    }

    val workerThread: ThreadController
        get() = mainWindow.glThreadController

    val sceneRoot: LandscapeHudScreen
        get() = mainWindow.glView.screen

    val mainWindow: AppWindow
        get() = controller.window

    val landscapeView: Landscape
        get() = sceneRoot.getLandscape()

    val weatherModel: Location3
        get() = mainWindow.landscapeSession.location

    val weatherState: MomentModel
        get() = mainWindow.landscapeSession.momentModel

    val domScale: Float
        get() = weatherState.moment.zoneOffset

    /** The scene's frame clock: the script's timer. */
    protected val frameTimer: DelayTimer
        get() = timer

    /**
     * Each timer event is forwarded to onEnterFrame.
     */
    override fun onTimerEvent(timer: DelayTimer) {
        onEnterFrame(timer)
    }

    /** Called on each tick of the frame clock while the scene plays. */
    protected open fun onEnterFrame(e: DelayTimer) {
    }
}

/** The season the landscape loads with, chosen over the one of the date. */
private fun app.moment.SeasonModel.setSeasonId(seasonId: String) = setSeasonOverride(seasonId)

/** A season load is under way (requests not yet answered); seasonSignal fires when it ends. */
private val Landscape.isSeasonLoading: Boolean
    get() = isSeasonLoadRequested

/** The moment's time zone, in hours from GMT. */
private val app.time.Moment.zoneOffset: Float
    get() = getTimeZone()

/** A stored current weather answer read as the location's current weather (the path a METAR record takes). */
private fun app.weather.CurrentWeather.readJson(json: JsonObject) = setMetar(json)

/** A stored forecast answer read as the location's forecast. */
private fun app.weather.ForecastWeather.readForecastJson(json: JsonObject) = setJson(json)

/** Everything about the location changed. */
private var app.location2.RefreshFlags.all: Boolean
    get() = allChanged
    set(value) {
        allChanged = value
    }

/** Sends the location's pending delta to its listeners. */
private fun Location3.commit() = fireStateChange()

/** The controller that opens the landscapes in the HUD's nest. */
private val LandscapeHudScreen.landscapeController_: controller.LandscapeController
    get() = landscapeController

/** The landscape that plays in the nest. */
private val controller.LandscapeController.player: Landscape
    get() = screen.landscape

/**
 * Clearing isPlay stops playback; startWhenReady does this before it waits for the season.
 */
private fun Landscape.pause() {
    isPlay = false
}
