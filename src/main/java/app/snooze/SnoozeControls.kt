/*
 * Shows an alarm panel with a snooze and a dismiss button and records which one was pressed.
 * show() builds the view the first time, starts the pulse and wobble controllers, fades the column
 * in and dims the screen. A button press stores its action in pendingAction and then calls hide(),
 * which stops both controllers, fades the view out and emits changeEvent last, so listeners of
 * changeEvent can read pendingAction. reset() clears the action to -1 before hiding.
 */
package app.snooze

import app.button.AlphaSkin
import app.button.RsButton
import app.button.RsControl
import rs.lib.mp.ui.SkinnedContainer
import app.locale.LocaleManager
import app.tablet.LandscapeHudScreen
import landscape.YoStage
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.LayoutContainer
import device.DeviceInfo
import layout.LayoutOptions

/**
 * Controls shown when alarm rings - snooze and dismiss buttons.
 */
class SnoozeControls(private val screen: LandscapeHudScreen) {

    /**
     * Set by show() the first time it runs, so show() calls buildView() only once per instance.
     */
    private var built = false
    lateinit var view: RsControl
        private set

    private var active = false
    @JvmField
    val changeEvent = FunctionSignal()

    /**
     * Pending action set by button press before [hide] is called.
     * 1 = snooze, 2 = dismiss, -1 = cancelled (no action).
     */
    @JvmField
    var pendingAction: Int = -1

    fun reset() {
        pendingAction = -1
        hide()
    }

    /**
     * The action is set before hide(), so the changeEvent that hide() emits already carries 1.
     */
    private val snoozeListener = ObjectEventListener<RsButton> {
        print("Snooze")
        pendingAction = 1
        hide()
    }

    private val dismissListener = ObjectEventListener<RsButton> {
        print("Dismiss")
        pendingAction = 2
        hide()
    }

    private lateinit var snoozeButtonController: PulseButtonController
    private lateinit var dismissButtonController: WobbleButtonController

    private fun createButton(): RsButton {
        val b = RsButton()
        b.name = "action-button"
        b.initialize()
        // This cast throws ClassCastException if the button's up skin is not an AlphaSkin.
        val look = (b.upSkin as AlphaSkin)
        look.setCornerRadius(80)
        look.brightness = 0.4f
        look.pressedAlphaOverride = 0.8f
        return b
    }

    fun buildView(): RsControl {
        val density = screen.requireStage().getUiManager().getDpiScale()
        val lo = LayoutOptions().apply {
            direction = 2
            // The gap between the two buttons scales with the UI DPI scale; at a scale of 2 it is
            // 128 on tablets and 32 on other devices.
            spacing = if (DeviceInfo.isTablet()) (64 * density) else (16 * density)
        }
        val column = LayoutContainer(lo)
        view = column
        // The column starts transparent; show() fades it to 1 with animateAlpha.
        column.alpha = 0f
        var iconGap = 8 * density

        val atlas = YoStage.getInstance().uiAtlas
        // Snooze button with pulse effect
        val snooze = createButton()
        snooze.iconGap = iconGap
        snooze.labelAlign = 0
        snooze.content = TextureDisplayObject(atlas.findRegion("ic_snooze"))
        snooze.ensureLabel().setText(LocaleManager.getString("Snooze"))
        (snooze.upSkin as AlphaSkin).tint = 0x3375d7
        snoozeButtonController = PulseButtonController(screen.landscapeContext.renderer.ticker, snooze)
        snooze.onPress.addListenerNow(snoozeListener)
        val snoozeIcon = SkinnedContainer(snooze)
        column.addChild(snoozeIcon)

        // Dismiss button with wobble effect
        val dismiss = createButton()
        dismiss.initialize()
        dismiss.iconGap = iconGap
        dismiss.labelAlign = 0
        dismiss.content = TextureDisplayObject(atlas.findRegion("ic_alarm_off"))
        dismiss.ensureLabel().setText(LocaleManager.getString("Dismiss"))
        (dismiss.upSkin as AlphaSkin).tint = 0x40aa2e
        dismissButtonController = WobbleButtonController(screen.landscapeContext.renderer.ticker, dismiss)
        dismiss.onPress.addListenerNow(dismissListener)
        val dismissIcon = SkinnedContainer(dismiss)
        column.addChild(dismissIcon)
        return view
    }

    fun isActive() = active

    fun isBuilt() = built

    fun show() {
        if (!built) {
            built = true
            buildView()
        }
        // The controllers are started on every show, after the one-time build has created them.
        snoozeButtonController.start()
        dismissButtonController.start()
        active = true
        view.animateAlpha(1f)
        screen.showDimGlass(true)
        screen.refreshLayout()
    }

    private fun hide() {
        active = false
        snoozeButtonController.stop()
        dismissButtonController.stop()
        view.animateAlpha(0f)
        screen.showDimGlass(false)
        screen.refreshLayout()
        // Emitted after the view and the dim glass have been updated.
        changeEvent.emit(null)
    }

    companion object
}
