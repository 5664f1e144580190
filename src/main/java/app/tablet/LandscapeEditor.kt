/*
 * Builds a floating row with a restore-view button and a save button over the landscape, and
 * slides it between a collapsed and an expanded horizontal offset. Visibility is recomputed from
 * the touch controller's running and transform state and the two buttons' states, whenever the
 * transform or a button state changes. Each change of the shown flag attaches or detaches handlers
 * on the nest's landscape-switch and update signals. Restore animates the view back to a
 * mode-dependent transform, save stores the current transform, and both cancel the controller's
 * idle state. detachListeners unhooks what construction and later updates registered.
 */
package app.tablet

import app.animation.ObjectTweens
import app.locale.LocaleManager
import landscape.YoStage
import landscape2.Landscape
import landscape2.LandscapeTouchController
import landscape2.ScreenController
import layout.LayoutOptions
import rs.core.event.ActionSignal
import rs.core.event.Event
import landscape2.LandscapeEvent
import rs.core.thread.ThreadController
import app.button.RsButton
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.ui.LayoutContainer
import app.tween.Property
import app.tween.Tween
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeEditor(private val screen: LandscapeHudScreen) {
    /**
     * True while the row is meant to be on screen; it also decides whether setCollapsedOffset or
     * setExpandedOffset slides the container at once.
     */
    var shown = false
        private set
    private var collapsedOffset = 0
    private var expandedOffset = 0
    /**
     * Created by the first slideTo and reused for every later slide.
     */
    private var slideTween: Property? = null
    /**
     * Set by forceVisibilityUpdate and cleared only when shown actually changes, so it can carry
     * over to a later update.
     */
    private var skipAnimation = false
    /**
     * Starts as NaN, which equals no float, so the first slideTo never returns early.
     */
    private var currentOffset = Float.NaN

    private val restoreButton: RsButton
    private val saveButton: RsButton
    val container: LayoutContainer

    init {
        // stage and landscapeController are getters that read through screen.landscapeNest, so
        // they can be used here before the later property initializers have run.
        val manager = stage.manager
        val lo = manager.requireLayout
        val densityScale = manager.densityScale

        // Locale changed listener
        LocaleManager.localeChanged.add(::onLocaleChange)

        // Landscape controller transform changed listener
        landscapeController.transformChanged.add(::onPanStateChange)

        // Create layout container
        val lcLayoutSettings = LayoutOptions()
        lcLayoutSettings.setGap(densityScale * 4)
        container = LayoutContainer(lcLayoutSettings)

        // Create restore button
        val restoreBtn = RsButton()
        restoreBtn.setMotionConsumed(true)
        restoreBtn.initialize()
        restoreBtn.ensureLabel().setStyle(lo.smallFontStyle)
        // Both buttons take their data source from screen.hudReadConflict.
        val actionDataSource = screen.hudReadConflict
        restoreBtn.dataSource = actionDataSource
        // Only the restore button gets an icon; the save button shows just its label.
        val texture = YoStage.instance.atlas.createSprite("undo")
        restoreBtn.labelAlign = 0
        restoreBtn.iconGap = 2 * densityScale
        restoreBtn.content = texture
        restoreBtn.onPress.listen(::onRestoreAction)
        // Both buttons share onButtonStateChange, so a state change on either can re-evaluate
        // visibility.
        restoreBtn.onStateChange.listen(::onButtonStateChange)
        restoreBtn.ensureLabel().setText(LocaleManager.getString("Restore view"))
        restoreButton = restoreBtn
        container.addChild(restoreButton)

        // Create save button
        val saveBtn = RsButton()
        saveBtn.setMotionConsumed(true)
        saveBtn.setName("action-button")
        saveBtn.initialize()
        saveBtn.ensureLabel().setStyle(lo.smallFontStyle)
        val ds = screen.hudReadConflict
        saveBtn.dataSource = ds
        saveBtn.labelAlign = 0
        saveBtn.iconGap = 2 * densityScale
        saveBtn.onPress.listen(::onSaveAction)
        saveBtn.onStateChange.listen(::onButtonStateChange)
        saveBtn.ensureLabel().setText(LocaleManager.getString("Save"))
        saveButton = saveBtn
        container.addChild(saveButton)

    }

    /**
     * Held as one lambda instance so the same object can be added to and later removed from the
     * update signal.
     */
    private val saveAction: () -> Unit = {
        landscapeController.cancelIdle()
    }

    /**
     * Shows the container when a slide starts and, when it ends, keeps it visible only if shown is
     * still true, so a hide slides out before disappearing.
     */
    private val tweenListener = object : Tween.AnimationListener {
        override fun onAnimationCancel(animation: Tween) {
        }

        override fun onAnimationEnd(animation: Tween) {
            container.setVisible(shown)
        }

        override fun onAnimationRepeat(animation: Tween) {
        }

        override fun onAnimationStart(animation: Tween) {
            container.setVisible(true)
        }
    }

    private val stage: RenderStage
        get() {
            return host.requireStage()
        }

    private val landscapeController: LandscapeTouchController
        get() {
            return host.controller
        }

    val host: ScreenController
        get() {
            return screen.landscapeNest
        }

    val landscape: Landscape
        get() {
            return host.getLandscape()
        }

    private val threadController: ThreadController
        get() {
            return host.getThreadController()
        }

    /**
     * Moves the container to x = h. The first call only builds the 500 ms tween and places the
     * container directly, with no animation. Later calls retarget the tween, stop it if it is
     * playing and play it again. Repeating the last target does nothing: slideTo(0f) twice makes
     * the second call a no-op.
     */
    private fun slideTo(h: Float) {
        if (currentOffset == h) {
            return
        }
        currentOffset = h
        val tween = slideTween
        if (tween == null) {
            val t = ObjectTweens.xTween(container)
            t.setDuration(500)
            slideTween = t
            container.setX(h)
            t.addListener(tweenListener)
            return
        }
        tween.setTarget(h)
        if (tween.isPlaying) {
            tween.stop()
        }
        tween.play()
    }

    /**
     * Applies the screen's style index (the HUD restyles every controller on a change).
     */
    fun updateStyle() = updateVisibility()

    /**
     * Visible when the controller runs, a transform is active, or either button has state 2, but
     * forced hidden for any style index other than 0. Nothing below runs unless this flips shown.
     */
    private fun updateVisibility() {
        var visible =
            landscapeController.isRunning() ||
            landscapeController.isTransformActive() ||
            restoreButton.state == 2 ||
            saveButton.state == 2
        if (visible && screen.styleIndex != 0) {
            visible = false
        }
        if (shown == visible) {
            return
        }
        shown = visible
        screen.invalidate()

        // attach/detach
        val landscapeController = screen.landscapeController
        val controller = landscapeController.screen
        if (visible) {
            controller.modeChanged.add(::onLandscapeSwitch)
            controller.yoStage.add(saveAction)
        } else {
            controller.modeChanged.remove(::onLandscapeSwitch)
            controller.yoStage.remove(saveAction)
        }
        // The save button is hidden in "manifest" mode and shown otherwise; this is re-checked
        // only when shown changes.
        saveButton.setVisible(controller.getMode() != "manifest")
        // A forced update sets visibility directly and consumes the flag, leaving x where it was.
        if (skipAnimation) {
            skipAnimation = false
            container.setVisible(visible)
            return
        }
        if (visible) {
            // Expanding waits for the container to have a parent; collapsing always slides.
            if (container.parent != null) {
                slideTo(expandedOffset.toFloat())
            }
        } else {
            slideTo(collapsedOffset.toFloat())
        }
    }

    /**
     * Re-reads both localized labels and schedules each button to update.
     */
    private fun resetButtons() {
        restoreButton.ensureLabel().setText(LocaleManager.getString("Restore view"))
        restoreButton.scheduleUpdate()
        saveButton.ensureLabel().setText(LocaleManager.getString("Save"))
        saveButton.scheduleUpdate()
    }

    /**
     * Only a change into state 1 re-evaluates visibility; other state values are ignored here.
     */
    private fun onButtonStateChange(f: RsButton?) {
        f as RsButton
        if (f.state == 1) {
            updateVisibility()
        }
    }

    /**
     * Stores the current view through applyCurrentTransform, then cancels the controller's idle
     * state.
     */
    private fun onSaveAction(f: RsButton) {
        rs.core.print("save")

        host.saveState()

        // cancel idle
        landscapeController.cancelIdle()
    }

    /**
     * The target depends on the nest mode. In "manifest" it is a fit-to-host transform with zero
     * pan, in "none" it is the landscape's transform for the current interactive type or else the
     * view default, and in any other mode it is the view default. Fit example: a 1200x800 host and
     * a 600x600 view give scale min(2, 1.333) = 1.333.
     */
    private fun onRestoreAction(f: RsButton) {
        // restore manifest view or default view
        val view = landscape.requireView()
        val interactiveType = landscape.requireStage().interactiveType

        var modelTranform: LandscapeTransform? = view.defaultTransform
        if (host.getMode() == "manifest") {
            // restore to manifest transform
            val transform = LandscapeTransform()
            modelTranform = transform
            transform.scale = Math.min(
                host.getWidth() / view.getViewWidth(),
                host.getHeight().toFloat() / view.getViewHeight()
            )
            // use zero pan
            transform.pan.values[0] = 0f
            transform.pan.values[1] = 0f
        } else if (host.getMode() == "none") {
            // restore to view for the current orientation
            val orientation = landscape.requireInfo().getOrientationInfo(interactiveType).transform
            modelTranform = orientation ?: view.defaultTransform
        }

        if (modelTranform != null) {
            // The mode is read again when the animation finishes, so the info or manifest
            // transform is applied for whichever mode is active then.
            view.animateTransform(modelTranform) {
                if (host.getMode() == "info") {
                    host.applyInfoTransform(interactiveType, null)
                }
                if (host.getMode() == "manifest") {
                    host.applyManifestTransform(interactiveType, modelTranform)
                }
            }
        }

        // cancel idle
        landscapeController.cancelIdle()
    }

    /**
     * The switch event itself is unused; SwitchListeners always passes null.
     */
    private fun onLandscapeSwitch(e: Event?) {
        landscapeController.cancelIdle()
    }

    private fun onLocaleChange() {
        threadController.remove { resetButtons() }
    }

    /**
     * Every transform change of the touch controller re-evaluates visibility.
     */
    private fun onPanStateChange(e: Any?) {
        updateVisibility()
    }

    /**
     * Makes the next change of shown snap instead of slide.
     */
    fun forceVisibilityUpdate() {
        skipAnimation = true
        updateVisibility()
    }

    /**
     * A new collapsed offset slides the row at once only while it is hidden; otherwise it is used
     * on the next hide.
     */
    fun setCollapsedOffset(g: Int) {
        if (collapsedOffset == g) {
            return
        }
        collapsedOffset = g
        if (!shown) {
            slideTo(g.toFloat())
        }
    }

    /**
     * A new expanded offset slides the row at once only while it is shown; otherwise it is used on
     * the next show.
     */
    fun setExpandedOffset(f: Int) {
        if (expandedOffset == f) {
            return
        }
        expandedOffset = f
        if (shown) {
            slideTo(f.toFloat())
        }
    }

    fun detachListeners() {
        restoreButton.onPress.unlisten(::onRestoreAction)
        restoreButton.onStateChange.unlisten(::onButtonStateChange)
        saveButton.onPress.unlisten(::onSaveAction)
        saveButton.onStateChange.unlisten(::onButtonStateChange)
        LocaleManager.localeChanged.remove(::onLocaleChange)
        landscapeController.transformChanged.remove(::onPanStateChange)
        val controller = host
        // remove does nothing when the listener is not attached.
        controller.modeChanged.remove(::onLandscapeSwitch)
        // The update handler is removed only when connected, while the switch wrapper needs no
        // check because SwitchListeners.remove ignores unknown handlers.
        if (controller.yoStage.contains(saveAction)) {
            controller.yoStage.remove(saveAction)
        }
        val tween = slideTween
        tween?.cancel()
    }

    /**
     * The nest's landscape switches (its landscapeChange signal) in the list form the editor
     * attaches its handler to; the handler is called without the event.
     */
    private inner class SwitchListeners {
        /**
         * Maps each handler to the wrapper connected for it, because disconnecting needs that same
         * wrapper instance. Bound references such as ::onLandscapeSwitch compare equal for the
         * same receiver and function, so repeated references find the same entry.
         */
        private val connected = HashMap<(Event?) -> Unit, (LandscapeEvent) -> Unit>()

        fun add(f: (Event?) -> Unit) {
            addIfAbsent(f)
        }

        /** True when f was not attached and is now. */
        fun addIfAbsent(f: (Event?) -> Unit): Boolean {
            // A second add of the same handler is ignored, so it is never connected twice.
            if (connected.containsKey(f)) return false
            // The wrapper drops the LandscapeEvent and calls the handler with null.
            val g: (LandscapeEvent) -> Unit = { f(null) }
            connected[f] = g
            host.landscapeChange.connectFunction(g)
            return true
        }

        fun remove(f: (Event?) -> Unit) {
            val g = connected.remove(f) ?: return
            host.landscapeChange.disconnectFunction(g)
        }
    }

    private val switchListeners = SwitchListeners()

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this first update runs
     * only after switchListeners, saveAction and tweenListener exist.
     */
    init {
        updateVisibility()
    }

    /**
     * Every ScreenController receiver maps to this editor's single SwitchListeners, which always
     * connects to host rather than to the receiver.
     */
    private val ScreenController.modeChanged: SwitchListeners
        get() = switchListeners

    /** The nest's view mode changes ("info" or "manifest": landscapeUpdate). */
    private val ScreenController.yoStage: ActionSignal
        get() = landscapeUpdate

    /**
     * Lets detachListeners ask whether saveAction is still connected before removing it.
     */
    private fun ActionSignal.contains(f: () -> Unit): Boolean = isConnected(f)

    /** Stores the shown view of the landscape in its info or manifest, as the nest's mode says. */
    private fun ScreenController.saveState() = applyCurrentTransform()

    companion object {
    }
}
