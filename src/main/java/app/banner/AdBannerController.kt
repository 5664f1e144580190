/*
 * Binds a window's banner controller to that window's lifecycle. attach copies the window's
 * current stop, pause, orientation and click state into the banner, starts it, and subscribes
 * handlers to the window's start, stop, pause, resume and orientation signals. detach removes
 * those same handlers and disposes the banner, but it does nothing unless attach has run since the
 * last detach.
 */
package app.banner

import app.window.AppWindow
import yo.lib.mp.model.ad.BannerController

class AdBannerController {
    private val window: AppWindow
    private val adClickAction: () -> Unit
    private val banner: BannerController
    private val stopAction: () -> Unit
    private val startAction: () -> Unit
    private val pauseAction: () -> Unit
    private val resumeAction: () -> Unit
    private val orientationAction: () -> Unit
    private var extraVisible = false
    private var started = false
    private var active = false

    /**
     * Each handler is created once here. detach removes these exact instances, so building new
     * lambdas at removal time would leave the originals subscribed.
     */
    constructor(win: AppWindow) {
        this.window = win
        this.banner = win.bannerController
        this.adClickAction = { window.adClickHandler.onClick() }
        this.stopAction = { banner.isWindowStopped = true }
        this.startAction = { banner.isWindowStopped = false }
        this.pauseAction = { updateWindowPaused() }
        this.resumeAction = { updateWindowPaused() }
        this.orientationAction = { banner.isPortraitOrientation = window.isPreloadReady }
    }

    private fun updateWindowPaused() {
        banner.isWindowPaused = window.isPaused
    }

    fun detach() {
        this.started = true
        if (!active) {
            return
        }
        this.active = false

        banner.onAdClicked.disconnectAction(adClickAction)
        banner.dispose()
        window.onStart.remove(startAction)
        window.onStop.remove(stopAction)
        window.onPause.remove(pauseAction)
        window.onResume.remove(resumeAction)
        window.onOrientationChange.remove(orientationAction)
        started = true
    }

    /**
     * Only attach reads this value, so a change takes effect at the next attach, and the banner
     * receives the negated value.
     */
    fun setVisibleExtra(visible: Boolean) {
        this.extraVisible = visible
    }

    fun attach() {
        this.active = true
        banner.isPortraitOrientation = window.isPreloadReady
        banner.onAdClicked.connectAction(adClickAction)
        banner.isWindowStopped = window.isStopped
        banner.canOpenWindow = window.pauseCount != 2
        banner.isVisibleExtra = !extraVisible
        banner.start()
        window.onStart.add(startAction)
        window.onStop.add(stopAction)
        window.onPause.add(pauseAction)
        window.onResume.add(resumeAction)
        window.onOrientationChange.add(orientationAction)
        updateWindowPaused()
    }
}
