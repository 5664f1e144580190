/*
 * Each timer tick calls requestStop, which runs spawnCloudIfNeeded on the cloud field's
 * CloudManager, and then rearms the timer with a new random delay. requestPlay runs scheduleSpawns
 * instead, but only for cloudy weather while the host plays. Both requests pass through
 * runWhenReady, whose first call starts the atlas load and keeps that action to run once the atlas
 * is installed. The timer runs only while effects are enabled, as tracked from landscape change
 * events, and while setActive(true) is in effect.
 */
package app.clouds

import landscape4.UpdateDelta
import app.layers.RandomUtils
import app.time.DelayTimer
import app.util.DelayRange
import platform.ExecutionMode
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.lib.mp.pixi.TextureAtlasLoadTask

/**
 * Loads the cloud clip atlas on first request and starts clip animations on the clouds
 * at random intervals while the box is visible and active.
 */
class CumulusController(val cumulusBox: CumulusBox) {
    private var cloudLoader: TextureAtlasLoadTask? = null
    private var onLoaded: ExecutionMode? = null
    private var boxVisible = false
    private var active = false

    private val timer = DelayTimer(1000)

    private val weatherListener = ObjectEventListener<Any?> {
        // Each onChange event is expected to be a DeltaEvent carrying an UpdateDelta, since the
        // cast throws otherwise. Only deltas with all set re-read whether effects are enabled.
        val delta = (it as DeltaEvent).delta as UpdateDelta
        if (delta.all) {
            val weather = cumulusBox.landscapeContext.isEffectsEnabled()
            setBoxVisible(weather)
        }
    }

    private val timerListener = ObjectEventListener<Any?> {
        requestStop()
        restartTimer()
    }

    private val stopAction = ExecutionMode {
        cumulusBox.getCloudField().getHelper().spawnCloudIfNeeded()
    }

    private val playAction = ExecutionMode {
        if (isWeatherCloudy()) {
            if (stageHost.isPlay()) {
                cumulusBox.getCloudField().getHelper().scheduleSpawns()
            }
        }
    }

    /**
     * After cancellation or a failed load the atlas is not installed and the pending action is
     * dropped.
     */
    private val loadFinishedListener = Task2.FinishCallback { _ ->
        val loader = cloudLoader ?: error("Required value was null.")
        if (loader.isCancelled() || loader.error != null) return@FinishCallback
        // The atlas is installed before the kept action runs, because CloudManager.spawnCloud
        // reads it.
        cumulusBox.getCloudField().getHelper().atlas = loader.requireAtlas()

        onLoaded?.run()
    }


    private val stageHost: CloudHost
        get() = cumulusBox.getCloudField()

    init {
        timer.tickEvent.addListenerNow(timerListener)
        val landscape = cumulusBox.landscapeContext
        landscape.onChange.addListenerNow(weatherListener)
        setBoxVisible(landscape.isEffectsEnabled())
    }

    private fun runWhenReady(action: ExecutionMode) {
        val loader = cloudLoader
        if (loader == null) {
            loadClouds(action)
            return
        }
        // Requests made while the load is running are dropped rather than queued, and after a load
        // error every request is dropped.
        if (loader.isRunning()) return
        if (loader.error != null) return
        action.run()
    }

    private fun isWeatherCloudy(): Boolean {
        val s = cumulusBox.landscapeContext.weather.sky.clouds.value
        return s == "partlyCloudy" || s == "fair" || s == "mostlyCloudy"
    }

    private fun loadClouds(action: ExecutionMode) {
        if (cloudLoader != null) return

        onLoaded = action
        val renderer = cumulusBox.requireStage().renderer
        val loader = TextureAtlasLoadTask(renderer, "landscape/sky/amelie_clouds", 4)
        loader.onFinishCallback = loadFinishedListener
        loader.start()
        cloudLoader = loader
    }

    private fun restartTimer() {
        // The drawn value is scaled by 1000 and truncated, so a draw of 1.5 gives a delay of 1500.
        val delay = (RandomUtils.randomFloatInRange(DelayRange(0f, 2400f)) * 1000).toLong()
        timer.delay = delay
        timer.start()
    }

    private fun setBoxVisible(value: Boolean) {
        if (boxVisible == value) return
        boxVisible = value
        updateTimer()
    }

    private fun updateTimer() {
        val z = boxVisible && active
        // The timer should run exactly when the box is both visible and active. If it already
        // matches, a running timer keeps its current delay.
        if (timer.isRunning() == z) return
        when {
            z -> restartTimer()
            else -> timer.stop()
        }
    }

    companion object {

    }

    fun dispose() {
        timer.tickEvent.unsubscribe(timerListener)
        cumulusBox.landscapeContext.onChange.unsubscribe(weatherListener)

        cloudLoader?.cancel()
    }

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        updateTimer()
    }

    fun requestPlay() {
        runWhenReady(playAction)
    }

    fun requestStop() {
        runWhenReady(stopAction)
    }
}
