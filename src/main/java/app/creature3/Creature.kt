/*
 * Base actor for a landscape figure that carries a CreatureBody, keeps its walk velocity in step
 * with speed, scale, perspective, depth and direction, and relights the body from the landscape
 * context. `attachBody` must come before anything that reads `_body`, such as the speed setter,
 * `setScale`, `updateColorTransform` or `doAdded`. When the body reports ready, `onInitialize`
 * runs. The context listener is added in `doAdded` and removed in `doRemoved`. Disposal tears down
 * the body, detaches from the parent and cancels the running script.
 */
package app.creature3

import landscape4.LandscapeContext
import landscape4.UpdateDelta
import debug.DebugFlags
import kotlin.math.abs
import app.weather2.WeatherState
import graphics.math.Vec2
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class Creature (creatureContext: CreatureContext): LandscapeActor(checkNotNull(creatureContext.landscape), DisplayObjectContainer()) {
    /**
     * Reading this before `attachBody` throws UninitializedPropertyAccessException.
     */
    protected lateinit var _body: CreatureBody
    @JvmField
    var speedFactor = 0f
    @JvmField
    var autoFacing = false
    @get:JvmName("speedValue") @set:JvmName("setSpeedValue")
    var speed = 1f
        set(value) {
            if (field == value) return
            field = value
            updateBodyScale()
        }

    /**
     * Stays NaN until `setDefaultSpeed`, and `baseSpeed` returns it unchanged.
     */
    var baseY = Float.NaN
    @JvmField
    var targetX = Float.NaN
    @JvmField
    var easeSpeed = Float.NaN
    @JvmField
    var perspective = 1f
    @JvmField
    var depth = 1f
    var baseScale = 1f
        set(value) {
            if (field == value) return
            field = value
            scale = value
        }
    /** The nearest and farthest gap a walker keeps behind the one ahead of him. */
    @JvmField
    var minSpacing = 0f
    @JvmField
    var maxSpacing = 0f
    /** Widens the hit rect by x at each side and y above, for a finger to catch a small figure. */
    private var hitPaddingX = 0f
    private var hitPaddingY = 0f
    var controlled = false
    var moving = false
        set(value) {
            if (field == value) return
            field = value
            onMovingChanged(value)
        }
    /**
     * Built once, on the first `getPosition`, so every caller shares the same Vec2 instance.
     */
    private val lazyPosition: Vec2 by lazy {
        createPositionVector()
    }
    protected var scriptSource: WeatherState? = null
    /**
     * Kept as a field so `doDispose` removes the very instance `attachBody` added; a new lambda
     * would not match.
     */
    private val readyListener: () -> Unit = {
        onInitialize()
    }
    /**
     * Added in `doAdded` and removed in `doRemoved` through this same reference.
     */
    private val eventListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onContextChanged(value)
        }
    }
    init {
        setInteractive(true)
        // Without a projector the field is left as is, and `updateColorTransform` does nothing.
        if (landscapeView.hasProjector()) {
            this.projector = landscapeView.projector
        }
        scriptSource = creatureContext.scriptHolder
        zOrderUpdateEnabled = true
        toDisposeOnExit = false

    }

    open fun createPositionVector(): Vec2 {
        return Vec2(0f, 0f)
    }

    protected open fun onInitialize(){

    }

    private fun updateBodyScale() {
        // `abs` keeps a mirrored, negative scale from flipping the body; for example speed 1,
        // perspective 2, scale -0.5 and pixelRatio 2 give 1·2/0.5/2 = 2.
        val y = this.speed * this.perspective / abs(this.scale) / DebugFlags.pixelRatio
        _body.applyScale(y)
    }

    protected open fun onContextChanged(e: DeltaEvent) {
        if (this.isDisposed) {
            return
        }
        // The cast throws if the context sends any other delta type.
        val delta = e.delta as UpdateDelta
        if (delta.allChanged || delta.lightChanged) {
            updateColorTransform()
        }
    }

    fun attachBody(body: CreatureBody) {
        _body = body
        body.onReady.add(this.readyListener)
    }

    override fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // Sizes are divided by scale and put in local units. For example, width 40, height 80,
        // scale 2 and padding (4, 6) pass (-12, -43, 24, 43). Horizontal padding lands on both
        // sides, vertical padding only on top.
        val xRadius = width / this.scale
        val yRadius = height / this.scale
        val px = hitPaddingX / this.scale
        val py = hitPaddingY / this.scale
        this.hitRect = Rect2(-xRadius / 2 - px, -yRadius - py, xRadius + 2 * px, yRadius + py)
    }

    fun setHitPadding(x: Float, y: Float) {
        hitPaddingX = x
        hitPaddingY = y
        // Reapplies the current size so new padding takes effect at once.
        setSize(width, height)
    }

    /**
     * The speed the creature walks at when nothing hurries or slows it: baseY, the base speed a
     * crossing man returns to and a cat's walk starts at.
     */
    fun setDefaultSpeed(value: Float) {
        baseY = value
    }

    fun baseSpeed(): Float = baseY

    override fun updateColorTransform() {
        if (!landscapeView.hasProjector()) {
            return
        }
        // This local `depth` hides the field and is `worldZ` scaled down by the projector's factor
        // for the light lookup.
        val depth = this.worldZ / landscapeView.projector.scaleFactor
        val colorTransform = _body.displayObject.requestColorTransform()
        val ambientColor = landscapeView.context
        LandscapeContext.applyLight(ambientColor, colorTransform, depth)
        _body.displayObject.applyColorTransform()
    }

    fun updateVx() {
        // For example speed 2, zScale 0.5 and a leftward sign give -1.
        vx = speed * zScale * directionSign
    }

    fun updateVz() {
        vz = speed * perspective / depth * directionSign
    }

    /**
     * Every value `updateBodyScale` uses is refreshed here after the scale changes.
     */
    override fun setScale(scale: Float) {
        super.setScale(scale)
        updateVx()
        updateVz()
        updateBodyScale()
    }

    fun getSpeed(): Float = speed

    fun setSpeed(value: Float) {
        speed = value
    }

    fun getBodyRef(): CreatureBody {
        return _body
    }

    val body: CreatureBody
        get() = _body

    override fun setDirection(value: Int) {
        // Only `vz` is refreshed here; callers that change direction refresh `vx` themselves.
        super.setDirection(value)
        updateVz()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.onChange.add(eventListener)
        // A width under 1 is only logged, and adding still goes on.
        if (width < 1) {
            severe("width < 1")
        }
        updateColorTransform()
    }

    override fun doDispose() {
        _body.dispose()
        _body.onReady.remove(readyListener)
        val parent = parent
        parent?.removeChild(this)
        // A running script is cancelled, then the reference is cleared either way.
        script?.let {
            if (it.isRunning) {
                it.cancel()
            }
            script = null
        }
        super.doDispose()
    }

    fun getPosition(): Vec2 {
        return lazyPosition;
    }

    override fun doRemoved() {
        landscapeView.context.onChange.remove(eventListener)
        super.doRemoved()
    }

    protected open fun onMovingChanged(value: Boolean) {

    }

    companion object {
        @JvmField
        var instanceCount = 0;
    }



}
