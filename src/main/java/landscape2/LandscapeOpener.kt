/*
 * Binds a landscape to a ScreenController (nest) and keeps the nest's play state, parallax tilt
 * and option flags in step with it. attachLandscape hands the landscape to the nest and subscribes
 * to the nest's landscapeChange and to the landscape's onFinishSignal. It also posts two
 * main-thread steps that listen to tilt angles and option changes. detach undoes these
 * subscriptions. Pause requests are counted, and the nest plays only when every beginPause has
 * been balanced by an endPause. Each landscape that becomes current bumps its open counter.
 * Subclasses supply the tilt controller and the pause step.
 */
package landscape2

import landscape4.LandscapeContext
import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import rs.core.print
import rs.core.severe
import platform.ExecutionMode
import runtime.Clock
import app.sensor.tilt.TiltSensorController
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

abstract class LandscapeOpener(val nest: ScreenController, private val context: LandscapeContext) {
    private var landscape: Landscape? = null
    private var started = false

    /**
     * Set by detach. Posted callbacks and listeners check it so that work queued before detach
     * does nothing afterwards.
     */
    protected var released = false

    /**
     * Holds value > 0 while the landscape has to be paused.
     */
    private var playCounter = 0

    private val navigationEvents = CallbackHolder()

    /**
     * Connected to the current landscape's onFinishSignal, and moved to the new landscape on every
     * switch.
     */
    private val landscapeChangeListener = { buddy: Any? ->
        updateParallax()
    }

    /**
     * Re-applies the options each time the general options change, unless the opener has been
     * detached.
     */
    private val onPlayChange = object : SimpleEventListener {
        override fun onEvent() {
            if (released) return
            applyRemoteOptions()
        }
    }

