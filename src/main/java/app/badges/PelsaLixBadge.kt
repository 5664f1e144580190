/*
 * Shows the egg hunt badge: an egg picture with the number of eggs still missing, ready only while
 * the landscape controller's pelsaLix model is enabled. While the badge is on stage, it follows
 * the model's change and egg-found events. Whenever eggs remain, it restarts a timer that reveals
 * an idea bulb after a delay. Tapping gives a hint toward the next missing egg, or offers a
 * restart once none remain. Reaching zero shows a completion dialog and logs analytics, and
 * refreshState keeps the enabled flag and the label in sync.
 */
package app.badges

import app.analytics.Analytics2
import device.DeviceInfo
import app.locale.LocaleManager
import app.model.StoreConfig
import app.text.TextField
import app.text.TextFieldFactory
import runtime.Clock
import app.time.DelayTimer
import app.track.TapListener
import app.track.TextFormat
import xd.YoGlView
import app.tablet.LandscapeHudScreen
import app.window.ScreenPresenter
import promo.PromoBase
import rs.lib.mp.ui.MessageDialog
import landscape.YoStage
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureDisplayObject
import rs.lib.mp.ui.ButtonSpec
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class PelsaLixBadge(private val view: YoGlView) : EventfulScene() {

    /**
     * Cached copy of the model's isEnabled; refreshState dispatches BadgeEvent only when it
     * changes, and isReady returns it.
     */
    private var enabled: Boolean = false
    /**
     * Last count read from the model. It stays 0 until doStageAdded reads the count, and a tap
     * while it is 0 offers a restart.
     */
    private var missingEggs: Int = 0

    /**
     * Built lazily on first access, which happens in init when the bulb is added, so the landscape
     * controller's renderer must exist at construction.
     */
    val eggView by lazy { createEggView() }

    private val gestures = TapListener()
    private val tapListener: TapListener.TapHandler
    private val updateListener: ObjectEventListener<Any?>
    private val enabledListener: ObjectEventListener<Any?>
    private val eggTimerListener: ObjectEventListener<DelayTimer>
    private val changeListener: ObjectEventListener<Any?>
    private val eggFoundListener: ObjectEventListener<Any?>
    private val timer: DelayTimer
    private val eggImage: TextureDisplayObject
    private val countLabel: TextField

    init {
        tapListener = object : TapListener.TapHandler() {
            override fun onTap(e: InputEvent) {
                if (missingEggs == 0) {
                    Clock.getMainThreadController().execute { showPlayAgainDialog() }
                    return
                }
                // With eggs missing, an egg on another landscape gets a HUD message naming that
                // landscape, while an egg here gets an alert popup. requestLandscapeHint needs a
                // missing egg, since its checkNotNull throws otherwise.
                val landscapeId = checkNotNull(view.getScreen().getLandscape().getInfo()).id
                val missingEgg = getPelsaLixModel().findNextMissingEgg(landscapeId)
                if ((missingEgg != null) && (missingEgg.landscapeId != landscapeId)) {
                    requestNextHint()
                } else {
                    requestLandscapeHint()
                }
            }
        }
        updateListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                refreshState()
            }
        }
        enabledListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                refreshState()
            }
        }
        // Fires when the egg timer runs out and reveals the bulb, until the next count change or
        // stage removal hides it again.
        eggTimerListener = object : ObjectEventListener<DelayTimer> {
            override fun onEvent(value: DelayTimer) {
                eggView.setVisible(true)
            }
        }

        val atlas = YoStage.getInstance().uiAtlas

        val context = view.getStage()
        val size = context.getUiManager().scale

        // Keeps at least a square of 48 × density for taps, however small the picture is.
        minHeight = DeviceInfo.getDensity() * 48f
        minWidth = minHeight

        // image
        eggImage = TextureDisplayObject(atlas.findRegion("egg"))
        // Egg scale is UI scale × 0.2 on phones and × 0.34 on tablets, so a UI scale of 2 gives
        // 0.4 or 0.68.
        var scale = size * (if (!DeviceInfo.isTablet()) 0.2f else 0.34f)
        eggImage.setScaleX(scale)
        eggImage.setScaleY(scale)

        addChild(eggImage)

        val initializerContext = view.getStage()
        val factory = initializerContext.getUiManager().fontManager

        // label
        val tf = TextFieldFactory.createTextFieldWithDefaultManager(factory.getDefaultFontStyle())
        tf.setText("?")
        tf.alignment = 0
        val format = TextFormat(0x888888, 0.8f)
        format.outlineWidth = 2f
        format.shadowWidth = 2f
        tf.setFormat(format)
        addChild(tf)
        countLabel = tf


        // bulb
        addChild(eggView.bulb)
        // The bulb takes the egg's scale, so the two overlap at the same size in onUpdate.
        scale = eggImage.scale
        eggView.bulb.setScaleX(scale)
        eggView.bulb.setScaleY(scale)
        eggView.setVisible(false)

        // This delay of 16 never runs: every start goes through startEggTimer, which sets 30000
        // first.
        timer = DelayTimer(16L, 1)
        timer.tickEvent.add(eggTimerListener)

        // Taps reach tapListener through gestures; doDispose detaches it.
        interactive = true
        gestures.attach(this, tapListener)

        // These two subscriptions last for the object's life and are removed in doDispose; the
        // change and egg-found listeners follow the stage instead.
        view.getModel().momentModel.seasonModel.onChange.add(updateListener)
        getPelsaLixModel().onEnabledChange.add(enabledListener)
        changeListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                var missing = getPelsaLixModel().findMissingEggsCount()
                // Repeated events with an unchanged count return here and leave the timer and the
                // bulb untouched.
                if (missingEggs == missing) return
                missingEggs = missing
                // Each change restarts the bulb countdown from the full delay while eggs remain,
                // and hides any bulb already shown.
                timer.stop()
                if (missing != 0) {
                    startEggTimer()
                }
                eggView.setVisible(false)
                if (missingEggs == 0) {
                    // Posted to the main thread: resets the trial start, shows the completion
                    // dialog and logs action complete.
                    Clock.getMainThreadController().post {
                        YoModel.licenseManager.resetTrialStart()
                        showCompletionMessage()
                        val map = HashMap<String, String?>()
                        map.put("action", "complete")
                        Analytics2.logEvent("pelsaLix", map)
                    }
                } else if (missingEggs == 15) {
                    Clock.getMainThreadController().post {
                        val map = HashMap<String, String?>()
                        map.put("action", "firstEggFound")
                        Analytics2.logEvent("pelsaLix", map)
                    }
                }
                refreshState()
            }
        }
        eggFoundListener = object : ObjectEventListener<Any?> {
            // After a find, a hint appears only when the next missing egg is on another landscape;
            // an egg on this landscape, or none left, shows nothing.
            override fun onEvent(value: Any?) {
                val landscapeId = checkNotNull(view.getScreen().getLandscape().getInfo()).id
                val missingEgg = getPelsaLixModel().findNextMissingEgg(landscapeId)
                if ((missingEgg != null) && (missingEgg.landscapeId != landscapeId)) {
                    requestNextHint()
                }
            }
        }
    }

    private fun prepareHintText(landscapeId: String) {
        // A landscape missing from LandscapeInfoCollection yields the fallback text ":(".
        val text = buildHintText(landscapeId) ?: ":("
        // Posted again on threadController, so a hint from requestNextHint takes two posts before
        // it shows.
        threadController.post {
            showHintMessage(text)
        }
    }

    private fun showHintMessage(text: String) {
        val hud = view.getScreen()
        val dialog = HintDialog(hud.getOverlay(), null)
        dialog.setText(text)
        dialog.show()
    }

    private fun requestLandscapeHint() {
        // checkNotNull throws when no missing egg is found; tapListener calls this only when the
        // cached count is nonzero.
        val id = checkNotNull(findNextMissingLandscape())
        Clock.getMainThreadController().post { showHintDialog(id) }
    }

    private fun showHintDialog(landscapeId: String) {
        val text = buildHintText(landscapeId) ?: ":("
        showHintPopup(text)
    }

    private fun startEggTimer() {
        // Cancelling first makes a running countdown restart from the full 30000 rather than
        // finish early.
        timer.cancel()
        timer.setDelay(30000L)
        timer.start()
    }

    private fun refreshState() {
        val enabled = view.getScreen().landscapeController.pelsaLix.isEnabled
        if (this.enabled != enabled) {
            this.enabled = enabled
            events.dispatch(BadgeEvent(this))
        }
        // The label shows only while eggs are missing; invalidate then relays out through
        // onUpdate.
        val visible = (missingEggs != 0)
        countLabel.setVisible(visible)
        if (visible) {
            countLabel.setText("" + missingEggs)
        }
        invalidate()
    }

    private fun findNextMissingLandscape(): String? {
        val landscapeId = checkNotNull(view.getScreen().getLandscape().getInfo()).id
        val missingEgg = getPelsaLixModel().findNextMissingEgg(landscapeId) ?: return null
        return missingEgg.landscapeId
    }

    private fun buildHintText(landscapeId: String): String? {
        val missingEggLandscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) ?: return null
        // A landscape with no manifest name throws here instead of returning null.
        val nameId = checkNotNull(missingEggLandscapeInfo.manifest.name)
        return LocaleManager.formatString("Look for eggs in {0} landscape", LocaleManager.getString(nameId))
    }

    private fun getPelsaLixModel(): PelsaLixModel = view.getScreen().landscapeController.pelsaLix

    private fun createEggView() = IdeaBulbHint(view.getScreen().landscapeController.getContext().renderer.timeline)

    private fun showHintPopup(text: String) {
        var builder = view.getDialogManager().createAlert()
        builder.setTitle(LocaleManager.getString("Idea"))
        builder.setMessage(text)
        builder.show()
    }

    private fun showCompletionMessage() {
        // trimIndent drops the blank first and last lines, so in English the text is "Good job."
        // plus one line break; with the reward it becomes "Good job.", a blank line, then "Your
        // reward - No advertising for 7 days".
        var text = """
            ${LocaleManager.getString("Good job.")}
            
            """.trimIndent()
        // The reward line is added only for free licences in builds with ads; the 7 days is a
        // fixed text value.
        if (YoModel.licenseManager.isFree && StoreConfig.hasAds()) {
            val discountDays = "7"
            val rewardMessage = LocaleManager.getString("Your reward")
            val rewardDetails = LocaleManager.formatString("No advertising for {0} days", discountDays)
            text = text + "\n" + rewardMessage + " - " + rewardDetails
        }
        val onboarding = view.getDialogManager().createOnboarding()
        onboarding.setSubtitle(LocaleManager.getString("You have found all the eggs!"))
        // The whole message goes in as the primary button text, under the subtitle.
        onboarding.setPrimaryButton(text)
        onboarding.setSource("egg_hunt_welcome")
        onboarding.render()
    }

    private fun showPlayAgainDialog() {
        var builder = view.getDialogManager().createAlert()
        builder.setTitle(LocaleManager.getString("Easter egg hunt"))
        builder.setMessage(LocaleManager.getString("Play again?"))
        builder.addButton(
            ButtonSpec(LocaleManager.getString("Yes")) {
                onPlayAgainClicked()
            }
        )
        builder.show()
    }

    private fun onPlayAgainClicked() {
        val map = HashMap<String, String?>()
        map.put("action", "restart")
        Analytics2.logEvent("pelsaLix", map)
        threadController.post {
            restartGame()
        }
    }

    private fun restartGame() {
        // This runs after a post, so the window may already be finishing; in that case the restart
        // is skipped.
        if (view.window.isFinishing) return
        var model = view.getScreen().landscapeController.pelsaLix
        model.restart()
    }

    private fun requestNextHint() {
        val id = checkNotNull(findNextMissingLandscape())
        // Unlike requestLandscapeHint, this shows the hint as a HUD message through
        // prepareHintText.
        Clock.getMainThreadController().post { prepareHintText(id) }
    }

    override fun isReady(): Boolean {
        return enabled
    }

    override fun doDispose() {
        view.getModel().momentModel.seasonModel.onChange.remove(updateListener)
        getPelsaLixModel().onEnabledChange.remove(enabledListener)
        gestures.detach()
        super.doDispose()
    }

    /**
     * Subscribes to model changes only while on stage, and reads the current count because changes
     * made off stage were not received.
     */
    override fun doStageAdded() {
        val model = getPelsaLixModel()
        model.onChange.add(changeListener)
        model.onEggFound.add(eggFoundListener)
        missingEggs = model.findMissingEggsCount()
        if (missingEggs != 0) {
            startEggTimer()
        }
        refreshState()
    }

    override fun doStageRemoved() {
        getPelsaLixModel().onChange.remove(changeListener)
        getPelsaLixModel().onEggFound.remove(eggFoundListener)
        // Hides the bulb and stops the timer, so that no hint appears while off stage.
        eggView.setVisible(false)
        timer.stop()
    }

    override fun onUpdate() {
        val stage = requireStage()
        val size = stage.getUiManager().scale

        eggImage.setX(0f)
        // The egg is raised by 2.5 UI scale units, so with a scale of 2 its top sits at -5.
        eggImage.setY(-size * 2.5f)

        countLabel.setX(eggImage.width + size * 0)
        // The label sits right of the egg, centred on the egg's vertical middle, and the bulb
        // below is centred on it the same way.
        countLabel.setY(eggImage.y + eggImage.height / 2 - countLabel.getHeight() / 2)

        val bulb = eggView.bulb
        bulb.setX(eggImage.x)
        bulb.setY(eggImage.y + eggImage.height / 2 - bulb.height / 2)

        // The content size is egg width plus label width by egg height, even when the label is
        // hidden.
        setContentSize(eggImage.width + size * 0 + countLabel.width, eggImage.height)

        super.onUpdate()
    }

    override fun start() {
        // BadgeContainer.start calls this before it checks isReady, so the enabled flag is current
        // when the container decides whether to add the badge.
        refreshState()
    }

    companion object

}

