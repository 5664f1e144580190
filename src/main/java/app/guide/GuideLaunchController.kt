/*
 * Ties the window's HUD swipe tutorial to a guide lifecycle. Launching posts to the GL thread,
 * which configures and starts the window's TutorialHudSwipeController. The tutorial's finish event
 * comes back to the main thread, where this guide finishes unless it is already finishing.
 * Disposal stops the tutorial on the GL thread. The companion tracks the live instance and decides
 * availability from swipe history and install age.
 */
package app.guide

import runtime.Clock
import debug.DebugFlags
import app.analytics.Logger
import app.window.AppWindow
import rs.core.event.ObjectEventListener
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions

class GuideLaunchController(host: GuideController) : TimedGuide(host) {
    private var guide: TutorialHudSwipeController? = null
    private var index = 0

    /**
     * Only one instance is expected at a time; a second one logs an exception but still replaces
     * ourInstance, which onDispose clears.
     */
    init {
        if (ourInstance != null) {
            Logger.logException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    private val listener = object : ObjectEventListener<Any?> {

        override fun onEvent(e: Any?) {
            val guide = guide ?: throw IllegalStateException("Required value was null.")
            // Unsubscribes so that a later finish of the window's tutorial controller no longer
            // reaches this guide.
            guide.finishedEvent.unsubscribe(this)
            val t = Clock.mainThread
            t.post { showIfAllowed() }
        }
    }

    override fun onLaunch() {
        val window = this.controller
        window.glThreadController.post { attachGuide(window) }
    }

    override fun onDispose() {
        super.onDispose()
        controller.glThreadController.post { disposeGuide() }
        ourInstance = null
    }

    /**
     * Read in attachGuide as the forced mode, so it must be set before the launch's GL post runs.
     */
    fun setIndex(value: Int) {
        index = value
    }

    private fun showIfAllowed() {
        if (finishRequested) {
            return
        }
        if (finished) {
            return
        }
        finish()
    }

    private fun attachGuide(window: AppWindow) {
        // Skips attaching when the guide finished before the GL thread reached the post.
        if (finished) {
            return
        }
        val guide = window.tutorialHudSwipeController
        this.guide = guide
        guide.setForcedMode(index)
        guide.finishedEvent.addListenerNow(listener)
        guide.start()
    }

    private fun disposeGuide() {
        this.guide?.stopIfRunning()
        this.guide = null
    }

    companion object GuideAvailabilityChecker {

        private var ourInstance: GuideLaunchController? = null

        val isAvailable: Boolean get() {
                val gos = GeneralOptions
                val done = gos.isWasHudSwipedUp && gos.isWasHudSwipedDown
                if (done) {
                    return false
                }
                if (gos.isTutorialSwipeDownComplete) {
                    return false
                }
                if (gos.isTutorialSwipeDownCancelled) {
                    return false
                }
                // For example, at 14 install days this gives false unless the debug flag is set;
                // at 15 it gives true.
                val days = AppOptions.getInstallDays()
                val result = (days >= 15L) || DebugFlags.ignoreInstallAge
                return result
            }
    }
}
