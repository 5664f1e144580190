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
        getScreen().getTopControls().setVisible(!getLandscapeNest().getTouchController().isTransforming())
        getScreen().getBottomControls().setVisible(!getLandscapeNest().getTouchController().isTransforming())
    }

    private fun updateMessageLabelVisibility() {
        host.messageLabel.setVisible(!getLandscapeNest().getTouchController().isPanning())
    }

    /**
     * Leaving the page saves the pan and crop the user set.
     */
    protected override fun doFinish() {
        super.doFinish()
        host.requestSave()
    }

    protected override fun doGlFinish() {
        val touchController = getLandscapeNest().getTouchController()
        // Listeners are removed with the same function references used in doGlStart; the
        // signal-to-handler pairing must match there or removal leaves a handler attached.
        touchController.transformChanged.remove(::onPanStateChange)
        touchController.scrollStateChanged.remove(::onLandscapeTransformingChange)
        touchController.panLocked = false
        host.messageLabel.setVisible(false)
        // Restores the interactive state and the "info" transform source that doGlStart replaced.
        getLandscapeNest().setInteractive(true)
        getLandscapeNest().setTransformSource("info")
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
        getScreen().invalidate()
        // Interaction is turned off and the transform is taken from the manifest, so gestures edit
        // the saved framing rather than the live view.
        getLandscapeNest().setInteractive(false)
        getLandscapeNest().setTransformSource("manifest")
        val touchController = getLandscapeNest().getTouchController()
        touchController.panLocked = true
        touchController.transformChanged.add(::onPanStateChange)
        touchController.scrollStateChanged.add(::onLandscapeTransformingChange)
        // Called once so visibility matches the current touch state before any change signal
        // fires.
        updateMessageLabelVisibility()
        updateControlsVisibility()

    }
}
