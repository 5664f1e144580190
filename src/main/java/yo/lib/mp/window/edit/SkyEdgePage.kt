/*
 * Runs the "Sky edge" editing page, where a 0–1 slider sets how softly the photo's sky mask is
 * blurred. doGlStart builds a PhotoMasker for the landscape's default view, hooks the slider's
 * signals and adds the buttons and the slider to the HUD screen. doGlFinish undoes these steps.
 * Each slider move writes a blur radius and scale into the view manifest on the main thread. It
 * then reloads the photo on a worker thread through PhotoMaskerTask. Only one task runs at a time,
 * and a move that arrives during a run sets a pending flag so that one more run follows.
 */
package yo.lib.mp.window.edit

import app.button.AlphaSkin
import app.button.RsButton
import app.landscape.effects.Slider
import app.locale.LocaleManager
import app.fenneren.FenneRenView
import app.fenneren.PhotoMasker
import runtime.Clock
import landscape2.Landscape
import rs.core.print
import rs.core.task.ScopedTask
import rs.core.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import device.DeviceInfo
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class SkyEdgePage : GlPage(LocaleManager.getString("Sky edge")) {
    /**
     * Built once on first use. The skin's colour and alpha are set by hand, and passing null to
     * both collect calls stops style keys from overriding them in either the released or the
     * pressed look.
     */
    private val sliderContainer by lazy {
        SkinnedContainer(Slider()).apply {
            init()
            name = "skyEdgeContainer"
            val skin = background as AlphaSkin
            skin.color = 0x27485d
            skin.alpha = 1f
            skin.collectUp(null)
            skin.collectDown(null)
        }
    }

    private val horizonButton by lazy {
        createSecondaryButton().apply {
            ensureLabel().setText(LocaleManager.getString("Horizon Level"))
            onPress.add {
                print("Horizon page")
                Clock.getMainThread().post { host.pushPage(host.horizonPage) }
            }
        }
    }

    private val eraseSkyManuallyButton by lazy {
        createSecondaryButton().apply {
            ensureLabel().setText(LocaleManager.getString("Erase the sky"))
            onPress.add {
                // The presenter and the landscape id are read when the button is pressed, but the
                // export runs later on the main thread. Only when the export's callback fires is
                // the landscape marked for reload.
                val presenter = host.win.nativeUi
                val landscapeId = host.requireLandscapeId()
                Clock.getMainThread().post {
                    presenter.exportScreenshot(landscapeId) {
                        LandscapeInfoCollection.get(landscapeId).setReloadPending(true)
                    }
                }
            }
        }
    }

    private var _photoMasker: PhotoMasker? = null
    /**
     * This is valid only between doGlStart and doGlFinish, which set and clear _photoMasker. A
     * read outside that span fails in checkNotNull.
     */
    private val photoMasker: PhotoMasker
        get() = checkNotNull(_photoMasker)

    private val slider: Slider
        get() = sliderContainer.content as Slider


    private fun createSecondaryButton() = RsButton().apply {
        name = "action-button"
        init()
        (upSkin as AlphaSkin).setBaseColor(0x509265)
        fontStyle = checkNotNull(host.win.renderer.stage.uiManager.buttonFontStyles).smallFontStyle
    }


    /**
     * This is non-null only while a task is running. isPhotoUpdatePending records that the slider
     * moved during the run, so the photo has to be loaded again.
     */
    private var photoMaskerTask: PhotoMaskerTask? = null
    private var isPhotoUpdatePending: Boolean = false

    /**
     * A drag start and a drag stop do the same two things: they ask the host to save, and they
     * update the top bar's visibility.
     */
    internal fun onSliderPress(event: Slider) {
        Clock.getMainThread().post { host.requestSave() }
        reflectPress()
    }

    internal fun onSliderRelease(event: Slider) {
        Clock.getMainThread().post { host.requestSave() }
        reflectPress()
    }

    internal fun onSliderValueChange(event: Slider) {
        print("value=${slider.value}")
        reflectPhase(slider.value)
    }

    /**
     * The first two steps cancel out, so the radius equals the phase: with phase 0.5 the radius is
     * 13, then (13-1)/24 = 0.5. The scale falls from 0.2/0.9 ≈ 0.222 at phase 0, to 0.15/0.9 ≈
     * 0.167 at 0.5, to 0.1/0.9 ≈ 0.111 at 1.
     */
    private fun reflectPhase(phase: Float) {
        var radius = 1 + phase * 24
        radius = (radius - 1) / 24
        var maskScale = 0.2f
        maskScale -= 0.1f * phase
        maskScale = maskScale / (1 - MIN_BLUR_SCALE)
        print("blur, radius=$radius, scale=$maskScale")
        // The manifest and the main info are captured now, but they are changed in the posted
        // block. Marking the manifest delta before apply() is what makes the change go out.
        val manifest = landscape.requireInfo().defaultView.manifest
        val mainInfo = landscape.requireInfo().mainInfo
        Clock.getMainThread().post {
            manifest.modifySealed {
                manifest.maskBlurRadius = radius
                manifest.maskBlurScale = maskScale
            }
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }
        // Starting a second task while one runs would load the photo twice at once. Instead the
        // request is deferred to the running task's finish callback.
        val photoMaskerTask = photoMaskerTask
        if (photoMaskerTask == null) {
            startPhotoUpdate()
        } else {
            isPhotoUpdatePending = true
        }
    }

    private fun reflectPress() {
        // The top bar is shown only while the slider's state is 1.
        screen.topBar.visible = slider.state == 1
    }

    /**
     * Loads the photo on the worker thread. When it finishes, on cancel it releases the masker and
     * does nothing else. On success it hands the photo and its sample size to the FenneRenView's
     * photo bitmap, then releases the masker.
     */
    private class PhotoMaskerTask(val photoMasker: PhotoMasker, val landscape: Landscape) :
        ScopedTask(Clock.getWorkerThread()) {

        override fun doRun() {
            photoMasker.loadPhoto()
        }

        override fun doFinish(event: TaskEvent) {
            if (isCancelled) photoMasker.release()
            if (!isSuccess) return
            val renderer = landscape.requireView() as FenneRenView
            checkNotNull(renderer.getPhotoBitmap()).let {
                it.bitmap = photoMasker.photo
                it.unit = photoMasker.sampleSize
            }
            print("SkyEdgePage, photo applied, sampleSize=${photoMasker.sampleSize}")
            photoMasker.release()
        }
    }

    private fun startPhotoUpdate() {
        isPhotoUpdatePending = false
        val task = PhotoMaskerTask(photoMasker, landscape)
        // Clearing the field first lets startPhotoUpdate run again. If the slider moved during the
        // run, a new task starts, so the last value gets its own load.
        task.setOnFinishCallbackFun { _ ->
            photoMaskerTask = null
            if (isPhotoUpdatePending) startPhotoUpdate()
        }
        photoMaskerTask = task
        task.start()
    }

    /**
     * Undoes doGlStart. The signals are unhooked with the same bound references that were added,
     * because references to the same member on the same receiver compare equal.
     */
    override fun doGlFinish() {
        photoMaskerTask?.let {
            if(it.isRunning) it.cancel()
        }
        _photoMasker = null
        screen.bottomBar.visible = true
        slider.valueChanged.remove(this::onSliderValueChange)
        slider.dragStarted.remove(this::onSliderPress)
        slider.dragStopped.remove(this::onSliderRelease)
        screen.removeChild(sliderContainer)
        screen.setReservedHeight(0)
        // The button's parent is the button row, so this takes the whole row out of the host's
        // container.
        horizonButton.parent?.parent?.removeChild(horizonButton.requireParent())
        eraseSkyManuallyButton.parent?.parent?.removeChild(eraseSkyManuallyButton.requireParent())
    }

    override fun doGlStart() {
        super.doGlStart()
        // The slider writes into mainInfo, so the page cannot work without it.
        if (!landscape.requireInfo().isMainInfoAvailable()) throw IllegalStateException("mainInfo missing")
        val view = landscape.requireInfo().defaultView
        _photoMasker = PhotoMasker(view)
        screen.bottomBar.visible = false
        slider.formatter = object : Slider.ValueFormatter() {
            override fun format(value: Float): String {
                return Clock.formatNumber(value, "%.2f")
            }
        }
        slider.fontStyle = screen.requireStage().uiManager.fontStyles.smallFontStyle
        // reflectPhase stores the phase itself as maskBlurRadius, so the saved radius puts the
        // slider back at its last position on the 0–1 range.
        slider.value = landscape.requireInfo().defaultView.manifest.maskBlurRadius
        slider.minValue = 0f
        slider.maxValue = 1f
        slider.prefix = LocaleManager.getString("Sky edge")
        slider.showValue = false
        slider.valueChanged.add(this::onSliderValueChange)
        slider.dragStarted.add(this::onSliderPress)
        slider.dragStopped.add(this::onSliderRelease)
        val hLayout = HorizontalLayout().apply {
            gap = screen.gap
        }
        val buttonRow = LayoutContainer(hLayout)
        // Index 0 puts the row first in the host's container. The erase button is added only in
        // debug mode.
        host.hContainer.addChildAt(buttonRow, 0)
        buttonRow.addChild(horizonButton)
        if (DeviceInfo.isDebugMode()) {
            buttonRow.addChild(eraseSkyManuallyButton)
        }
        screen.addChild(sliderContainer)
        // 16 dp of padding on every side. validate() runs before the height is read, so the
        // reserved space matches the slider's laid-out size.
        val sliderPadding = screen.requireStage().uiManager.dpScale * 16
        slider.leftPadding = sliderPadding
        slider.rightPadding = sliderPadding
        slider.topPadding = sliderPadding
        slider.bottomPadding = sliderPadding
        slider.validate()
        screen.setReservedHeight(slider.height.toInt())
    }

    /**
     * Places the slider container just below the top bar, across the full screen width. It fails
     * if the container is not on a stage.
     */
    override fun doLayout() {
        checkNotNull(sliderContainer.stage)
        sliderContainer.x = 0f
        sliderContainer.y = screen.topBar.y + screen.topBar.height
        sliderContainer.width = screen.width
    }

    companion object {
        /**
         * The scale is divided by 1 - 0.1 = 0.9 in reflectPhase.
         */
        const val MIN_BLUR_SCALE = 0.1f
    }
}

