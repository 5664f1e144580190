package yo.wallpaper

/**
 * The wallpaper landscape's animation switch: with the "dynamic" option off the landscape holds a
 * pause of its own (the controller also puts the renderer to sleep and draws only on request).
 */
class RenderController(private val controller: WallpaperController) {
    private var animationPaused = false

    fun setAnimationPaused(paused: Boolean) {
        if (animationPaused == paused) return
        animationPaused = paused
        val landscapeController = controller.getEngine().getView().viewController.landscapeController
        if (paused) landscapeController.beginPause() else landscapeController.endPause()
    }

    /**
     * Gives back the pause it holds, so the landscape's pause count stays balanced; on the GL
     * thread, where the landscape plays (the engine is destroyed on the main thread).
     */
    fun dispose() {
        controller.getEngine().glThreadController.run { setAnimationPaused(false) }
    }
}
