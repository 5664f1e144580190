/*
 * Toggle button that shows or hides the landscape renderer and keeps that choice in
 * UiOptions.areLandscapeActionsVisible. On stage add it listens for landscape switches, which
 * decide whether the button is shown. On Clock.threadController it also subscribes to option
 * changes. The stored flag is read on that thread and applied to selected back through the
 * button's own threadController. Stage removal undoes both subscriptions.
 */
package app.tablet

import app.button.RsButton
import landscape.YoStage
import landscape2.Landscape
import runtime.Clock
import landscape2.LandscapeEvent
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import app.analytics.Analytics2
import xd.YoGlView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions

class LandscapeActionsButton(view: YoGlView) : RsButton() {

    private val panelView: YoGlView = view
    val screen: LandscapeHudScreen get() = panelView.screen
    val landscape: Landscape get() = screen.landscapeNest.landscape

    init {
        isInteractive = true
        setMotionConsumed(true)
        toggleable = true
        dataSource = screen.hudReadConflict
        content = YoStage.getInstance().textureRepo.getTexture("smile")
    }

    override fun doStageAdded() {
        super.doStageAdded()
        screen.landscapeNest.landscapeChange.listen(::onLandscapeSwitch)
        Clock.threadController.post { registerOptionsListener() }
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screen.landscapeNest.landscapeChange.unlisten(::onLandscapeSwitch)
        Clock.threadController.post { unregisterOptionsListener() }
    }

    override fun onClick() {
        Analytics2.logEvent("landscape_actions_button_action", null)
        // The renderer is shown exactly when the button is selected. The same value is then saved
        // to the options on Clock.threadController.
        screen.landscapeRenderer.isVisible = selected
        Clock.threadController.post {
            storeActionsVisible()
        }
    }

    private fun onLandscapeSwitch(e: LandscapeEvent) {
        updateVisibility()
    }

    private val optionsListener = object : SimpleEventListener {
        override fun onEvent() {
            refreshFromOptions()
        }
    }

    private fun refreshFromOptions() {
        val actions = UiOptions.areLandscapeActionsVisible
        threadController.post {
            applyActionsVisible(actions)
        }
    }

    private fun applyActionsVisible(actions: Boolean) {
        selected = actions
    }

    private fun storeActionsVisible() {
        UiOptions.areLandscapeActionsVisible = selected
    }

    private fun registerOptionsListener() {
        // Reads the stored option first, so selected matches it before any change event arrives.
        refreshFromOptions()
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun unregisterOptionsListener() {
        YoModel.options.onChange.unsubscribe(optionsListener)
    }

    private fun updateVisibility() {
        val actions = landscape.info?.manifest?.actions
        // Shown only when the current landscape's manifest declares actions, screen styleIndex is
        // 0 and displayDensity is not 2. A landscape with no info yields null actions and hides
        // the button.
        isVisible = actions != null && screen.styleIndex == 0 && panelView.displayDensity != 2
    }

    private var buttonName = "round-button"
    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(name: String) {
        this.buttonName = name
    }

    companion object {
    }
}