/** Initializes the control from its style (RsControl.initialize). */
private fun app.button.RsControl.init() = initialize()

/** The skin drawn behind the container: its up skin, which the style handler sets. */
private val SkinnedContainer.background: rs.lib.mp.pixi.DisplayObject?
    get() = currentUpSkin

/** The released look follows the style keys named [name]; null keeps the skin's own colour and alpha. */
private fun AlphaSkin.collectUp(name: String?) {
    colorName = name
    alphaName = name
}

/** The pressed look follows the style keys named [name]; null keeps the skin's own colour and alpha. */
private fun AlphaSkin.collectDown(name: String?) {
    darkColorName = name
    darkAlphaName = name
}

/** The colour the skin has where its style gives none. */
private fun AlphaSkin.setBaseColor(color: Int) {
    tint = color
}

/** The window's renderer (its GL view's stage node). */
private val app.window.AppWindow.renderer: rs.lib.mp.pixi.PixiRenderer
    get() = glView.getStageNode()

/** The font styles buttons are made with (the stage's control registry), null before it is set. */
private val app.button.ControlValidator.buttonFontStyles: app.button.ControlRegistry?
    get() = layout

/**
 * The non-null counterpart of buttonFontStyles, read through requireLayout.
 */
private val app.button.ControlValidator.fontStyles: app.button.ControlRegistry
    get() = requireLayout

