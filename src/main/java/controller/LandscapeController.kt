package controller

import app.sensor.tilt.TiltSensorController
import landscape2.Landscape
import landscape2.LandscapeOpener
import landscape2.ScreenController
import landscape4.LandscapeContext
import xd.YoGlView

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

    fun selectLandscape(landscape: Landscape) {
        attachLandscape(landscape)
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
