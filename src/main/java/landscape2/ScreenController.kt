/*
 * Hosts one Landscape at a time inside an RsBox, beginning with a lazily built default
 * SkyLandscape. setLandscape swaps it out: the info listener moves to the new landscape, the old
 * one is deactivated and disposed, or only detached if it is the default, and landscapeChange is
 * emitted. onValidate sizes the landscape and, the first time it is inactive, activates it and
 * applies the stored orientation transform, possibly with a zoom-in animation. The mode string
 * decides whether applyCurrentTransform writes the user transform into the info's orientation
 * transform or into the manifest's pivot and undisclosed size. Stage add and remove connect and
 * disconnect key handling and the touch controller.
 */
package landscape2

import app.sky.landscape.SkyLandscape
import app.track.RsBox
import runtime.Clock
import graphics.math.Vec2
import rs.core.event.ActionSignal
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.KeyEvent2
import landscape4.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class ScreenController(
    val context: LandscapeContext
) : RsBox() {
    private var ready = false
    @JvmField
    var landscapeChange = FunctionSignal()
    var landscapeUpdate = ActionSignal()
        private set

    /**
     * -1 until setScaleMode is called. onValidate copies it to forcedHeight on every validation.
     */
    private var scaleMode = -1

    fun reloadDefaultLandscape() {
        setLandscape(defaultLandscape)
    }

    /**
     * "info" or "manifest"
     * Changing value makes "landscapeUpdate" event.
     */
    private var mode = "info"

    fun getMode(): String {
        return mode
    }

    val isReadyState: Boolean
        get() {
            return ready
        }

    /**
     * If true can apply transforms after landscape is loaded.
     */
    private var transformEnabled = true

    /**
     * Although lazy, it is created during construction, because the landscape property below
     * starts from defaultLandscape.
     */
    private val defaultLandscapeHolder: Lazy<SkyLandscape> = lazy {
        SkyLandscape().apply {
            createLandscape(this@ScreenController.context)
        }
    }
    val defaultLandscape: SkyLandscape
        /**
         * default landscape, never null
         */
        get() {
            return defaultLandscapeHolder.value
        }

    /**
     * These JVM names keep the property accessors from clashing with the explicit getLandscape()
     * below.
     */
    @get:JvmName("landscapeValue")
    @set:JvmName("setLandscapeValue")
    var landscape: Landscape = defaultLandscape
        private set

    fun getLandscape(): Landscape {
        return landscape
    }

    /**
     * Its listeners are attached in doStageAdded and disposed in doStageRemoved.
     */
    val controller = LandscapeTouchController(this)

    private val infoChangeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val e = value as DeltaEvent
            val delta = e.delta as LandscapeInfoDelta
            // Only full or manifest info changes cause a relayout.
            if (delta.all || delta.manifest) {
                invalidate()
                revalidate()
            }
        }

    }

    init {
        // Subscribes the initial landscape's info. setLandscape moves this subscription on each
        // swap.
        landscape.requireInfo().onChange.addListener(infoChangeListener)
    }

    private fun onKey(e: KeyEvent2) {
        // One specific key code and modifier combination toggles play and consumes the event.
        // Every other key goes to the landscape.
        if (e.keyCode == 0 && e.modifiers == 44) {
            setPlay(!isPlay())
            e.consumed = true
            return
        }
        landscape.handleEvent(e)
    }

    fun applyCurrentTransform() {
        // 1 when taller than wide, otherwise 2, e.g. 1080x1920 gives 1 and a square box gives 2.
        val orientation = if (width < height) 1 else 2
        val landscapeView = landscape.requireView()
        val defaultTransform = landscapeView.defaultTransform
        // Nothing is written until the view has a default transform.
        if (defaultTransform == null) return
        val t = landscapeView.getUserTransform()
        if (mode == "info") {
            applyInfoTransform(orientation, t)
        } else if (mode == "manifest") {
            // Manifest mode needs a concrete transform and falls back to the default, whereas info
            // mode passes null through to clear the stored transform.
            applyManifestTransform(orientation, t ?: defaultTransform)
        }

    }

    fun applyInfoTransform(orientation: Int, t: LandscapeTransform?) {
        val landscapeInfo = landscape.requireInfo()
        if (!landscapeInfo.isMainInfoAvailable()) return
        val b = landscapeInfo.mainInfo
        // The mutation is deferred through Clock. b, orientation and t are captured now.
        Clock.getInstance().post {
            val o = b.getOrientationInfo(orientation)
            if (t == null) {
                o.transform = null
            } else {
                // Reuses the existing transform object, or attaches a fresh one, before copying t
                // into it.
                val transform = o.transform ?: LandscapeTransform().apply {
                    o.transform = this
                }
                transform.assign(t)
            }
            b.invalidateAll()
            b.apply()
            LandscapeInfoCollection.apply()
        }
    }

    fun applyManifestTransform(orientation: Int, t: LandscapeTransform) {
        val landscapeView = landscape.requireView()
        val landscapeInfo = checkNotNull(landscape.info)
        if (!landscapeInfo.isMainInfoAvailable()) return
        val b = landscapeInfo.mainInfo
        val scale = landscapeView.viewScale
        // E.g. viewWidth 1000, pan x 200, t.scale 2 and viewScale 0.5 give (500 - 100) / 0.5 =
        // 800. pivotY measures from the full viewHeight rather than half of it.
        val pivotX = (landscapeView.viewWidth / 2f - (t.pan.data[0] / t.scale)) / scale
        val pivotY = (landscapeView.viewHeight - (t.pan.data[1] / t.scale)) / scale
        // E.g. width 1000, viewWidth 1000 and t.scale 2 give 0.5, so undisclosedWidth = (1000 /
        // 0.5) * 0.5 = 1000.
        val tileRatio = width / (landscapeView.viewWidth * t.scale)
        val undisclosedWidth = (landscapeView.viewWidth / scale) * tileRatio
        val undisclosedHeight = (landscapeView.viewHeight / scale) * tileRatio
        // All values are computed before posting, so they reflect the view as it is at call time.
        Clock.getInstance().post {
            val manifest = b.manifest
            manifest.modifySealed {
                var o = manifest.getOrientationInfo(orientation)
                // A missing entry is created and registered with initial values, which the lines
                // below overwrite at once.
                if (o == null) {
                    o = LandscapeManifest.OrientationInfo()
                    o.pivot = Vec2(0f, 0f)
                    o.undisclosedSize = Point2(100f, 100f)
                    manifest.setOrientationInfo(orientation, o)
                }
                o.pivot.data[0] = pivotX
                o.pivot.data[1] = pivotY
                o.undisclosedSize.x = undisclosedWidth
                o.undisclosedSize.y = undisclosedHeight
            }
            // Flags a manifest change so that apply reports it as such.
            b.requestDelta().manifest = true
            b.apply()
        }
    }

    fun setMode(value: String) {
        // landscapeUpdate fires only on a real change.
        if (mode == value) return
        mode = value
        landscapeUpdate.emit()
    }

    /** A mode other than the default "info" overrides it until restoreMode. */
    fun isModeOverridden(): Boolean = mode != "info"

    fun restoreMode() = setMode("info")

    fun setLandscape(newLandscape: Landscape) {
        // Setting the current landscape again is a no-op, so it is never disposed while still in
        // use.
        if (newLandscape == this.landscape) return
        val oldLandscape = this.landscape
        oldLandscape.requireInfo().onChange.unsubscribe(infoChangeListener)
        if (oldLandscape.isActive) {
            oldLandscape.deactivate()
        }
        // The default landscape is kept for reuse and only detached. It is disposed in doDispose.
        if (oldLandscape != defaultLandscape) {
            oldLandscape.dispose()
        } else if (oldLandscape.parent == this) {
            removeChild(oldLandscape)
        }
        // Width and height stay NaN until the box is laid out, and sizing is skipped until then.
        if (!width.isNaN() && !height.isNaN()) {
            newLandscape.setViewSize(width.toInt(), height.toInt())
            newLandscape.applyViewSize()
        }
        // The event is built before the swap so it can carry both landscapes.
        val event = LandscapeEvent()
        event.oldLandscape = oldLandscape
        event.newLandscape = newLandscape
        this.landscape = newLandscape
        addChild(newLandscape)
        // Play follows whether this box is active.
        newLandscape.setPlay(isActive())
        newLandscape.requireInfo().onChange.addListener(infoChangeListener)
        // Off stage, validation waits for doStageAdded and onOnStageChanged to invalidate.
        if (isOnStage) {
            invalidate()
            revalidate()
        }

        landscapeChange.emit(event)
    }

    fun setTransformEnabled(value: Boolean) {
        if (transformEnabled == value) return
        transformEnabled = value
        // Disabling clears any user transform. Enabling leaves the view as it is until the next
        // activation.
        if (!transformEnabled) {
            landscape.requireView().setUserTransform(null)
        }
        invalidate()
    }

    fun setScaleMode(value: Int) {
        if (scaleMode == value) return
        scaleMode = value
        landscape.forcedHeight = value
        invalidate()
    }

    override fun doBeforeChildrenDispose() {
        // The ticker is stopped and the landscape deactivated before the children are disposed.
        context.renderer.ticker.setActive(false)
        if (landscape.isActive) landscape.deactivate()
        super.doBeforeChildrenDispose()
    }

    override fun doDispose() {
        context.dispose()
        // The default landscape is never a child once swapped out, so it is disposed explicitly.
        if (!defaultLandscape.isDisposed) defaultLandscape.dispose()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // onKey receives render stage child events only while this box is on stage.
        context.renderStage.childEvents.connectFunction(this::onKey)
        addChild(landscape)
        invalidate()
        controller.initListeners()
    }

    override fun doStageRemoved() {
        controller.dispose()
        context.renderStage.childEvents.disconnectFunction(this::onKey)
        if (landscape.isActive) {
            landscape.deactivate()
            removeChild(landscape)
        }
    }

    override fun onActiveChanged(value: Boolean) {
        // Activity drives both the context effects and landscape playback.
        context.setEffectsEnabled(value)
        landscape.setPlay(value)
    }

    override fun onOnStageChanged(value: Boolean) {
        if (value) {
            invalidate()
        }
    }

    override fun onValidate() {
        val orientation = if (width < height) 1 else 2
        val landscapeView = landscape.requireView()
        val orientationInfo = landscape.requireInfo().getOrientationInfo(orientation)
        // Returns early when off stage or unsized. activate runs only when both checks pass.
        if (!isOnStage) return
        val width = width
        val height = height
        if (width.isNaN() || height.isNaN()) return
        landscape.setViewSize(width.toInt(), height.toInt())
        landscape.forcedHeight = scaleMode
        var transform = orientationInfo.transform

        // Activation and the initial transform happen once per inactive period, not on every
        // validation.
        if (!landscape.isActive) {
            landscape.activate()
            if (transformEnabled) {
                if (context.isAnimated() && landscapeView.hasSize()) {
                    // Uses the stored orientation transform if present, otherwise the view's
                    // computed default.
                    val defaultTransform = if (transform == null) landscapeView.computeDefaultTransform() else transform
                    val tmpTransform = LandscapeTransform(defaultTransform)
                    // draw landscape scaled for 5% bigger image before animating
                    tmpTransform.scale *= 1.05f
                    landscapeView.setUserTransform(tmpTransform)
                    landscapeView.startAnimation(defaultTransform, 1f / 1600, null)
                } else {
                    landscapeView.setUserTransform(transform)
                }
            }
            // Runs after activation and before refreshLayout.
            landscape.updateParts()
        }
        landscape.refreshLayout()
    }

    companion object
}
