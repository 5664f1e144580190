/*
 * Shows a translated tooltip guide next to a LandscapeButton and tears it down again. show() makes
 * this the button's only guide, routes the button's taps to the guide action, pins the button, and
 * subscribes to layout, pointer and size events that keep the tooltip positioned and visible.
 * close() undoes all of that and emits a GuideEvent with ACTION_CANCEL or ACTION_RUN. setLabelText
 * must come before show(), which reads the label.
 */
package app.header

import app.locale.LocaleManager
import device.DeviceInfo
import graphics.math.Vec2
import app.tablet.LandscapeButton
import app.tablet.LandscapeHudScreen
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.ui.Tooltip

class ButtonGuideController(
    private val button: LandscapeButton,
    private val onHideCallback: (()-> Unit)?
) {
    private lateinit var labelText: String
    private lateinit var tooltip: Tooltip

    /**
     * Tracks only the pointer subscription, so whichever of close() or the pointer listener runs
     * first removes it.
     */
    private var listenerAdded = false
    var dispatcher: FunctionSignal = FunctionSignal();

    fun setLabelText(text: String) {
        labelText = text
    }

    fun show() {

        // A previous guide is cancelled first, which emits its own GuideEvent.
        button.guideController?.dismiss()
        button.guideController = this
        button.tapHandler = hideAction
        button.pinButton()

        getRoot().getValidateEvent().addListenerNow(positionListener)
        val screen = button.view.screen
        val guideStage = screen.requireStage()
        val f = guideStage.uiManager.dpiScale

        tooltip = Tooltip().apply {
            onHidden.addListenerDeferred(tooltipStateListener)
            setMaxWidth(300f * f)
            setText(LocaleManager.translate(labelText))
            screen.addChild(this)
        }

        val globalBounds = computeBounds()
        tooltip.positionAt(globalBounds)
        // A non-interactive TV stage only refreshes the tooltip's visibility instead of forcing it
        // shown.
        if (!guideStage.isInteractive2 && DeviceInfo.isTv()) {
            tooltip.refreshVisibility()
        } else {
            tooltip.forceShow()
        }
        listenerAdded = true
        guideStage.dispatcher.eventDispatcher.addListenerNow(pointerListener)
        guideStage.sizeEvents.addListenerNow(visibilityListener)
    }

    fun dismiss() {
        close(ACTION_CANCEL)
    }

    /**
     * A given callback replaces the button's own tap action; either way the guide closes with
     * ACTION_RUN.
     */
    private fun runAction() {
        onHideCallback?.let {
            it.invoke()
        } ?: button.tapAction.invoke()

        close(ACTION_RUN);
    }

    private fun computeBounds(): Rect2 {
        val button = button
        val v = Vec2()
        button.localToGlobal(v, v)
        val globalX = v.components[0]
        val globalY = v.components[1]
        val globalBounds = Rect2(globalX, globalY, button.width, button.height)
        // Bounds lying wholly above or left of the origin are clamped so their far edge sits at
        // zero; e.g. y=-80 with height 40 becomes y=-40.
        if (globalBounds.y + globalBounds.height < 0f) {
            globalBounds.y = -globalBounds.height
        }
        if (globalBounds.x + globalBounds.width < 0f) {
            globalBounds.x = -globalBounds.width
        }
        return globalBounds
    }

    private fun getRoot(): LandscapeHudScreen {
        return button.view.screen
    }

    private fun close(reason: Int) {
        val button = button
        // Restores the tap handler that show() swapped to hideAction.
        button.tapHandler = button.tapAction
        button.unpinButton()
        tooltip.dispose()
        if (listenerAdded) {
            val root = getRoot()
            val stage = root.requireStage()
            stage.dispatcher.eventDispatcher.unsubscribe(pointerListener)
            listenerAdded = false
        }
        getRoot().getValidateEvent().unsubscribe(positionListener)
        val stage = getRoot().requireStage()
        stage.sizeEvents.unsubscribe(visibilityListener)
        this.button.guideController = null
        dispatcher.emit(GuideEvent(this, reason))
    }

    private val tooltipStateListener = ObjectEventListener<Any?> {
        // A hidden event with tooltip state 2 cancels the guide.
        if (tooltip.state == 2) {
            dismiss()
        }
    }

    private val pointerListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as InputEvent
            // Events related to the guided button are ignored; any other pointer event drops this
            // subscription, then cancel dismisses while run only hides the tooltip.
            if (event.relatedTarget == button) {
                return
            }
            val root = getRoot()
            val stage = root.requireStage()
            if (listenerAdded) {
                stage.dispatcher.eventDispatcher.unsubscribe(this)
                listenerAdded = false
            }
            when(action) {
                ACTION_CANCEL -> dismiss()
                ACTION_RUN -> tooltip.setVisible(false)
                else -> throw RuntimeException("Unexpected action")
            }
        }
    }

    private val visibilityListener = ObjectEventListener<Any?> {
        val stage = tooltip.requireStage()
        // The tooltip is hidden only on a TV with a non-interactive stage, and is repositioned
        // only while visible.
        val visible = if (stage.isInteractive2) true else !DeviceInfo.isTv()
        tooltip.setVisible(visible)
        if (visible) {
            val globalBounds = computeBounds()
            tooltip.positionAt(globalBounds)
        }
    }

    private val positionListener = ObjectEventListener<Any?> {
        val globalBounds = computeBounds()
        tooltip.positionAt(globalBounds)
    }

    private val hideAction = {
        runAction()
    }

    /**
     * Any value besides the two constants makes the pointer listener throw.
     */
    var action = ACTION_CANCEL

    companion object {
        const val ACTION_RUN: Int = 2
        const val ACTION_CANCEL: Int = 1
    }

    class GuideEvent(val controller: ButtonGuideController, val action: Int): Event("buttonGuide")

}
