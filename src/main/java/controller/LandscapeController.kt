package controller

import app.sensor.tilt.TiltSensorController
import landscape2.Landscape
import landscape2.LandscapeOpener
import landscape2.ScreenController
import landscape4.LandscapeContext
import rs.core.event.ActionSignal
import runtime.Clock
import xd.YoGlView
import yo.lib.mp.model.YoModel

/**
 * Opens the landscapes of the app screen in the HUD's nest and keeps them in step with the
 * options (LandscapeOpener), as WallpaperLandscapeController does for the wallpaper.
 */
class LandscapeController(
    val view: YoGlView,
    nest: ScreenController,
    context: LandscapeContext
) : LandscapeOpener(nest, context) {

    /**
     * The nest the landscape is shown in.
     */
    val screen: ScreenController
        get() = nest

    val pelsaLix
        get() = context3.pelsaLix

    /**
     * The parallax angles; the sensor stays off until something enables it, so the offset stays 0.
     */
    override val landscapeTask = TiltSensorController()

    fun getContext(): LandscapeContext = context3

    /**
     * A tap on the landscape's alarm clock (the nest's "openAlarmClock" event).
     */
    val onAlarmClick = ActionSignal()

    /**
     * Called on the main thread with the landscape id when a locked (premium, unpaid) landscape
     * is shown; the flag is true on its first opening.
     */
    private var changeHandler: ((String, Boolean) -> Unit)? = null

    init {
        landscapeEvents.callback = { onAlarmClick.emit() }
    }

    fun setOnChangeHandler(handler: (String, Boolean) -> Unit) {
        changeHandler = handler
    }

    override fun onLandscapeAttached(landscape: Landscape) {
        val handler = changeHandler ?: return
        val info = landscape.info ?: return
        val licenseManager = YoModel.licenseManager
        val locked = licenseManager.isFree && info.isPremium && (!info.isNative || !licenseManager.allNativeLandscapesAllowed())
        if (!locked) return
        // Read before the open counter of this opening is counted.
        val firstOpen = info.getOpenCounter() == 0
        val landscapeId = info.id
        Clock.getMainThreadController().post { handler(landscapeId, firstOpen) }
    }

    fun selectLandscape(landscape: Landscape) {
        attachLandscape(landscape)
    }

    /**
     * Gives the landscape of the id to the location this window shows (the window's selection);
     * the nest opens it when the landscape manager announces the change.
     */
    fun selectLandscape(landscapeId: String, isNotify: Boolean = false) {
        view.window.selectLandscape(landscapeId, isNotify)
    }

    /**
     * The egg button (debug builds) toggles the debug window over the landscape, as the HUD's egg
     * button does.
     */
    fun showEgg() {
        view.window.getDebugWindow().toggle()
    }

    fun stopInertia() {
        nest.controller.stopInertia()
    }

    /**
     * The app screen applies the options through the nest's execution mode alone; the landscape
     * keeps playing.
     */
    override fun pauseLandscape() {
    }

    fun dispose() {
        detach()
    }
}
