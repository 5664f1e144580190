/*
 * Places a landscape's content layer on the stage by a scale-and-pan transform, either a default
 * one built from the manifest's orientation pivot and undisclosed size, or a user transform stored
 * on the landscape. Gestures (zoomAt, panBy, setUserTransform) and animations all write into that
 * one user transform, and clampPan keeps it inside horizontal and vertical limits before
 * updateLayerPosition moves the layer and sizes the sky down to the horizon. Animations run on the
 * engine ticker and blend from a start copy toward a target on each tick; each gesture method
 * cancels a running animation first. The class also samples the landscape through a hit tester to
 * estimate how much of a disc is covered, and holds parallax, tilt and crop values for subclasses
 * that show a picture.
 */
package landscape2

import sky.SkyModel
import util.MathUtil
import data.DataContainer
import graphics.math.Vec2
import runtime.Clock
import debug.DebugFlags
import horizon.HorizonPart
import app.analytics.Logger
import animation.EventStream
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import app.render.gl.Projection2
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * info defaults to the landscape info's defaultView, so construction throws IllegalStateException
 * when the landscape has no info yet.
 */
open class LandscapeView constructor(
    landscape: Landscape,
    info: LandscapeViewInfo = (landscape.getInfo() ?: throw IllegalStateException("Required value was null.")).defaultView
) : LandscapePart(landscape, null) {
    private var horizonView: HorizonPart? = null
    private var hitTester: CurveHitTester? = null
    /**
     * Compared with the landscape's transition direction in onStarted; onAttachComplete resets it
     * to 0 so the next start can treat the orientation as changed.
     */
    private var lastOrientation = 0
    @JvmField
    var defaultTransform: LandscapeTransform? = null
    /**
     * Copy of the animation target; null means the animation heads back to defaultTransform.
     */
    private var targetTransform: LandscapeTransform? = null
    private var animating = false
    /**
     * Linear progress of the running animation, from 0 to 1.
     */
    private var animationProgress = 0f
    private var animationEndCallback: (() -> Unit)? = null
    private var horizonEnabled = false
    /**
     * Tilt shift written by setTilt; it stays null until setTilt first creates it.
     */
    var horizonOffset: Vec2? = null
        private set

    /**
     * Reading this before setProjector throws, which is why hasProjector and onDispose check
     * isInitialized first.
     */
    lateinit var projector: Projection2

    @JvmName("getProjectorValue")
    fun getProjector(): Projection2 = projector

    @JvmName("setProjectorValue")
    fun setProjector(value: Projection2) {
        projector = value
    }

    val camera: Projection2
        get() = projector

    /** The view's vector scale, which the actors size themselves by. */
    @JvmName("getScaleValue")
    fun getScale(): Float = getViewScale()
    val viewInfo: LandscapeViewInfo = info
    @JvmField
    var transformEvent: ActionSignal = ActionSignal()
    @JvmField
    var changeEvent = ActionSignal()
    @JvmField
    var dataContainer = DataContainer()
    @JvmField
    val landscapeContainer = LandscapeContainer()
    /**
     * -1 means the size is unknown; while either side is -1, updateLayerPosition does nothing and
     * computeDefaultTransform throws.
     */
    @get:JvmName("viewWidthValue")
    var viewWidth: Int = -1
    @get:JvmName("viewHeightValue")
    var viewHeight: Int = -1
    /**
     * Only a real change triggers refreshLayout; while true, layer updates also resize the sky
     * mask, and while false in view mode 4 the default transform covers the stage instead.
     */
    @get:JvmName("isCenteredValue")
    var isCentered = true
        set(value) {
            if (field == value) return
            field = value
            landscape.refreshLayout()
        }
    /**
     * Returned by getViewScale and replaced by setDensity; manifest sizes and pivots are
     * multiplied by it to get layer pixels.
     */
    private var viewScaleValue: Float = 1.3333334f
    private var baseScale: Float = 1.0f
    private val animationStartTransform: LandscapeTransform = LandscapeTransform()
    private val interpolator: EventStream = EventStream()
    /**
     * Progress gained per elapsed millisecond; animateTransform overwrites it each time.
     */
    private var animationSpeed = 0.001f
    /**
     * NaN means no horizontal pan ratio is requested; otherwise 0 pans fully to one side, 0.5
     * centres and 1 pans fully to the other.
     */
    private var panRatioX: Float = Float.NaN
    var isUserTransformAllowed = true
    /**
     * zoomDistance and zoomOffset feed getZoomRatio: with the defaults, a distance of 500 gives
     * ratio 1.
     */
    private var zoomOffset = 1f
    private var zoomDistance = 500f
    /**
     * One shared vector that getPanOffset zeroes and refills on every call, so callers must not
     * keep it across calls.
     */
    private val panOffset: Vec2 = Vec2(0f, 0f)
    /**
     * Parallax margin in manifest units, scaled by the view scale and the transform scale wherever
     * it is used.
     */
    val panBounds: Vec2 = Vec2(40f, 10f)
    /**
     * Last angles given to setTilt, kept to skip repeated calls with the same values.
     */
    private val tiltAngles = Vec2(0f, 0f)

    init {
        this.name = "landscapeView"
    }

    /**
     * Maps the ratio to a pan x between +limit and -limit; with limit 100 and ratio 0.25, pan x =
     * 0.25 × 200 = 50. It throws on NaN, and through getOrCreateUserTransform it needs a default
     * or user transform to exist.
     */
    private fun recenterHorizontally() {
        if (this.panRatioX.isNaN()) throw IllegalStateException("myXPanRatio is NaN")

        val transform = getOrCreateUserTransform()

        val limitX = panLimitX(transform.scale)
        // Only x changes; y keeps the current user pan.
        setPan((0.5f - this.panRatioX) * limitX * 2, transform.pan.values[1])
    }

    /**
     * Returns the cached default without recomputing it; it computes only when none exists yet.
     */
    private fun getDefaultTransformOrCompute(): LandscapeTransform {
        return defaultTransform ?: computeDefaultTransform()
    }

    /**
     * Fills the cached defaultTransform in place and returns that same object, so anyone holding
     * it sees the new values. It throws while the view size is unknown.
     */
    fun computeDefaultTransform(): LandscapeTransform {
        if (viewWidth == -1 || viewHeight == -1) throw IllegalStateException("width or height is -1")

        if (defaultTransform == null) {
            defaultTransform = LandscapeTransform()
        }
        val transform = defaultTransform ?: throw IllegalStateException("Required value was null.")

        val density = getViewScale()
        val manifest = viewInfo.landscapeInfo.manifest
        // Orientation 1 serves only as the fallback source of the pivot y below.
        val defaultOrientationInfo = manifest.getOrientationInfo(1)
        val currentOrientationInfo = manifest.getOrientationInfo(this.landscape.getTransitionDirection())
        val stage = landscape.getStage() ?: throw IllegalStateException("Required value was null.")

        // In view mode 4 when not centred, the layer covers the whole stage: for a 1080×1920 stage
        // and a 1333×1000 view, scale = max(0.81, 1.92) = 1.92 with zero pan.
        if (this.context2.viewMode == 4 && !this.isCentered) {
            transform.pan.values[0] = 0f
            transform.pan.values[1] = 0f
            transform.scale =
                Math.max(stage.width.toFloat() / this.viewWidth, stage.height.toFloat() / this.viewHeight)
            return transform
        }

        // The base scale fits the view width to the stage; with parallax the visible width loses
        // the margin on both sides, so 1333 − 40 × 1.333 × 2 ≈ 1226 px must span the stage,
        // leaving room to pan.
        transform.scale = stage.width.toFloat() / this.viewWidth
        if (context2.isParallaxEnabled()) {
            val visibleWidth = this.viewWidth - panBounds.values[0] * density * 2.0f
            transform.scale = stage.width / visibleWidth
        }

        // Fits the orientation's undisclosed area into both the landscape width and the height
        // left after the bottom inset, keeping the smaller scale, but never below the scale at
        // which the layer minus its parallax margins still covers the landscape width.
        if (currentOrientationInfo != null) {
            val undisclosedSize = currentOrientationInfo.undisclosedSize
            val availableHeight = this.landscape.getEffectiveHeight() - this.context2.getBottomInset()
            val widthScale: Float = (landscape.viewWidth / (undisclosedSize.x * density))
            transform.scale = widthScale
            val heightScale: Float = (availableHeight / (undisclosedSize.y * density))
            if (widthScale > heightScale) {
                transform.scale = heightScale
            }
            val minScale: Float =
                (landscape.viewWidth / (this.viewWidth - panBounds.values[0] * density * 2.0f))
            if (transform.scale < minScale) {
                transform.scale = minScale
            }
        }

        if (currentOrientationInfo != null) {
            val pan = transform.pan
            // Centres the pivot horizontally: the distance from half the view width to the pivot x
            // in layer pixels, scaled and truncated to whole pixels.
            val panX = (this.viewWidth / 2 - currentOrientationInfo.pivot.values[0] * density) * transform.scale
            pan.values[0] = panX.toInt().toFloat()
        }

        // The pivot y comes from the current orientation, falling back to orientation 1; if
        // neither exists, the previous pan y is left unchanged.
        var pivotY = Float.NaN
        if (currentOrientationInfo != null) pivotY = currentOrientationInfo.pivot.values[1]
        else if (defaultOrientationInfo != null) pivotY = defaultOrientationInfo.pivot.values[1]
        if (!pivotY.isNaN()) {
            val pan = transform.pan
            // updateLayerPosition puts the layer top at effectiveHeight − viewHeight × scale +
            // panY, so this panY places the pivot y exactly on the bottom of the effective height.
            val panY = (this.viewHeight - pivotY * density) * transform.scale
            pan.values[1] = panY.toInt().toFloat()
        }
        clampPan(transform)
        return transform

    }


    /**
     * Writes an absolute pan into the user transform, clamps it, moves the layer and dispatches
     * transformEvent.
     */
    private fun setPan(x: Float, y: Float) {
        if (this.animating) {
            cancelAnimation()
        }

        val transform = getOrCreateUserTransform()

        transform.pan.values[0] = x
        transform.pan.values[1] = y
        clampPan(transform)
        updateAndNotify()
    }

    /**
     * Clears the saved transform of the current orientation on the given info, then re-applies
     * that info and the whole collection; onStarted posts it to the main thread.
     */
    private fun resetOrientationTransform(info: LandscapeInfo, landscape: Landscape) {
        info.getOrientationInfo(landscape.getTransitionDirection()).transform = null
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }

    /**
     * Added to the ticker's onTick by animateTransform and removed by stopAnimation.
     */
    private val animationListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            // A disposed view ignores further ticks.
            if (isDisposed()) return

            val delta = context2.engine.ticker.deltaMs
            // Progress goes up by elapsed ms × speed. At the default 0.001 a full animation takes
            // about 1000 ms. It is capped at 1, so the last frame lands exactly on the target, and
            // the end callback runs after that frame.
            var progress = animationProgress + delta * animationSpeed
            val ended = progress > 1
            if (ended) {
                progress = 1f
            }
            animationProgress = progress
            // The interpolator turns linear progress into the blend weight used below.
            val interpolation = interpolator.getInterpolation(progress)

           getOrCreateUserTransform().apply {
               // A null target animates back to defaultTransform, and the tick throws if that is
               // null too.
               var transform = targetTransform
               if (transform == null) {
                   transform = defaultTransform
                   if (transform == null) throw IllegalStateException("Required value was null.")
               }
               // Linear blend of start and target by the weight: a start scale of 1, a target of 2
               // and a weight of 0.25 give 1.25. Pan is blended the same way and is not clamped
               // during the animation.
               scale = animationStartTransform.scale + (transform.scale - animationStartTransform.scale) * interpolation
               pan.values[0] = animationStartTransform.pan.values[0] + (transform.pan.values[0] - animationStartTransform.pan.values[0]) * interpolation
               pan.values[1] = animationStartTransform.pan.values[1] + (transform.pan.values[1] - animationStartTransform.pan.values[1]) * interpolation
           }

            // Frames only move the layer; transformEvent is not dispatched per tick.
            updateLayerPosition()
            if (ended) onAnimationEnd()
        }
    }

    /**
     * The callback is read and the animation stopped before invoking it, so a callback that starts
     * another animation finds animating false and is not cancelled.
     */
    private fun onAnimationEnd() {
        val callback = animationEndCallback
        stopAnimation()
        if (callback != null) callback.invoke()
    }

    /**
     * Ends the animation by jumping to its end state: the target is copied into the user
     * transform, or with no target the user transform is cleared so the default applies. The end
     * callback is not run, and moving the layer is left to the caller. If no animation is running,
     * it only records an exception.
     */
    private fun cancelAnimation() {
        if (!this.animating) {
            Logger.recordException(IllegalStateException("Animation is not in progress"))
            return
        }
        stopAnimation()
        val target = this.targetTransform
        if (target != null) {
            getOrCreateUserTransform().assign(target)
        } else {
            setUserTransform(null)
        }
    }

    /**
     * targetTransform and the callback stay set; only the flag and the tick listener are cleared.
     */
    private fun stopAnimation() {
        this.animating = false
        this.context2.engine.ticker.onTick.remove(this.animationListener)
    }

    // Largest horizontal pan allowed at the given scale
    private fun panLimitX(scale: Float): Float {
        val screenWidth = landscape.viewWidth
        val layerWidth = this.viewWidth
        if (layerWidth == -1) return screenWidth.toFloat()
        val screenWidthF = screenWidth.toFloat()
        val excess = ((if (layerWidth != -1) layerWidth * scale else screenWidthF) - screenWidthF) / 2
        return MathUtil.max(
            0f,
            if (context2.isParallaxEnabled()) excess - panBounds.values[0] * this.getViewScale() * scale else excess
        )
    }

    /**
     * Keeps x within [−limit, limit]. y must be at least minY (0, or a plugin manifest's yMinPan,
     * plus the parallax margin) and at most maxY. maxY is checked last, so if minY exceeds maxY,
     * maxY wins.
     */
    private fun clampPan(transform: LandscapeTransform) {
        val scale = transform.scale
        var maxY = viewHeight * scale
        val manifest = viewInfo.landscapeInfo.manifest
        val defaultOrientationInfo = manifest.getOrientationInfo(1)
        val currentOrientationInfo = manifest.getOrientationInfo(this.landscape.getTransitionDirection())
        val limitX = panLimitX(scale)
        val panX = transform.pan.values[0]
        val minX = -limitX
        if (panX < minX) transform.pan.values[0] = minX
        else if (transform.pan.values[0] > limitX) transform.pan.values[0] = limitX

        // The manifest minimum applies only to plugin landscapes, and never while debug flags are
        // on.
        var minY = if (manifest.type == "plugin" && !manifest.yMinPan.isNaN() && !DebugFlags.enabled)
            manifest.yMinPan.toFloat() * this.getViewScale() * scale
        else 0f
        if (context2.isParallaxEnabled()) minY += this.panBounds.values[1] * this.getViewScale() * scale
        if (transform.pan.values[1] < minY) transform.pan.values[1] = minY

        // maxY comes from the manifest's yMaxPan if it has one. If pan-down is disallowed, it is
        // the pan that puts the pivot on the bottom edge. Otherwise it is viewHeight × scale.
        if (!manifest.yMaxPan.isNaN()) {
            maxY = manifest.yMaxPan.toFloat() * this.getViewScale() * scale
        } else if (!manifest.isPanDownAllowed && !DebugFlags.enabled) {
            // With no orientation info the pivot is the manifest height, which makes maxY about 0,
            // since viewHeight is that height times the view scale.
            var pivotY = viewInfo.manifest.height.toFloat()
            if (currentOrientationInfo != null) pivotY = currentOrientationInfo.pivot.values[1]
            else if (defaultOrientationInfo != null) pivotY = defaultOrientationInfo.pivot.values[1]
            maxY = (this.viewHeight - pivotY * this.getViewScale()) * scale
        }
        if (context2.isParallaxEnabled()) maxY += this.panBounds.values[1] * this.getViewScale() * scale
        if (transform.pan.values[1] > maxY) transform.pan.values[1] = maxY
    }


    fun getHasSize() = this.viewWidth != -1 && this.viewHeight != -1

    /**
     * Detaching leaves the transform at the animation target, not mid-way.
     */
    override fun onDetach() {
        if (animating) cancelAnimation()
    }

    /**
     * A horizon level of -1 means there is none, and the horizon is taken as the layer's bottom.
     */
    fun getHorizonY(): Int {
        if (viewInfo.manifest.horizonLevel == -1) return this.viewHeight
        return (viewInfo.manifest.horizonLevel * this.getViewScale()).toInt()
    }

    fun getScene() = this.dataContainer.getRoot().getSky()

    override fun onDispose() {
        super.onDispose()
        if (this::projector .isInitialized) {
            this.projector.reset()
        }
    }

    /**
     * The user transform wins; otherwise the default is used, computed lazily, which throws while
     * the size is unknown.
     */
    fun getActiveTransform() = this.getUserTransform() ?: this.getDefaultTransformOrCompute()

    /**
     * Size in layer pixels, truncated: a manifest width of 1000 at scale 1.3333334 gives 1333.
     */
    override fun onInit() {
        this.viewWidth = (viewInfo.manifest.width * this.getViewScale()).toInt()
        this.viewHeight = (viewInfo.manifest.height * this.getViewScale()).toInt()

        this.addChild2(this.dataContainer)

        this.addChild(this.landscapeContainer)
    }

    fun getUserTransform(): LandscapeTransform? {
        return this.landscape.getTransform()
    }

    /**
     * Nothing is laid out until the landscape is visible and its stage size is known.
     */
    override fun onStarted() {
        val w = landscape.viewWidth
        val h = landscape.viewHeight

        if (!this.landscape.isVisible() || w == -1 || h == -1) return

        var sky = this.getScene()
        var shortSide: Int = Math.min(w, h)
        var longSide: Int = Math.max(w, h) // 15% of the shorter and 10% of the longer screen side
        // For a 1080×1920 screen: min(162/66, 192/66) ≈ 2.45.
        sky.setScreenScale(Math.min(shortSide * 0.15 / 66, longSide * 0.1 / 66).toFloat())

        val viewW = this.viewWidth
        val viewH = this.viewHeight
        val landscapeInfo = this.viewInfo.landscapeInfo
        val savedTransform = landscapeInfo.getOrientationInfo(landscape.getTransitionDirection()).transform

        // On an orientation change, any animation is cancelled, the cached default is dropped, and
        // the user transform is replaced by a copy of that orientation's saved transform, or
        // cleared.
        if (lastOrientation != landscape.getTransitionDirection()) {
            lastOrientation = landscape.getTransitionDirection()
            if (this.animating) {
                cancelAnimation()
            }
            this.defaultTransform = null
            landscape.setTransform(if (savedTransform != null) LandscapeTransform(savedTransform) else null)
        }

        // In view mode 4 the saved transform is reloaded on every start, replacing any user
        // change.
        if (this.context2.viewMode == 4) {
            landscape.setTransform(if (savedTransform != null) LandscapeTransform(savedTransform) else null)
        }
        if (viewW != -1 && viewH != -1) {
            var transform = computeDefaultTransform()
            val userTransform = this.getUserTransform()
            if (userTransform != null) {
                // The user transform is kept if user transforms are disallowed, or if its scaled
                // width covers the screen within 1 px. For example, 1333 × 0.8 + 1 < 1080, so that
                // one is discarded and the saved orientation transform is cleared.
                if (!this.isUserTransformAllowed || userTransform.scale * viewW + 1 >= w) {
                    transform = userTransform
                } else {
                    Logger.recordException(RuntimeException("TODO: userTransform is left from the previous photo-landscape selection. userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                    this.landscape.setTransform(null)
                    landscapeInfo.getOrientationInfo(landscape.getTransitionDirection()).transform = null
                    landscapeInfo.invalidateAll()
                    val mainInfo = landscapeInfo.mainInfo
                    // The reset of the main info is posted, so it runs after this start finishes.
                    Clock.getMainThread().post { this.resetOrientationTransform(mainInfo, landscape) }
                }
            }
            // The scale is captured before the pan-ratio branch; that branch changes only pan x.
            // defaultTransform exists here because computeDefaultTransform just set it.
            val scale = transform.scale
            if (!this.panRatioX.isNaN()) {
                transform = getOrCreateUserTransform()
                val limitX = panLimitX(scale)
                transform.pan.values[0] =
                    (0.5f - this.panRatioX) * limitX * 2f
                clampPan(transform)
            }
            // Same placement formula as updateLayerPosition, using the transform chosen above.
            val layer = this.landscapeContainer.dob ?: throw IllegalStateException("Required value was null.")
            layer.setScale(scale)
            layer.setX(
                (w / 2.toFloat()) - (viewW * scale / 2.toFloat()) + transform.pan.values[0]
            )
            layer.setY(
                ceil(((this.landscape.getEffectiveHeight() - viewH * scale) + transform.pan.values[1]).toDouble()).toFloat()
            )
            if (this.isCentered) adjustSkyMask()
        } else if (this.isCentered) adjustSkyMask()
        updateChildren(this)
    }

    /**
     * Walks the tree depth-first. A part that isn't layout-locked and has a display object lays
     * itself out, and its subtree is not walked further. Other parts are only descended into.
     */
    private fun updateChildren(part: LandscapePart?) {
        if (part == null) return
        if (!part.isLayoutLocked() && part.dob != null) {
            part.updateLayout()
            return
        }
        val children = part.children
        for (i in 0 until children.size) {
            updateChildren(children[i])
        }
    }

    fun getScale3(): Float {
        return this.getActiveTransform().scale
    }

    fun isHorizonEnabled(): Boolean {
        return this.horizonEnabled
    }


    /**
     * Offsets the view's own display object by the tilt pan offset at getUnitScale's distance,
     * times the current layer scale; without a layer it returns quietly.
     */
    override fun onAttach() {
        val unitScale = getUnitScale()
        val layer = this.landscapeContainer.dob ?: return
        val scale = layer.getScale()
        val offset = this.getPanOffset(unitScale)
        offset.values[0] = offset.values[0] * scale
        offset.values[1] = offset.values[1] * scale
        val ownDob = dob ?: throw IllegalStateException("Required value was null.")
        ownDob.setX(offset.values[0])
        ownDob.setY(offset.values[1])
    }

    /**
     * Zero unless parallax is on, the distance is a number and a tilt shift exists; then it is
     * minus shift × view scale × zoom ratio. A shift of 20, scale 1.333 and ratio 1 give −26.7.
     */
    fun getPanOffset(distance: Float): Vec2 {
        val offset = this.panOffset
        offset.values[0] = 0f
        offset.values[1] = 0f
        val zoomRatio = this.getZoomRatio(distance)
        if (this.context2.isParallaxEnabled() && !distance.isNaN()) {
            val shift = this.horizonOffset
            if (shift != null) {
                offset.values[0] = offset.values[0] - shift.values[0] * this.getViewScale() * zoomRatio
                offset.values[1] = offset.values[1] - shift.values[1] * this.getViewScale() * zoomRatio
            }
        }
        return offset
    }

    /**
     * Creates the user transform by copying the default and storing it on the landscape. It does
     * not compute a default, so it throws if none was computed yet.
     */
    fun getOrCreateUserTransform(): LandscapeTransform {
        var transform = this.getUserTransform()
        if (transform == null) {
            transform = LandscapeTransform(this.defaultTransform ?: throw IllegalStateException("defaultTransform is null"))
            this.landscape.setTransform(transform)
        }
        return transform
    }

    /**
     * Triggers refreshLayout only when a bound actually changes.
     */
    fun setPanBounds(x: Float, y: Float) {
        if (panBounds.values[0] == x && panBounds.values[1] == y) return
        panBounds.values[0] = x
        panBounds.values[1] = y
        landscape.refreshLayout()
    }

    /**
     * Only stored; isHorizonEnabled reads it back.
     */
    fun setHorizonEnabled(z: Boolean) {
        if (this.horizonEnabled == z) return
        this.horizonEnabled = z
    }

    /**
     * No relayout follows; the new value shows on the next getZoomRatio call.
     */
    fun setZoomDistance(f: Float) {
        if (this.zoomDistance == f) return
        this.zoomDistance = f
    }

    fun setZoomOffset(f: Float) {
        if (this.zoomOffset == f) return
        this.zoomOffset = f
    }

    /**
     * The shift is panBounds × sin(angle): an angleX of π/6 gives 40 × 0.5 = 20. Children are
     * relaid out only when the resulting shift changes.
     */
    fun setTilt(angleX: Float, angleY: Float) {
        if (this.tiltAngles.values[0] == angleX && this.tiltAngles.values[1] == angleY) return
        this.tiltAngles.values[0] = angleX
        this.tiltAngles.values[1] = angleY
        val shiftX = (this.panBounds.values[0] * sin(angleX.toDouble())).toFloat()
        val shiftY = (this.panBounds.values[1] * sin(angleY.toDouble())).toFloat()
        var offset = this.horizonOffset
        if (offset == null) {
            offset = Vec2(0f, 0f)
            this.horizonOffset = offset
        } else if (offset.values[0] == shiftX && offset.values[1] == shiftY) return
        offset.values[0] = shiftX
        offset.values[1] = shiftY
        updateChildren(this)
    }

    fun setHitTester(value: CurveHitTester?) {
        hitTester = value
    }

    override fun getViewScale(): Float {
        return viewScaleValue
    }

    /**
     * viewWidth and viewHeight are not recomputed; onInit derived them from the scale in effect
     * then.
     */
    open fun setDensity(value: Float) {
        this.viewScaleValue = value
    }

    /**
     * Applied at once only when a default transform exists; otherwise onStarted applies it on the
     * next layout.
     */
    fun setPanRatioX(value: Float) {
        this.panRatioX = value
        if (!value.isNaN() && this.defaultTransform != null) {
            this.recenterHorizontally()
        }
    }


    /**
     * The start is a copy of the active transform, and the target is copied too, so later changes
     * to the caller's object don't affect the animation. With no user transform yet, the first
     * tick creates one from the default.
     */
    fun animateTransform(transform: LandscapeTransform?, speed: Float = 0.001f, callback: (() -> Unit)? = null) {
        if (this.animating) {
            cancelAnimation()
        }

        this.animationStartTransform.assign(getActiveTransform())
        var copy = transform
        if (transform != null) {
            val copy2 = LandscapeTransform()
            copy2.assign(transform)
            copy = copy2
        }
        this.targetTransform = copy

        this.animationProgress = 0f
        this.animationSpeed = speed

        this.animating = true
        this.animationEndCallback = callback

        this.context2.engine.ticker.onTick.add(this.animationListener)
    }


    fun startAnimation(transform: LandscapeTransform?, speed: Float, callback: (() -> Unit)?) =
        animateTransform(transform, speed, callback)

    /**
     * Whether the view's size is known (set in onInit from the manifest).
     */
    fun hasSize(): Boolean = viewWidth != -1 && viewHeight != -1

    /**
     * Clamps the scale between the minimum that still covers the stage inside the parallax margins
     * and 4× that (8× with debug flags). The pan then keeps the content under (x, y) fixed before
     * clamping. On a 1080 px stage, with pan 0 and x = 640, doubling the scale gives pan x =
     * −(2−1) × 100 = −100.
     */
    fun zoomAt(scale: Float, x: Float, y: Float) {
        var scale = scale
        if (this.animating) {
            cancelAnimation()
        }

        val transform: LandscapeTransform = getOrCreateUserTransform()

        val minScale: Float =
            (landscape.viewWidth / (this.viewWidth - this.panBounds.values[0] * this.getViewScale() * 2))
        if (scale < minScale) {
            scale = minScale
        }
        val maxScale = minScale * if (DebugFlags.enabled) 8 else 4
        if (scale > maxScale) {
            scale = maxScale
        }

        val ratio = scale / transform.scale
        transform.scale = scale
        transform.pan.values[0] =
            transform.pan.values[0] - (ratio - 1) * (x - landscape.viewWidth / 2.0f - transform.pan.values[0])
        transform.pan.values[1] =
            transform.pan.values[1] - (ratio - 1) * (y - this.landscape.getEffectiveHeight() - transform.pan.values[1])
        clampPan(transform)
        updateAndNotify()
    }

    /**
     * Relative pan; unlike setPan it moves the layer without dispatching transformEvent.
     */
    fun panBy(dx: Float, dy: Float) {
        if (this.animating) {
            cancelAnimation()
        }
        val transform = getOrCreateUserTransform()
        transform.pan.values[0] = transform.pan.values[0] + dx
        transform.pan.values[1] = transform.pan.values[1] + dy
        clampPan(transform)
        this.updateLayerPosition()
    }

    /**
     * Stores a copy of the given pan and scale and clamps that copy; null reverts to the default
     * transform.
     */
    fun setUserTransform(transform: LandscapeTransform?) {
        if (this.animating) {
            cancelAnimation()
        }
        if (transform == null) {
            this.landscape.setTransform(null)
        } else {
            val copy = LandscapeTransform()
            copy.pan.set(transform.pan)
            copy.scale = transform.scale
            this.landscape.setTransform(copy)
            clampPan(copy)
        }
        this.updateLayerPosition()
        updateAndNotify()
    }

    private fun updateAndNotify() {
        updateLayerPosition()
        this.transformEvent.dispatch()
    }

    /**
     * Samples 8 points on a circle of the given radius. Points below horizonScreenY count as
     * covered, and the rest ask sampleHit. Three covered points give 1 − 3/8 = 0.625 uncovered.
     */
    protected open fun measureOcclusion(x: Float, y: Float, radius: Float): Float {
        val horizonY = horizonScreenY
        val sampleCount = 8.0f
        val step = 1.0f / sampleCount * PI.toFloat() * 2.0f
        var hits = 0.0f
        for (i in 0..7) {
            val angle = i * step
            val point = Vec2(
                sin(angle.toDouble()).toFloat() * radius + x,
                (y + cos(angle) * radius).toFloat()
            )
            hits +=
                if (point.values[1] > horizonY) 1.0f else this.sampleHit(point.values[0], point.values[1])
        }
        return 1.0f - hits / sampleCount
    }

    /**
     * Converts a stage point into the layer's local space, removes the pan offset and divides by
     * the view scale. It returns 1 only if a hit tester exists and reports the point above its
     * curve.
     */
    protected open fun sampleHit(x: Float, y: Float): Float {
        val point = Vec2(x, y)

        val layer =  this.landscapeContainer.dob ?: throw IllegalStateException("Required value was null.")
        val local = layer.globalToLocal(point, point)
        val offset = this.getPanOffset(Float.NaN)
        val shiftedX = local.values[0] - offset.values[0]
        local.values[0] = shiftedX
        val shiftedY = local.values[1] - offset.values[1]
        local.values[1] = shiftedY
        // Hit testing uses layer coordinates divided by the viewScale, giving manifest units.
        val scaledX = local.values[0] / this.getViewScale()
        local.values[0] = scaledX
        val scaledY = local.values[1] / this.getViewScale()
        local.values[1] = scaledY
        val tester = hitTester
        return if (tester != null && tester.isAboveCurve(local)) 1.0f else 0.0f
    }

    /**
     * Puts the horizon on the stage at horizon level × layer scale + layer y, plus the parallax
     * margin. The sky is then sized to stage width by that height in sky units (divided by
     * sky.scale). A horizon at or above the top leaves the sky unchanged.
     */
    protected open fun adjustSkyMask() {
        val w = landscape.viewWidth
        val h = this.landscape.viewHeight
        val sky = getScene()
        val widthF = w.toFloat()
        val heightF = h.toFloat()
        val layer =
            this.landscapeContainer.dob ?: throw IllegalStateException("Required value was null.")
        val scale = layer.getScale()
        var horizonY: Float = if (this.viewWidth == -1 || this.viewHeight == -1) {
            heightF
        } else {
            val horizonOffsetY = this.getHorizonY() * scale
            val y = horizonOffsetY + layer.getY()
            val parallaxShift = this.panBounds.values[1] * this.getViewScale() * scale
            if (context2.isParallaxEnabled()) y + parallaxShift
            else y
        }
        if (horizonY <= 0.0f) {
            return
        }
        val u = sky.scale
        sky.setSize(widthF / u, horizonY / u)
        // For auto-masked skies, the mask starts at the full stage height and is raised to the sky
        // height when that exceeds sizeOverride.
        if (getParentView().viewInfo.manifest.wasSkyAutoMasked) {
            sky.setMaskHeight(heightF / u)
        }
        if (sky.height > sky.sizeOverride && getParentView().viewInfo.manifest.wasSkyAutoMasked) {
            sky.setMaskHeight(sky.height)
        }
        sky.setExtent(MathUtil.min(w, h) / u)
        sky.setOrigin(0f, 0f)
        sky.validate()
    }

    /**
     * The scaled layer is centred horizontally plus pan x, and its bottom sits on the effective
     * height plus pan y, rounded up. A height of 1920, viewHeight 1000, scale 1.5 and pan y 100
     * give y = 1920 − 1500 + 100 = 520.
     */
    protected open fun updateLayerPosition() {
        val layerWidth = this.viewWidth.toFloat()
        val layerHeight = this.viewHeight.toFloat()
        if (layerWidth == -1.toFloat() || layerHeight == -1.toFloat()) {
            return
        }
        val layer = this.landscapeContainer.dob ?: return
        val transform = getActiveTransform()
        layer.setScale(transform.scale)
        layer.setX(
            (this.landscape.viewWidth / 2.toFloat()) - (layerWidth * transform.scale / 2.toFloat()) + transform.pan.values[0]
        )
        layer.setY(
            ceil(
                ((this.landscape.getEffectiveHeight() - layerHeight * transform.scale) + transform.pan.values[1]).toDouble()
            ).toFloat()
        )
        if (this.isCentered) adjustSkyMask()
    }

    /**
     * NaN means no depth and gives 1. With the defaults, a distance of 1000 gives 501/1001 ≈ 0.5,
     * so farther content moves less.
     */
    fun getZoomRatio(distance: Float): Float {
        if (distance.isNaN()) return 1.0f
        return (this.zoomDistance + this.zoomOffset) / (distance + this.zoomOffset)
    }

    /**
     * changeEvent fires after the base layout has finished.
     */
    override fun updateLayout() {
        super.updateLayout()
        changeEvent.dispatch()
    }

    /**
     * Returns itself, so parts beneath this view find it as their parent view.
     */
    override fun getParentViewOrNull(): LandscapeView? {
        return this
    }

    fun computeOcclusion(x: Float, y: Float, radius: Float): Float {
        return measureOcclusion(x, y, radius)
    }

    /** The share of a light disc at (x, y) left uncovered by the landscape. */
    fun computeSunLight(x: Float, y: Float, radius: Float): Float = measureOcclusion(x, y, radius)

    fun getSeaLevelGlobalY(): Float = horizonScreenY

    /**
     * The layer the HUD fades out while it shows a message over the landscape: the view's display
     * object, which holds the landscape's layers and the parts drawn over them.
     */
    fun getOverlayLayer(): DisplayObject = getDob()

    fun getViewHeight(): Int = viewHeight

    val scene: SkyModel
        @JvmName("sceneValue") get() = getScene()

    fun getSkyModel(): SkyModel = getScene()

    /**
     * The horizon part is created once. The orientation memory is reset so the next onStarted
     * reloads the saved transform before notifyStarted runs.
     */
    override fun onAttachComplete() {
        if (this.horizonView == null) {
            val horizonPart = HorizonPart()
            addChild2(horizonPart)
            horizonView = horizonPart
        }
        lastOrientation = 0
        notifyStarted()
    }


    /**
     * Returns 1 when the container isn't initialized or the manifest has no horizon level;
     * otherwise it maps the horizon's local y onto the stage.
     */
    val horizonScreenY: Float
        get() {
            if (!this.landscapeContainer.initialized) return 1.0F
            val horizonLevel = viewInfo.manifest.horizonLevel
            if (horizonLevel == -1) return 1.0F
            val point =  Vec2(
                0.0f,
                (horizonLevel * this.getViewScale()).toInt().toFloat()
            )
            val global = this.landscapeContainer.getContainer().localToGlobal(point)
            return global.values[1]
        }

    /**
     * The part holding the landscape's layers, whose display object the landscape is placed by.
     */
    val land: LandscapeContainer
        get() = landscapeContainer

    val landWidth: Int
        get() = viewWidth

    /**
     * Dispatched after the view's layout changed, see [changeEvent].
     */
    val onChange: ActionSignal
        get() = changeEvent

    val landHeight: Int
        get() = viewHeight

    /**
     * The landscape's main content part: by default the part holding its layers.
     */
    val model: LandscapePart
        get() = landscapeContainer

    fun isCentered(): Boolean = isCentered

    /**
     * Width of the stage the landscape is shown on.
     */
    fun stageWidth(): Int = landscape.viewWidth

    fun getViewWidth(): Int = viewWidth

    fun hasProjector(): Boolean {
        return ::projector.isInitialized
    }

    /**
     * Reuses the view's own container or creates one and registers it as both fallback and own. It
     * is inserted at index 0, beneath its siblings in the parent container, and attaching throws
     * when there is no parent container.
     */
    override fun doAttachDob() {
        val viewContainer = ownContainer ?: DisplayObjectContainer().apply {
            name = "landscape.view"
            fallbackDob = this
            ownContainer = this
        }


        var parentContainer: DisplayObjectContainer? = null

        val parentPart = this.parent
        if (parentPart != null) {
            parentContainer = parentPart.getContainer()
        }
        if (parentContainer == null) throw IllegalStateException("Required value was null.")
        parentContainer.addChildAt(viewContainer, 0)
        dob = viewContainer
    }


    // Parallax and crop of a view whose content is one picture (FenneRenView's photo): the
    // content circles by direction x radius x scale, nearer depths moving more (getZoomRatio).
    private val parallaxDirection = Vec2(0f, 0f)
    private val parallaxRadius = Vec2(0f, 0f)
    private val parallaxValue = Vec2(0f, 0f)
    private var parallaxSupported = false
    private var parallaxScale = 1f
    /**
     * NaN until setParallaxDistance is called; getParallaxDepth returns it as is.
     */
    private var parallaxDistance = Float.NaN

    /** Share of the picture that is shown, 1 = all of it. */
    var cropFactor = 1f
        private set

    /**
     * Only a direction change calls updateParallaxPosition; radius, scale and support take effect
     * at the next such call.
     */
    fun setParallaxDirection(x: Float, y: Float) {
        parallaxDirection.values[0] = x
        parallaxDirection.values[1] = y
        updateParallaxPosition()
    }

    fun setParallaxRadius(x: Float, y: Float) {
        parallaxRadius.values[0] = x
        parallaxRadius.values[1] = y
    }

    fun setParallaxSupported(value: Boolean) {
        parallaxSupported = value
    }

    fun setParallaxScale(value: Float) {
        parallaxScale = value
    }

    fun setParallaxDistance(value: Float) {
        parallaxDistance = value
    }

    /** Current parallax offset: direction times radius times scale, zero when not supported. */
    fun getParallax(): Vec2 {
        // Shared vector, overwritten per call: direction (1, 0), radius (30, 10) and scale 0.5
        // give (15, 0).
        val k = if (parallaxSupported) parallaxScale else 0f
        parallaxValue.values[0] = parallaxDirection.values[0] * parallaxRadius.values[0] * k
        parallaxValue.values[1] = parallaxDirection.values[1] * parallaxRadius.values[1] * k
        return parallaxValue
    }

    /** The tilt shift set by [setTilt], null while there is none. */
    fun getParallaxShift(): Vec2? = horizonOffset

    fun getParallaxDepth(): Float = parallaxDistance

    fun getDepthFactor(distance: Float): Float = getZoomRatio(distance)

    /** Moves the content by the current parallax; views with a picture override it. */
    protected open fun updateParallaxPosition() {}

    /** Depth 0 (far) .. 1 (near) of the content under a stage point; 0 where the view has no depth map. */
    open fun getDepthAt(x: Float, y: Float): Float = 0f

    /**
     * Only stored; subclasses read cropFactor.
     */
    fun setCropFactor(value: Float) {
        cropFactor = value
    }

    /**
     * Overrides the size derived in onInit; -1 marks it unknown and stops layer placement.
     */
    fun setLandscapeWidth(value: Int) {
        viewWidth = value
    }

    fun setLandscapeHeight(value: Int) {
        viewHeight = value
    }

    fun setSkyVisible(value: Boolean) {
        getScene().setVisible(value)
    }

    /** Top of the content in the view's coordinates: the y of the layer holding the landscape. */
    fun getContentTop(): Float = landscapeContainer.dob?.getY() ?: 0f

    /**
     * Reads the global general options, not state of this view.
     */
    val isLandscapeWasSelected: Boolean
        get() = yo.core.options.GeneralOptions.isLandscapeWasSelected

    val stage2: rs.lib.mp.pixi.RenderStage
        get() = getStage()

    /** Asks the view to (re)load its content; views loading a picture override [doRequestStart]. */
    fun requestStart() = doRequestStart()

    /**
     * No-op by default, so requestStart does nothing unless a subclass overrides this.
     */
    protected open fun doRequestStart() {}

    /** The part below the land that water reflects (see parts.ReflectedPart). */
    val reflectionPart = parts.ReflectedPart()
}
