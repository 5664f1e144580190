/*
 * Walks the user to the landscape button and then into the landscape organizer. onLaunch arms a
 * timer and, on the GL thread, shows a ButtonGuideController pointing at the view's landscape
 * button. When that closes, control moves to the main thread, where the organizer is opened with
 * extras built from the setters. The guide ends when the organizer returns, when the button guide
 * reports a cancel action, or on a skip. The cancelled flag is set by the button guide event or
 * the organizer result, and a parent such as FenneRenGuide reads it through isCancelled.
 */
package app.guide

import runtime.Clock
import util.Interpolation
import app.header.ButtonGuideController
import app.locale.LocaleManager
import app.analytics.Analytics2
import app.window.AppWindow
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import yo.core.options.GeneralOptions
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeDiscoveryGuide(host: GuideController) : TimedGuide(host) {
    private var scrollToMiddle = false
    private var galleryAndCameraButtonsDiscovery = false
    /**
     * Passed to the button guide as its action; setOrganizerMode overrides it before launch.
     */
    private var organizerMode = 2

    private var organizer: ButtonGuideController? = null

    private val organizerListener = object : ObjectEventListener<Any?> {

        override fun onEvent(e: Any?) {
            onOrganizerEvent(e as ButtonGuideController.GuideEvent)
        }

        private fun onOrganizerEvent(event: ButtonGuideController.GuideEvent) {
            event.controller.dispatcher.unsubscribe(this)
            // An action of 1 marks the guide cancelled and any other value clears the flag; only
            // the cancelled case ends the guide here.
            setCancelled(event.action == 1)
            if (isCancelled()) {
                Clock.mainThread.post { finishIfActive() }
            }
        }

        private fun finishIfActive() {
            if (finished) {
                return
            }
            finish()
        }
    }

    /**
     * Emitted right before the landscape organizer is opened
     */
    var events: ActionSignal = ActionSignal()
        private set

    private var cancelled = false
    private var title: String? = LocaleManager.getString("Landscape collection")
    private var scrollToLandscape: String? = null

    override fun onLaunch() {
        print("LandscapesDiscoveryGuide.launch()")
        // The timer runs 10000 ms from launch; onOrganizerClosed pauses it once the button guide
        // closes.
        restartTimer(10000L)
        controller.glThreadController.post {
            if (finished) {
                return@post
            }
            showOrganizer()
        }
    }

    override fun onFinish() {
        super.onFinish()

        val gos: GeneralOptions
        // The remind counter grows only for guides that ran longer than 5000 ms: launched at 0 and
        // finished at 6000 counts, but finished at 3000 does not.
        if (isLaunched() && Clock.now() - getLaunchTime() > 5000L) {
            gos = GeneralOptions
            gos.landscapeDiscoveryGuideRemindCounter += 1
        }
    }

    override fun onSkipped() {
        // Runs on the GL thread, where the button guide is shown. If one exists it is dismissed;
        // if not, finish is posted back to the main thread.
        controller.glThreadController.post {
            if (finished) {
                return@post
            }
            val organizer = organizer
            if (organizer != null) {
                organizer.dismiss()
            } else {
                Clock.mainThread.post { finish() }
            }
        }
    }

    private fun showOrganizer() {
        val guideView = view()
        val organizer = ButtonGuideController(guideView.landscapeButton) { onOrganizerDone() }
        // A null title gives an empty label.
        organizer.setLabelText(title ?: "")
        organizer.action = organizerMode
        organizer.dispatcher.addListenerNow(organizerListener)
        organizer.show()
        this.organizer = organizer
    }

    private fun onOrganizerDone() {
        // The header's organizer calls back on the GL thread; the guide (its timer) and the
        // organizer it opens live on the main thread.
        Clock.mainThread().post { onOrganizerClosed() }
    }

    private fun onOrganizerClosed() {
        if (finished) {
            finish()
            return
        }
        pauseTimer()
        // If a model is already open, the organizer is not opened and the guide ends.
        if (controller.isModelOpen) {
            finish()
            return
        }
        openLandscape()
    }

    private fun openLandscape() {
        val params = HashMap<String, Any?>()
        val landscapeId = scrollToLandscape
        if (landscapeId != null) {
            params.put("extra_scroll_to_landscape", landscapeId)
        }
        params.put("extra_scroll_to_middle", scrollToMiddle)
        if (galleryAndCameraButtonsDiscovery) {
            params.put("extra_gallery_and_camera_buttons_discovery", true)
        }
        // Subscribers to events hear this before the organizer opens; the scroll-to-landscape and
        // discovery extras are added only when their fields ask for them.
        events.emit()
        val map = HashMap<String, Any?>()
        map.put("name", "landscape_discovery_guide_open_landscape")
        Analytics2.logEvent("action", map)
        controller.openLandscapeOrganizer(null, params, this::onLandscapeOrganizerFinish)
    }

    private fun onLandscapeOrganizerFinish(result: LandscapeOrganizerResult) {
        val discoveryOver = !result.isGalleryAndCameraButtonsDiscovery
        // When discovery was requested and the result still carries the gallery-and-camera
        // discovery flag, the guide is marked cancelled; otherwise the flag keeps whatever the
        // button guide event left.
        if (galleryAndCameraButtonsDiscovery && !discoveryOver) {
            cancelled = true
        }
        if (active) {
            finish()
        }
    }

    override fun isCancelled(): Boolean {
        return cancelled
    }

    fun setOrganizerMode(value: Int) {
        organizerMode = value
    }

    fun setCancelled(value: Boolean) {
        cancelled = value
    }

    fun setGalleryAndCameraButtonsDiscovery(value: Boolean) {
        galleryAndCameraButtonsDiscovery = value
    }

    fun setScrollToLandscape(value: String?) {
        scrollToLandscape = value
    }

    fun setScrollToMiddle(value: Boolean) {
        scrollToMiddle = value
    }

    fun setTitle(value: String?) {
        title = value
    }

    companion object DiscoveryAvailabilityChecker {

        val isAvailable: Boolean get() {
            if (GeneralOptions.isBillingLocked() || GeneralOptions.isLandscapeWasSelected) {
                return false
            }
            val gos = GeneralOptions
            // Reading isAvailable has a side effect: each false answer past the two locks adds one
            // to landscapeDiscoveryGuideRemindCounter, the same counter that onFinish raises.
            if (Interpolation.shouldShow(gos.landscapeDiscoveryGuideRemindCounter)) {
                return true
            }
            gos.landscapeDiscoveryGuideRemindCounter += 1
            return false
        }
    }
}

/**
 * Opens the landscape organizer with [params] (its extras) and reports its result to [callback]:
 * what the window's sendRequest does; the extras go into a Bundle whatever their value types.
 */
@Suppress("UNCHECKED_CAST")
private fun AppWindow.openLandscapeOrganizer(
    url: String?,
    params: Map<String, Any?>,
    callback: (LandscapeOrganizerResult) -> Unit
) = nativeUi.sendRequest(url, params as Map<String, String>, callback)
