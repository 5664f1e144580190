package yo.lib.mp.window.edit

import app.locale.LocaleManager

class PanPage  : GlPage(LocaleManager.getString("Pan and Crop")) {

    private fun onLandscapeTransformingChange(value: Any?) {
        updateControlsVisibility()
    }

    private fun onPanStateChange(value: Any?) {
        updateMessageLabelVisibility()
    }

    protected override fun doLayout() {

    }

    private fun updateControlsVisibility() {
        // Top and bottom controls are hidden while a transform gesture runs so they do not cover
        // the landscape being arranged.
        screen.getTopControls()?.setVisible(!landscapeNest.getTouchController().isTransforming())
        screen.getBottomControls().setVisible(!landscapeNest.getTouchController().isTransforming())
    }

    private fun updateMessageLabelVisibility() {
        host.messageLabel.setVisible(!landscapeNest.getTouchController().isPanning())
    }

    /**
     * Leaving the page saves the pan and crop the user set.
     */
    protected override fun doFinish() {
        super.doFinish()
        host.requestSave()
    }

    protected override fun doGlFinish() {
        val touchController = landscapeNest.getTouchController()
        // Listeners are removed with the same function references used in doGlStart; the
        // signal-to-handler pairing must match there or removal leaves a handler attached.
        touchController.transformChanged.remove(::onPanStateChange)
        touchController.scrollStateChanged.remove(::onLandscapeTransformingChange)
        touchController.setPanLocked(false)
        host.messageLabel.setVisible(false)
        // Restores the interactive state and the "info" transform source that doGlStart replaced.
        landscapeNest.setInteractive(true)
        landscapeNest.setTransformSource("info")
    }

    protected override fun doGlStart() {
        super.doGlStart()
        host.messageLabel.setVisible(true)
        host.messageLabel.getTextField().setText(
            """
        ${LocaleManager.getString("Arrange the landscape on the screen")}
        ${LocaleManager.getString("Zoom with your fingers")}
        """.trimIndent()
        )
        screen.invalidate()
        // Interaction is turned off and the transform is taken from the manifest, so gestures edit
        // the saved framing rather than the live view.
        landscapeNest.setInteractive(false)
        landscapeNest.setTransformSource("manifest")
        val touchController = landscapeNest.getTouchController()
        touchController.setPanLocked(true)
        touchController.transformChanged.add(::onPanStateChange)
        touchController.scrollStateChanged.add(::onLandscapeTransformingChange)
        // Called once so visibility matches the current touch state before any change signal
        // fires.
        updateMessageLabelVisibility()
        updateControlsVisibility()

    }
}

private fun landscape2.ScreenController.getTouchController(): landscape2.LandscapeTouchController = controller

/** Where the landscape's framing comes from: "info" (the user's) or "manifest" (the saved one). */
private fun landscape2.ScreenController.setTransformSource(source: String) {
    setMode(source)
}

private fun app.button.RsButton.getTextField(): app.text.TextField = ensureLabel()

/** A touch gesture (scroll, pan or zoom) runs: what scrollStateChanged announces. */
private fun landscape2.LandscapeTouchController.isTransforming(): Boolean = isRunning()

/** The user's own transform is being set: what transformChanged announces. */
private fun landscape2.LandscapeTouchController.isPanning(): Boolean = isTransformActive()

/** The controls over the top of the landscape: the header bar with the title. */
private fun app.tablet.LandscapeHudScreen.getTopControls(): rs.lib.mp.pixi.DisplayObject? = getTopBar()

/** The controls under the landscape: the bottom container, where the editor puts its message and buttons. */
private fun app.tablet.LandscapeHudScreen.getBottomControls(): rs.lib.mp.pixi.DisplayObject = bottomContainer
