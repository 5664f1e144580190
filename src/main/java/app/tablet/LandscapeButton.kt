package app.tablet

import app.analytics.Analytics2
import app.header.ButtonGuideController
import app.time.TimeUtils
import xd.YoGlView
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.core.event.SimpleEventListener
import app.button.AlphaSkin
import app.button.RsButton
import runtime.Clock
import debug.DebugFlags
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

/**
 * Round button that is shown in a grayed color while a tutorial hint is pending or recently used,
 * and in white otherwise.
 */
class LandscapeButton(val view: YoGlView) : RsButton() {
    /**
     * The setter skips equal values so the skin color is recomputed only on a real change.
     */
    private var grayed = false
        set(value) {
            if (field == value) return
            field = value
            applyColor()
        }
    private var pinned = false
    private var baseMinWidth = Float.NaN
    private var baseMinHeight = Float.NaN
    var guideController: ButtonGuideController? = null
        set(value) {
            // Can be set once and cleared to null, but one controller cannot replace another; the
            // owned controller is disposed when the button leaves the stage.
            check(value == null || field == null) { "guideController is already set" }
            field = value
        }
    var tapAction: () -> Unit = ::runHideMenu
    /**
     * Captures tapAction's value at construction, so assigning tapAction later does not change
     * what a press runs.
     */
    var tapHandler: () -> Unit = tapAction
    private val optionsListener = SimpleEventListener {
        // Options can change off the UI thread, so the refresh is posted to this button's thread
        // and dropped if the button was disposed in between.
        threadController.run {
            if (!isDisposed()) {
                updateVisibility()
            }
        }
    }

    init {
        name = "landscapeButton"
        isInteractive = true
        setMotionConsumed(true)
        layoutFixed = true
        colorName = YoStage.instance.colorScheme.getColor("landscape");
        dataSource = view.screen.hudReadConflict
        // The icon, which the colour updates need. Plain data: no source names its region; named
        // as the radar button's icons are.
        content = YoStage.getInstance().textureRepo.getTexture("ic_landscape_white_24dp")
    }

    private fun runHideMenu() {
        Clock.mainThread().run { hideMenu() }
    }

    private fun hideMenu() {
        view.settings.hideMenu()
    }

    private fun subscribeOptions() {
        if (isDisposed()) return
        YoModel.options.onChange.addListener(optionsListener)
    }

    private fun unsubscribeOptions() {
        YoModel.options.onChange.unsubscribe(optionsListener)
    }

    private fun updateVisibility() {
        val time = TimeUtils.getCurrentTime()
        val tapTs = GeneralOptions.landscapeButtonTapTimestamp
        // 2592000000 ms is 30 days
        val selected = TimeUtils.isSameDay(tapTs) || time > tapTs + 2592000000L
        // Either debug skip flag forces the normal color regardless of pin or tap state.
        grayed = !DebugFlags.skipTutorial && !DebugFlags.skipIntro && (pinned || selected || !GeneralOptions.isLandscapeWasSelected)
    }

    private fun applyColor() {
        val skin = checkNotNull(content)
        if (grayed) {
            // Color 0 together with no transform is the grayed look; the white branch leaves any
            // existing transform in place.
            skin.color = 0
            skin.colorTransform = null
        } else {
            skin.color = 0xffffff
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()

        val skin = checkNotNull(content)
        // Starts white on every stage add; the current grayed state is applied again below.
        skin.color = 0xffffff

        updateVisibility()
        applyColor()
        // Enlarges the minimum size by 20% over the size measured before the first stage add.
        if (baseMinWidth.isNaN()) {
            baseMinWidth = getMinWidth()
            baseMinHeight = getMinHeight()
        }
        setMinWidth(baseMinWidth * 1.2f)
        setMinHeight(baseMinHeight * 1.2f)
        Clock.mainThread().run { subscribeOptions() }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.mainThread().run { unsubscribeOptions() }
        guideController?.dismiss()
        // Also removes the listener synchronously, so no options event reaches the button after it
        // leaves the stage, before the queued unsubscribe runs.
        YoModel.options.onChange.unsubscribe(optionsListener)
    }

    override fun onClick() {
        Analytics2.logEvent("landscape_button_action", null)
        tapHandler()
    }

    fun pinButton() {
        (upSkin as AlphaSkin).startHighlight()
        pinned = true
        updateVisibility()
    }

    fun unpinButton() {
        (upSkin as AlphaSkin).stopHighlight()
        pinned = false
        updateVisibility()
    }

    override fun getStyleName(): String = "round-button"
}

/**
 * The HUD buttons' colours by button id: the ui scheme key (UiSchemeController) each button's
 * content is drawn in. Plain data: no source names them; the landscape button takes the scheme's
 * main colour and the weather report button its highlight colour.
 */
internal object HudColorScheme {
    private val keys = mapOf(
        "landscape" to "color",
        "report_weather" to "highlightColor"
    )

    fun getColor(id: String): String = keys[id] ?: "color"
}

internal val landscape.YoStage.colorScheme: HudColorScheme
    get() = HudColorScheme