/** Pixels of one dp. */
private val app.button.ControlValidator.dpScale: Float
    get() = densityScale

/** The bar at the bottom of the HUD, over the system navigation area. */
private val app.tablet.LandscapeHudScreen.bottomBar: rs.lib.mp.pixi.ColorBox
    get() = bottomInsetBar

/** The gap the screen lays its rows out with (its unit size). */
private val app.tablet.LandscapeHudScreen.gap: Float
    get() = verticalGap

/**
 * Keeps [height] pixels below the top bar for the page's own controls: the screen's free area
 * (scrollOffset, where its messages start) begins under them. 0 gives the area back to the
 * screen's next layout.
 */
private fun app.tablet.LandscapeHudScreen.setReservedHeight(height: Int) {
    // For example, with the top bar at y 0, a bar height of 48 and a slider height of 80,
    // scrollOffset becomes 128.
    if (height > 0) {
        scrollOffset = topBar.y + topBar.height + height
    } else {
        refreshLayout()
    }
}

/** The number formatted with [format] (String.format, the default locale). */
private fun Clock.formatNumber(value: Float, format: String): String = String.format(format, value)

/**
 * The result comes from DebugFlags, whatever the receiver is.
 */
private fun DeviceInfo.isDebugMode(): Boolean = debug.DebugFlags.isDebugMode

/** A listener that takes the signal's own event type (the slider); removed again by [remove]. */
private fun <T> rs.core.event.FunctionSignal.add(f: (T) -> Unit) = listen(f)

/**
 * This unhooks a listener only when it is given the same function reference that add registered.
 */
private fun <T> rs.core.event.FunctionSignal.remove(f: (T) -> Unit) = unlisten(f)
