/*
 * Waits for the user to pick a fixed home location, highlighting the header's location title until
 * one exists. onStart bails out with a logged exception if a home is already fixed; otherwise it
 * subscribes locationListener to the location manager's geo events, and the first event that finds
 * a fixed home id finishes the guide. The highlight is created through the GL thread controller,
 * and timer3, restarted on deactivation while no home is fixed, re-creates the highlight on its
 * tick if it is missing. onFinish unsubscribes the geo listener, stops timer3 and releases the
 * button reference.
 */
package app.guide

import app.header.HeaderLocationButton
import app.analytics.Logger
import rs.core.print
import rs.core.event.ObjectEventListener
import app.time.DelayTimer
import yo.lib.mp.model.YoModel

class InitialLocationSearchGuide(host: GuideController) : Guide(host) {
    /**
     * Stopped in onActivated and onFinish; its ticks reach timerListener, which init registers.
     */
    private val timer3 = DelayTimer(5000, 1)
    /**
     * Holds the highlighted header title; createController requires it to be null, while
     * ensureController leaves it alone once set.
     */
    private var buttonController: HeaderLocationButton? = null

    private fun onHomeSelected() {
        print("InitialLocaitonSearchGuide.onHomeSelected()")
        finish()
    }

    override fun onDispose() {
    }

    override fun onFinish() {
        YoModel.locationManager.geoEvent.remove(locationListener)
        if (timer3.isRunning) {
            timer3.stop()
        }
        controller.glThreadController.remove { onRelease() }
    }

    override fun onActivated() {
        timer3.stop()
    }

    override fun onDeactivated() {
        val lm = YoModel.locationManager
        if (lm.getFixedHomeId() == null) {
            timer3.cancel()
            timer3.start()
        }
    }

    override fun onStart() {
        val locationManager = YoModel.locationManager
        if (locationManager.getFixedHomeId() != null) {
            Logger.logException(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            finish()
            return
        }

        locationManager.geoEvent.add(locationListener)

        controller.glThreadController.remove { createController() }
    }

    private fun createController() {
        if (isFinished) return
        if (buttonController != null) throw RuntimeException("unexpected state, myButtonController != null")
        buttonController =
            checkNotNull(view().header.regularTitle).apply {
                enterHighlight()
            }
    }

    private fun onRelease() {
        if (isFinished) return
        buttonController?.apply {
            buttonController = null
        }
    }

    private val timerListener = object: ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val timer3 = event as DelayTimer
            onTimerTick(timer3)
        }

        fun onTimerTick(event: DelayTimer) {
            controller.glThreadController.remove { ensureController() }
        }

        private fun ensureController() {
            if (isFinished) return
            // Unlike createController, a second call here is a no-op rather than an error.
            if (buttonController != null) return
            buttonController = checkNotNull(view().header.regularTitle).apply {
                enterHighlight()
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so timerListener is already
     * built here; moving this block above it would register null.
     */
    init {
        timer3.tickEvent.add(timerListener)
    }

    private val locationListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            if (YoModel.locationManager.getFixedHomeId() != null) {
                onHomeSelected()
            }
        }
    }

}