/**
 * A hint over the landscape: the HUD screen's message, which fades in over the landscape and out
 * again. A title, when given, stands on the line above the text.
 */
private class HintDialog(private val screen: LandscapeHudScreen, private val title: String?) {
    private var text = ""

    fun setText(value: String) {
        text = value
    }

    fun show() {
        // With the null title passed from showHintMessage, only the text is shown.
        screen.showMessage(if (title == null) text else title + "\n" + text)
    }
}

/** The layer the HUD's messages show on over the landscape: the HUD screen itself. */
private fun LandscapeHudScreen.getOverlay(): LandscapeHudScreen = this

/** The platform's dialogs over the window (the window's native UI). */
private fun YoGlView.getDialogManager(): ScreenPresenter = getNativeUi()

/** A message dialog of the platform: what MainWizardHost's getView gives (an alert). */
private fun ScreenPresenter.createAlert(): MessageDialog = getView()

/** A feature dialog with a picture: what MainWizardHost's getModel gives (NewFeatureDialog). */
private fun ScreenPresenter.createOnboarding(): PromoBase = getModel()

private fun MessageDialog.setMessage(value: String) = setText(value)

/** The dialog's one button, which closes it after its action. */
private fun MessageDialog.addButton(button: ButtonSpec) {
    positiveButton = button
}

/** The picture of the dialog, by its AndroidImages name. */
private fun PromoBase.setSource(value: String) {
    source = value
}

private fun PromoBase.render() = present()