    /**
     * Tilt angle events are not handled directly: the parallax update is posted to the engine
     * thread of the nest context.
     */
    private val onLandscapeLoaded = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val threadController = nest.context.engine.threadController
            threadController.post { updateParallax() }
        }
    }

    /**
     * This handler is connected to the nests' event system.
     */
    private val nestEventHandler = { event: LandscapeEvent ->
        onLandscapeSwitched(event)
    }

    val landscapeEvents get() = navigationEvents

    val context3 get() = context

    /**
     * Does nothing while the view has zero width. Tilt is applied only while the horizon is
     * disabled.
     */
    private fun setParallaxOffset(x: Float, y: Float) {
        val landscape = nest.landscape.requireView()
        if (landscape.viewWidth == 0) return
        if (!landscape.isHorizonEnabled()) {
            landscape.setTilt(x, y)
        }
    }

    /**
     * Posted from attachLandscape, so it may run after detach, hence the released check. Options
     * are applied once before listening for further changes.
     */
    private fun onStart() {
        if (released) return
        applyRemoteOptions()
        YoModel.options.onChange.addListenerNow(onPlayChange)
    }

    /**
     * When the subclass provides no tilt controller, neither the parallax nor the angle
     * subscription is set up.
     */
    private fun subscribeToLandscape() {
        val landscapeTask = landscapeTask ?: return
        updateParallax()
        landscapeTask.angleEvent.addListenerNow(onLandscapeLoaded)
    }

    private fun unsubscribeFromLandscape() {
        landscapeTask?.angleEvent?.unsubscribe(onLandscapeLoaded)
    }

    protected open fun onLandscapeReleased(oldLandscape: Landscape) {
    }

    protected open fun onLandscapeAttached(landscape: Landscape) {
    }

    /**
     * The old landscape is disconnected and released before nest.landscape is adopted, so the old
     * signal can no longer trigger parallax updates.
     */
    private fun onLandscapeSwitched(event: LandscapeEvent) {

        landscape?.onFinishSignal?.disconnectFunction(landscapeChangeListener)

        landscape?.let {
            onLandscapeReleased(it)
        }

        landscape = nest.landscape
        landscape?.onFinishSignal?.connectFunction(landscapeChangeListener)
        notifyLandscapeOpened()
    }

    /**
     * Throws if no landscape is held. The id is read now, but the counter update is deferred to
     * the main thread.
     */
    private fun notifyLandscapeOpened() {
        onLandscapeAttached(landscape ?: throw IllegalStateException("Required value was null."))

        val landscapeId = nest.landscape.requireInfo().id
        Clock.getMainThreadController().post { incrementOpenCounter(landscapeId) }
    }

    /**
     * Skipped after detach. An id missing from the collection is logged with the id and ignored.
     * Otherwise, for example, a counter of 4 becomes 5 and is applied.
     */
    private fun incrementOpenCounter(landscapeId: String) {
        if (released) return

        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        if (landscapeInfo == null) {
            Logger.setExtra("landscapeId", landscapeId)
            severe("landscapeOpened(), landscapeInfo not found, skipped")
            return
        }

        val count: Int = landscapeInfo.getOpenCounter() + 1
        landscapeInfo.setOpenCounter(count)
        landscapeInfo.apply()
    }

    /**
     * Applies the remote config and the general options to the landscape context.
     */
    private fun applyRemoteOptions() {

        // All values are read on the calling thread. They are then written into nest.context
        // through an execution mode on the nest's thread controller, after the landscape has been
        // paused.
        val remoteConfig = YoModel.remoteConfig

        val options = GeneralOptions

        val funEnabled = options.funOptions.isEnabled
        // Parallax needs both the remote flag and the animate-photo option. A remote true with the
        // option off gives false.
        val parallaxEnabled = remoteConfig.getBoolean("photo_landscape_magic_parallax") && options.isAnimatePhotoLandscapes

        val medMask = remoteConfig.medMaskPercent

        pauseLandscape()
        nest.threadController.setExecutionMode(
            object : ExecutionMode {
                override fun run() {
                    val context = nest.context
                    context.funEnabled = funEnabled
                    context.parallaxEnabled = parallaxEnabled
                    context.medMaskPercent = medMask
                }
            })
    }

    private fun processNestEvent(event: LandscapeEvent) {
        val type: String? = null
        print("onLandscapeNestEvent(), e.type=$type")
        if (type == "openAlarmClock") {
            navigationEvents.callback()
        }
    }

    private fun updateParallax() {
        // Throws when the subclass has no tilt controller.
        val landscapeTask = landscapeTask ?: throw IllegalStateException("Required value was null.")

        val angles = landscapeTask.angles
        // With parallax disabled the tilt is reset to 0,0 even while paused. Otherwise the first
        // two angle values are applied only while playing.
        if (!nest.context.isParallaxEnabled()) {
            setParallaxOffset(0f, 0f)
            return
        }
        if (!nest.isPlay()) return

        setParallaxOffset(angles.data[0], angles.data[1])
    }

    protected abstract val landscapeTask: TiltSensorController?

    fun endPause() {
        // The counter changes even before attachLandscape. For example, one beginPause before
        // attaching leaves it at 1, so attachLandscape starts the nest paused.
        playCounter--
        if (!started) return
        // Restarts the nest thread on every endPause after attach, even when another pause is
        // still outstanding.
        nest.threadController.start()
        if (playCounter <= 0) nest.setPlay(true)
    }

    fun beginPause() {
        // Counting lets nested pauses overlap: two beginPause calls need two endPause calls before
        // play resumes.
        playCounter++
        if (!started) return
        if (playCounter > 0) nest.setPlay(false)
    }

    open fun attachLandscape(landscape: Landscape) {
        started = true
        val context = context
        val panel = context.stage
        // Throws when the stage manager has no layout.
        val controls = panel.manager.layout ?: throw IllegalStateException("Required value was null.")

        context.mediumFontStyle = controls.mediumFontStyle
        context.smallFontStyle = controls.smallFontStyle
        nest.setLandscape(landscape)
        nest.landscapeChange.connectFunction(nestEventHandler)
        // Plays only if no pause request is outstanding.
        nest.setPlay(playCounter == 0)

        // Both steps are posted to the main thread in this order, so the angle subscription is set
        // up before the options are first applied.
        Clock.getMainThreadController().post { subscribeToLandscape() }
        Clock.getMainThreadController().post { onStart() }

        // Holds the landscape as the nest now reports it. That is the landscape later disconnected
        // and released on a switch or on detach.
        this.landscape = nest.landscape
        this.landscape?.onFinishSignal?.connectFunction(landscapeChangeListener)

        notifyLandscapeOpened()
    }

    /**
     * Detach event handlers, but do not dispose resources here.
     */
    open fun detach() {
        // Set first, so callbacks already posted become no-ops. started is left as it was.
        released = true
        if (started) {
            nest.landscapeChange.disconnectFunction(nestEventHandler)
            Clock.getMainThreadController().post { unsubscribeFromLandscape() }
            val model = YoModel
            // onStart is posted, so the listener may not have been added yet when detach runs.
            if (model.options.onChange.containsListener(onPlayChange)) {
                model.options.onChange.unsubscribe(onPlayChange)
            }
        }
        val landscape = landscape
        if (landscape != null) {
            landscape.onFinishSignal.disconnectFunction(landscapeChangeListener)
            onLandscapeReleased(landscape)
            this.landscape = null
        }
    }

    /**
     * Called by applyRemoteOptions before new option values are handed to the nest thread.
     */
    protected abstract fun pauseLandscape()

}
