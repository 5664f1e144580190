/*
 * Base node of a 2D display tree: it keeps local position, scale, rotation, pivot, alpha,
 * visibility, enabled state, clip rect and color settings, and derives world values by combining
 * them with the parent's world values. World transform, alpha, clip rect and visibility are
 * computed lazily. Setters only raise an invalid flag, and the matching getter recomputes on the
 * next read through the parent's own lazy getters, so one read can walk up to the root.
 * afterAdded, afterRemoved, setStageRoot and motion run a protected do* hook and then emit a
 * signal, which exists only if its getter was ever read. The constructor captures
 * Clock.currentThreadHost(), so objects must be created on a thread that has a host.
 */
package rs.lib.mp.pixi

import graphics.math.Vec2
import graphics.math.Vec3
import runtime.Clock
import lib.PropertyWrapper
import rs.core.severe
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.thread.ThreadController
import color.ColorTransforms
import app.time2.NameHashes
import kotlin.math.abs

/**
 * Subclasses extend it through the open do* hooks, the invalidate* methods and
 * updateWorldTransform. The base invalidate methods set only this object's own flags.
 */
open class DisplayObject {
    /**
     * Allocated on first need by requestColorTransform or setColorTransform. It stays null until a
     * color, mult color, light or transform is set, and setColorTransform(null) returns it to
     * null.
     */
    @JvmField
    protected var _colorTransform: FloatArray? = null

    /**
     * Each signal field stays null until its public getter is read. The emit sites check for null,
     * so an object nobody listens to never allocates a signal.
     */
    private var _onAdded: ActionSignal? = null

    private var _onAddedToStage: ActionSignal? = null

    private var _onMotion: FunctionSignal? = null

    private var _onRemoved: ActionSignal? = null

    private var _onRemovedFromStage: ActionSignal? = null

    private var _onWorldTransformChange: ActionSignal? = null

    @JvmField
    var buttonMode: Boolean = false

    var compositeColorTransform: FloatArray?
        @JvmName("compositeColorTransformValue") get() = getCompositeColorTransform()
        @JvmName("setCompositeColorTransformValue") protected set(value) = setCompositeColorTransform(value)

    private var _compositeColorTransform: FloatArray? = null

    open fun getCompositeColorTransform(): FloatArray? {
        return _compositeColorTransform
    }

    protected open fun setCompositeColorTransform(value: FloatArray?) {
        _compositeColorTransform = value
    }

    /**
     * 0 (COORDINATE_SPACE_LOCAL) combines with the parent's world transform. Any other value makes
     * updateWorldTransform use the grandparent's instead, and it then throws if the parent has no
     * parent.
     */
    var coordinateSpace: Int = 0

    @JvmField
    var data: Any? = null

    @get:JvmName("hitRectValue")
    @set:JvmName("setHitRectValue")
    var hitRect: Rect2? = null
        set(hitRect) {
            // There is no equality check, so every assignment calls doAfterHitRectChange, even of
            // the same rect or null. hitTest and wantHitTest read this rect in local coordinates.
            field = hitRect
            doAfterHitRectChange()
        }

    /**
     * True only while setStageRoot runs doStageAdded and the onAddedToStage emit, so code reached
     * from those can tell it is inside the add step.
     */
    @get:JvmName("isAddingToStageValue")
    protected var isAddingToStage: Boolean = false

    protected fun isAddingToStage(): Boolean = isAddingToStage

    @JvmField
    protected var isColorTransformInvalid: Boolean = false

    /**
     * Set once by dispose before doDispose runs, so the hook already sees true.
     */
    @get:JvmName("isDisposedValue")
    var isDisposed: Boolean = false
        protected set

    /**
     * frameUpdate calls doFrameUpdate only while this is true, and it starts false.
     */
    @JvmField
    protected var isFrameUpdateEnabled: Boolean = false

    @get:JvmName("isHitValue")
    var isHit: Boolean = false

    fun isHit(): Boolean = isHit

    @get:JvmName("isInteractiveValue")
    @set:JvmName("setInteractiveValue")
    var isInteractive: Boolean = false
        set(value) {
            // Assigning the same value returns early, so doSetInteractive runs only on an actual
            // change.
            if (field == value) {
                return
            }
            field = value
            doSetInteractive(value)
        }

    @JvmField
    protected var isRenderable: Boolean = false

    @JvmField
    var mask: DisplayObject? = null

    /**
     * Kept in step with name by setName: 0u for a null name, otherwise NameHashes.hash(name).
     */
    var nameHash: UInt = 0u
        private set

    @JvmField
    var parent: DisplayObjectContainer? = null

    @get:JvmName("stageValue")
    @set:JvmName("setStageValue")
    var stage: RenderStage? = null

    /**
     * When true, updateWorldTransform treats the parent transform as identity, translation
     * included, and updateWorldClipRect skips intersecting with the parent clip. With no parent
     * the world transform is identity regardless.
     */
    var toIgnoreParentWorldTransform: Boolean = false

    /**
     * Starts as NaN. The base class only stores and returns it, and pseudoZ below works the same
     * way.
     */
    private var _distanceMeters: Float = Float.NaN

    open fun getDistanceMeters(): Float = _distanceMeters

    open fun setDistanceMeters(value: Float) {
        _distanceMeters = value
    }

    var distanceMeters: Float
        @JvmName("distanceMetersValue") get() = getDistanceMeters()
        @JvmName("setDistanceMetersValue") set(value) = setDistanceMeters(value)

    var pseudoZ: Float
        @JvmName("pseudoZValue") get() = getPseudoZ()
        @JvmName("setPseudoZValue") set(value) = setPseudoZ(value)

    private var _pseudoZ: Float = Float.NaN

    open fun getPseudoZ(): Float = _pseudoZ

    open fun setPseudoZ(value: Float) {
        _pseudoZ = value
    }

    /**
     * Computed eagerly by updateWorldEnabled when setEnabled changes the value: own enabled AND
     * the parent's isWorldEnabled. Unlike the other world values it has no invalid flag.
     */
    open var isWorldEnabled: Boolean = true

    /**
     * The invalid flags start true, so the first read of each world value computes it.
     */
    protected var isWorldVisibleInvalid: Boolean = true

    /**
     * Reused output of updateWorldClipRect. worldClipRect returns this same instance, so callers
     * see it change on later updates and should copy it to keep a snapshot.
     */
    private val _worldClipRect: Rect2 = Rect2(0.0f, 0.0f, 0.0f, 0.0f)

    @JvmField
    protected var isWorldClipRectInvalid: Boolean = true

    /**
     * A 2D affine transform stored as a row-major 3x3 array: x' = t[0]*x + t[1]*y + t[2] and y' =
     * t[3]*x + t[4]*y + t[5]. Slots 6-8 are written only when reset to identity. worldTransform
     * returns this array itself.
     */
    @JvmField
    protected val _worldTransform: FloatArray = Matrix3Utils.identity3()

    @JvmField
    protected var isWorldTransformInvalid: Boolean = true

    private var _worldAlpha: Float = 1.0f

    @JvmField
    protected var isWorldAlphaInvalid: Boolean = true

    fun getThreadController(): ThreadController = threadController

    /**
     * Captured at construction, and the constructor throws if the current thread has no host.
     */
    @get:JvmName("threadControllerValue")
    val threadController: ThreadController = Clock.currentThreadHost() ?: throw IllegalStateException("Required value was null.")

    /**
     * The wrappers go through the x, y and alpha properties, so writes through them still run the
     * epsilon check and invalidation.
     */
    val xWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun get(): Float {
            return x
        }

        override fun set(value: Float) {
            x = value
        }
    }

    val yWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun get(): Float {
            return y
        }

        override fun set(value: Float) {
            y = value
        }
    }

    val alphaWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float> {
        override fun get(): Float {
            return alpha
        }

        override fun set(value: Float) {
            alpha = value
        }
    }

    /**
     * Passes recursive = false, and the base invalidateWorldTransform does not read that flag.
     */
    private fun invalidateWorldTransformSelf() {
        invalidateWorldTransform(false)
    }

    /**
     * Combines the parent's world clip with this object's clipRect mapped to global space. A
     * parent clip with positive area is copied when there is no own clipRect, and otherwise
     * intersected with it. A zero-area rect is written when neither side clips, and children read
     * zero area as having no parent clip. Example: parent clip (0,0,100,100) and own global rect
     * (50,50,100,100) give x=50, y=50, right=min(100,150)=100, so (50,50,50,50). Without a parent
     * the previous contents stay as they are and only the flag is cleared.
     */
    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) {
            return
        }
        val parent = this.parent
        val clipRect = this.clipRect
        if (parent != null) {
            val parentClipRect = parent.worldClipRect
            if (parentClipRect.getArea() > 0.0f && !toIgnoreParentWorldTransform) {
                if (clipRect == null) {
                    _worldClipRect.setX(parentClipRect.getX())
                    _worldClipRect.setY(parentClipRect.getY())
                    _worldClipRect.setWidth(parentClipRect.getWidth())
                    _worldClipRect.setHeight(parentClipRect.getHeight())
                } else {
                    // rectLocalToGlobal reads worldTransform, so this can trigger a transform
                    // update first. Rects that do not overlap produce a negative width or height
                    // in the lines below.
                    rectLocalToGlobal(clipRect, _worldClipRect)
                    val x = Math.max(parentClipRect.getX(), _worldClipRect.getX())
                    val y = Math.max(parentClipRect.getY(), _worldClipRect.getY())
                    val right = Math.min(parentClipRect.getX() + parentClipRect.getWidth(), _worldClipRect.getX() + _worldClipRect.getWidth())
                    val bottom = Math.min(parentClipRect.getY() + parentClipRect.getHeight(), _worldClipRect.getY() + _worldClipRect.getHeight())
                    _worldClipRect.setX(x)
                    _worldClipRect.setY(y)
                    _worldClipRect.setWidth(right - x)
                    _worldClipRect.setHeight(bottom - y)
                }
            } else if (clipRect != null) {
                rectLocalToGlobal(clipRect, _worldClipRect)
            } else {
                _worldClipRect.setX(0.0f)
                _worldClipRect.setY(0.0f)
                _worldClipRect.setWidth(0.0f)
                _worldClipRect.setHeight(0.0f)
            }
        }
        isWorldClipRectInvalid = false
    }

    private fun updateWorldVisible() {
        if (!isWorldVisibleInvalid) {
            return
        }
        val parent = this.parent
        // Reads parent.isWorldVisible, whose getter recomputes the parent first when its flag is
        // set.
        isWorldVisible = if (parent != null) isVisible && parent.isWorldVisible else isVisible
        isWorldVisibleInvalid = false
    }

    /**
     * Runs doAdded before emitting onAdded, so subclass setup is done by the time listeners run.
     */
    fun afterAdded() {
        doAdded()
        val m__onAdded = _onAdded
        if (m__onAdded != null) {
            m__onAdded.emit()
        }
    }

    /**
     * Runs doRemoved before onRemoved listeners are notified.
     */
    fun afterRemoved() {
        doRemoved()
        val m__onRemoved = _onRemoved
        if (m__onRemoved != null) {
            m__onRemoved.emit()
        }
    }

    /**
     * Delegates to updateColorTransform, which is an empty hook in this class.
     */
    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * Call this after editing the customTransform array in place. The setter fires only on
     * assignment, so in-place edits go unseen until this invalidates the world transform.
     */
    fun customTransformUpdated() {
        invalidateWorldTransformSelf()
    }

    /**
     * On a repeat call it logs, skips doDispose and still detaches from the parent. On the first
     * call the flag is set before doDispose, so the hook and anything it triggers see isDisposed
     * as true, and removal from the parent comes after the hook.
     */
    open fun dispose() {
        if (isDisposed) {
            severe("DisplayObject() Attempt to dispose for the second time, name=$name")
            val parent = this.parent
            if (parent != null) {
                parent.removeChild(this)
            }
            return
        }
        isDisposed = true
        doDispose()
        val parent2 = this.parent
        if (parent2 != null) {
            parent2.removeChild(this)
        }
    }

    /**
     * Maps the global points (0,0) and (distance,0) into local space and returns the difference of
     * their x values, so only the x axis is measured. Example: a world scale of 2 without rotation
     * turns 10 into 5. Under rotation the y part of the difference is dropped.
     */
    fun distanceGlobalToLocal(distance: Float): Float {
        val zero = Vec2(0.0f, 0.0f)
        val d = Vec2(distance, 0.0f)
        // zero is passed as its own destination, so t0 is that same instance, overwritten in
        // place.
        val t0 = globalToLocal(zero, zero)
        globalToLocal(d, d)
        return d.getValues()[0] - t0.getValues()[0]
    }

    /**
     * The inverse direction of distanceGlobalToLocal: with a world scale of 2, a local 10 becomes
     * 20.
     */
    fun distanceLocalToGlobal(distance: Float): Float {
        val zero = Vec2(0.0f, 0.0f)
        val d = Vec2(distance, 0.0f)
        val t0 = localToGlobal(zero, zero)
        localToGlobal(d, d)
        return d.getValues()[0] - t0.getValues()[0]
    }

    open fun frameUpdate(time: Long) {
        threadController.start()
        if (isFrameUpdateEnabled) {
            doFrameUpdate()
        }
    }

    val onAdded: ActionSignal
        get() {
            var m__onAdded = _onAdded
            if (m__onAdded == null) {
                m__onAdded = ActionSignal()
                _onAdded = m__onAdded
            }

            return m__onAdded
        }

    val onAddedToStage: ActionSignal
        get() {
            var m__onAddedToStage = _onAddedToStage
            if (m__onAddedToStage == null) {
                m__onAddedToStage = ActionSignal()
                _onAddedToStage = m__onAddedToStage
            }

            return m__onAddedToStage
        }

    fun getOnMotion(): FunctionSignal = onMotion

    /**
     * Unlike the action signals, this one carries the InputEvent that motion receives.
     */
    val onMotion: FunctionSignal
        @JvmName("onMotionValue") get() {
            var k__onMotion = _onMotion
            if (k__onMotion == null) {
                k__onMotion = FunctionSignal()
                _onMotion = k__onMotion
            }

            return k__onMotion
        }

    val onRemoved: ActionSignal
        get() {
            var m__onRemoved = _onRemoved
            if (m__onRemoved == null) {
                m__onRemoved = ActionSignal()
                _onRemoved = m__onRemoved
            }

            return m__onRemoved
        }

    val onRemovedFromStage: ActionSignal
        get() {
            var m__onRemovedFromStage = _onRemovedFromStage
            if (m__onRemovedFromStage == null) {
                m__onRemovedFromStage = ActionSignal()
                _onRemovedFromStage = m__onRemovedFromStage
            }

            return m__onRemovedFromStage
        }

    val onWorldTransformChange: ActionSignal
        get() {
            var m__onWorldTransformChange = _onWorldTransformChange
            if (m__onWorldTransformChange == null) {
                m__onWorldTransformChange = ActionSignal()
                _onWorldTransformChange = m__onWorldTransformChange
            }

            return m__onWorldTransformChange
        }

    var scale: Float
        @JvmName("scaleValue") get() = getScale()
        @JvmName("setScaleValue") set(value) = setScale(value)

    /**
     * Reads back only scaleX, so after scaleX and scaleY are set to different values this does not
     * reflect scaleY.
     */
    open fun getScale(): Float {
        return scaleX
    }

    /**
     * Goes through setScaleX and setScaleY, so each axis applies its own epsilon check and
     * invalidation.
     */
    open fun setScale(scale: Float) {
        scaleX = scale
        scaleY = scale
    }

    @get:JvmName("worldAlphaValue")
    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid) {
                updateWorldAlpha()
            }

            return _worldAlpha
        }

    @get:JvmName("worldClipRectValue")
    val worldClipRect: Rect2
        get() {
            if (isWorldClipRectInvalid) {
                updateWorldClipRect()
            }

            return _worldClipRect
        }

    @get:JvmName("worldTransformValue")
    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid) {
                updateWorldTransform()
            }

            return _worldTransform
        }

    /**
     * Returns false at once when this object itself is hidden; it checks isVisible, not
     * isWorldVisible. Otherwise it inverts the 2x3 world transform using the determinant a*e - d*b
     * and passes the local point to hitTest. Example: a transform scaling by 2 and moving by
     * (10,0) maps global (30,4) to local (10,2). A zero determinant, as with scale 0, makes den
     * infinite and the local coordinates non-finite.
     */
    open fun globalHitTest(globalX: Float, globalY: Float): Boolean {
        if (!isVisible) {
            return false
        }
        val m = worldTransform
        val a = m[0]
        val b = m[1]
        val c = m[2]
        val d = m[3]
        val e = m[4]
        val f = m[5]
        val den = 1.0f / (a * e + -d * b)
        val x1 = e * den * globalX - b * den * globalY + (b * f - e * c) * den
        val y1 = a * den * globalY - d * den * globalX + (-f * a + c * d) * den
        return hitTest(x1, y1)
    }

    /**
     * Writes into dest when one is given, otherwise into a new Vec2. Source may be passed as dest
     * because x and y are read before any write. The letters are renamed slots: a=m[0], c=m[1] and
     * e=m[2] form the x row, and b=m[3], d=m[4] and f=m[5] the y row. It divides by m[0], so it
     * assumes m[0] is nonzero.
     */
    @JvmOverloads
    fun globalToLocal(source: Vec2, dest: Vec2? = null): Vec2 {
        val res = dest ?: Vec2(0.0f, 0.0f)
        val m = worldTransform
        val a = m[0]
        val b = m[3]
        val c = m[1]
        val d = m[4]
        val e = m[2]
        val f = m[5]
        val x = source.getValues()[0]
        val y = source.getValues()[1]
        // Inverts the affine transform: solve for local y first, then local x
        val k = b / a
        // Example: a scale of 2 with offset (10,0) gives k=0, so y1 = 4/2 = 2 and then x = (30 -
        // 10)/2 = 10. Global (30,4) therefore becomes local (10,2).
        val y1 = (y - k * x + k * e - f) / (d - b * c / a)
        res.getValues()[1] = y1
        res.getValues()[0] = (x - c * y1 - e) / a
        return res
    }

    /**
     * x and y are local coordinates, and with no hitRect nothing is hit.
     */
    open fun hitTest(x: Float, y: Float): Boolean {
        val r = this.hitRect
        return if (r != null) r.contains(x, y) else false
    }

    /**
     * Has a public setter, but while isWorldVisibleInvalid is true any written value is replaced
     * on the next read.
     */
    var isWorldVisible: Boolean = true
        get() {
            if (isWorldVisibleInvalid) {
                updateWorldVisible()
            }

            return field
        }

    /**
     * Applies the world transform rows directly. Source may also be dest because x and y are
     * copied first. Example: scale 2 and offset (10,0) map local (10,2) to (30,4).
     */
    @JvmOverloads
    fun localToGlobal(source: Vec2, dest: Vec2? = null): Vec2 {
        val res = dest ?: Vec2(0.0f, 0.0f)
        val m = worldTransform
        val a = m[0]
        val b = m[3]
        val c = m[1]
        val d = m[4]
        val e = m[2]
        val f = m[5]
        val x = source.getValues()[0]
        val y = source.getValues()[1]
        res.getValues()[0] = (a * x + c * y + e)
        res.getValues()[1] = (d * y + b * x + f)
        return res
    }

    /**
     * doMotion runs before onMotion listeners receive the event.
     */
    fun motion(e: InputEvent) {
        doMotion(e)
        val k__onMotion = _onMotion
        if (k__onMotion != null) {
            k__onMotion.emit(e)
        }
    }

    /**
     * Maps only the top-left and bottom-right corners, so with rotation or a flip the result is
     * not a bounding box and its width or height can come out negative. The two points are new
     * objects, so src is not modified.
     */
    fun rectGlobalToLocal(src: Rect2, dest: Rect2? = null): Rect2 {
        val p1 = Vec2(src.getX(), src.getY())
        val p2 = Vec2(src.getX() + src.getWidth(), src.getY() + src.getHeight())
        val t0 = globalToLocal(p1, p1)
        val t1 = globalToLocal(p2, p2)
        return if (dest == null) {
            Rect2(t0.getValues()[0], t0.getValues()[1], t1.getValues()[0] - t0.getValues()[0], t1.getValues()[1] - t0.getValues()[1])
        } else {
            dest.setX(t0.getValues()[0])
            dest.setY(t0.getValues()[1])
            dest.setWidth(t1.getValues()[0] - t0.getValues()[0])
            dest.setHeight(t1.getValues()[1] - t0.getValues()[1])
            dest
        }
    }

    /**
     * Maps all four corners and keeps their axis-aligned bounding box, so a rotated rect grows: a
     * 10x10 rect rotated 45 degrees comes out about 14.1 by 14.1. p0 collects the minimum x and y,
     * and p1 the maximum.
     */
    fun rectLocalToGlobal(src: Rect2, dest: Rect2? = null): Rect2 {
        val ps = arrayOf(Vec2(src.getX(), src.getY()), Vec2(src.getX() + src.getWidth(), src.getY()), Vec2(src.getX(), src.getY() + src.getHeight()), Vec2(src.getX() + src.getWidth(), src.getY() + src.getHeight()))
        val p0 = Vec2(1.0E33f)
        val p1 = Vec2(-1.0E33f)
        for (i in 0 until 4) {
            val p = ps[i]
            localToGlobal(p, p)
            p0.getValues()[0] = Math.min(ps[i].getValues()[0], p0.getValues()[0])
            p0.getValues()[1] = Math.min(ps[i].getValues()[1], p0.getValues()[1])
            p1.getValues()[0] = Math.max(ps[i].getValues()[0], p1.getValues()[0])
            p1.getValues()[1] = Math.max(ps[i].getValues()[1], p1.getValues()[1])
        }
        return if (dest == null) {
            Rect2(p0.getValues()[0], p0.getValues()[1], p1.getValues()[0] - p0.getValues()[0], p1.getValues()[1] - p0.getValues()[1])
        } else {
            dest.setX(p0.getValues()[0])
            dest.setY(p0.getValues()[1])
            dest.setWidth(p1.getValues()[0] - p0.getValues()[0])
            dest.setHeight(p1.getValues()[1] - p0.getValues()[1])
            dest
        }
    }

    /**
     * Allocates on first use and then always returns the same array, so setColor, setMultColor and
     * setColorLight all edit one shared array.
     */
    fun requestColorTransform(): FloatArray {
        if (this._colorTransform == null) {
            this._colorTransform = ColorTransforms.create()
        }
        return this._colorTransform ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Throws instead of returning null. Read parent directly where an object may be detached.
     */
    fun requireParent(): DisplayObjectContainer {
        return this.parent ?: throw IllegalStateException("Required value was null.")
    }

    fun requireStage(): RenderStage {
        return this.stage ?: throw IllegalStateException("stage missing")
    }

    var alpha: Float
        @JvmName("alphaValue") get() = getAlpha()
        @JvmName("setAlphaValue") set(value) = setAlpha(value)

    private var _alpha: Float = 1.0f

    open fun getAlpha(): Float {
        return _alpha
    }

    /**
     * A NaN value is logged but still stored, because abs(NaN - old) is not less than the
     * threshold. Changes below 1e-8 are dropped without invalidation. Only this object's
     * world-alpha flag is raised, and worldAlpha recomputes on the next read.
     */
    open fun setAlpha(alpha: Float) {
        if (alpha.isNaN()) {
            severe("NaN alpha")
        }
        if (abs(alpha - _alpha) < 1.0E-8f) {
            return
        }
        _alpha = alpha
        invalidateWorldAlpha()
    }

    @get:JvmName("clipRectValue")
    @set:JvmName("setClipRectValue")
    var clipRect: Rect2? = null
        get() {
            return field
        }
        set(clipRect) {
            // Uses ==, so assigning a rect equal to the current one, by Rect2's equals, is
            // ignored. Editing the held rect in place does not invalidate the world clip rect.
            if (field == clipRect) {
                return
            }
            field = clipRect
            invalidateWorldClipRect()
        }

    var color: Int
        @JvmName("colorValue") get() = getColor()
        @JvmName("setColorValue") set(value) = setColor(value)

    private var _color: Int = 0

    open fun getColor(): Int {
        return _color
    }

    /**
     * Because _color starts at 0, setColor(0) on a new object changes nothing and allocates no
     * transform. The writes below overwrite the slots setMultColor uses, while _multColor keeps
     * its old value. A later setMultColor with that old value then returns early and does not
     * restore those slots; the same holds the other way round.
     */
    open fun setColor(value: Int) {
        if (_color == value) {
            return
        }
        _color = value
        val t = requestColorTransform()
        val rgb = Vec3(value)
        // Slots 0-2 become 0, slot 3 becomes 1, slots 4-6 take the RGB channels from Vec3(value),
        // and slot 7 becomes 0.
        t[0] = 0.0f
        t[1] = 0.0f
        t[2] = 0.0f
        t[3] = 1.0f
        t[4] = rgb.getValues()[0]
        t[5] = rgb.getValues()[1]
        t[6] = rgb.getValues()[2]
        t[7] = 0.0f
        updateColorTransform()
    }

    /**
     * There is no same-value check, so each call reapplies ColorTransforms.applyLight to the
     * shared array and runs updateColorTransform.
     */
    fun setColorLight(light: Int) {
        _colorLight = light
        ColorTransforms.applyLight(requestColorTransform(), light)
        updateColorTransform()
    }

    private var _colorLight: Int = 16777215

    var colorLight: Int
        @JvmName("colorLightValue") get() = _colorLight
        @JvmName("setColorLightValue") set(value) = setColorLight(value)

    /**
     * null drops the array entirely. Otherwise ColorTransforms.copy copies the values from t into
     * this object's own array, allocated on first need, so later edits to t go unseen. The stored
     * color, multColor and colorLight values stay as they were.
     */
    fun setColorTransform(t: FloatArray?) {
        if (t == null) {
            this._colorTransform = null
        } else {
            if (this._colorTransform == null) {
                this._colorTransform = ColorTransforms.create()
            }
            val ct = this._colorTransform
            ct?.let {
                ColorTransforms.copy(t, it)
            }
        }
        updateColorTransform()
    }

    fun getCustomTransform(): FloatArray? = customTransform

    /**
     * Uses the same six-value layout as the world transform rows: [a, b, tx, c, d, ty]. When set,
     * updateWorldTransform uses it in place of x, y, scale, rotation and pivot entirely.
     */
    var customTransform: FloatArray? = null
        @JvmName("customTransformValue") get() {
            return field
        }
        set(customTransform) {
            field = customTransform
            customTransformUpdated()
        }

    var isEnabled: Boolean
        @JvmName("isEnabledValue") get() = isEnabled()
        @JvmName("setEnabledValue") set(value) = setEnabled(value)

    private var _enabled: Boolean = true

    open fun isEnabled(): Boolean {
        return _enabled
    }

    /**
     * Updates isWorldEnabled at once through updateWorldEnabled, not lazily.
     */
    open fun setEnabled(value: Boolean) {
        if (_enabled == value) {
            return
        }
        _enabled = value
        updateWorldEnabled()
    }

    var multColor: Int
        @JvmName("multColorValue") get() = getMultColor()
        @JvmName("setMultColorValue") set(value) = setMultColor(value)

    private var _multColor: Int = 16777215

    open fun getMultColor(): Int {
        return _multColor
    }

    /**
     * Slots 0-2 take the RGB channels, slot 3 becomes 1 and slots 4-7 become 0. See setColor for
     * how the two setters share slots.
     */
    open fun setMultColor(value: Int) {
        if (_multColor == value) {
            return
        }
        _multColor = value
        val t = requestColorTransform()
        val rgb = Vec3(value)
        t[0] = rgb.getValues()[0]
        t[1] = rgb.getValues()[1]
        t[2] = rgb.getValues()[2]
        t[3] = 1.0f
        t[4] = 0.0f
        t[5] = 0.0f
        t[6] = 0.0f
        t[7] = 0.0f
        updateColorTransform()
    }

    var name: String?
        @JvmName("nameValue") get() = getName()
        @JvmName("setNameValue") set(value) = setName(value)

    private var _name: String? = null

    open fun getName(): String? {
        return _name
    }

    open fun setName(name: String?) {
        _name = name
        nameHash = if (name == null) 0u else NameHashes.hash(name)
    }

    @get:JvmName("pivotXValue")
    @set:JvmName("setPivotXValue")
    var pivotX: Float = 0.0f
        get() {
            return field
        }
        set(pivotX) {
            // pivot is the local point that lands on (x, y) in the parent. See
            // updateWorldTransform for the arithmetic.
            if (abs(pivotX - field) < 1.0E-8f) {
                return
            }
            field = pivotX
            invalidateWorldTransformSelf()
        }

    @get:JvmName("pivotYValue")
    @set:JvmName("setPivotYValue")
    var pivotY: Float = 0.0f
        get() {
            return field
        }
        set(pivotY) {
            if (abs(pivotY - field) < 1.0E-8f) {
                return
            }
            field = pivotY
            invalidateWorldTransformSelf()
        }

    @get:JvmName("rotationValue")
    @set:JvmName("setRotationValue")
    var rotation: Float = 0.0f
        get() {
            return field
        }
        set(rotation) {
            // In radians, since updateWorldTransform passes it to kotlin.math sin and cos, and an
            // exact 0 skips those calls.
            if (abs(rotation - field) < 1.0E-8f) {
                return
            }
            field = rotation
            invalidateWorldTransformSelf()
        }

    var scaleX: Float
        @JvmName("scaleXValue") get() = getScaleX()
        @JvmName("setScaleXValue") set(value) = setScaleX(value)

    private var _scaleX: Float = 1.0f

    open fun getScaleX(): Float {
        return _scaleX
    }

    open fun setScaleX(scaleX: Float) {
        if (abs(scaleX - _scaleX) < 1.0E-8f) {
            return
        }
        _scaleX = scaleX
        invalidateWorldTransformSelf()
    }

    var scaleY: Float
        @JvmName("scaleYValue") get() = getScaleY()
        @JvmName("setScaleYValue") set(value) = setScaleY(value)

    private var _scaleY: Float = 1.0f

    open fun getScaleY(): Float {
        return _scaleY
    }

    open fun setScaleY(scaleY: Float) {
        if (abs(scaleY - _scaleY) < 1.0E-8f) {
            return
        }
        _scaleY = scaleY
        invalidateWorldTransformSelf()
    }

    var stageRoot: RenderStage?
        @JvmName("stageRootValue") get() = getStageRoot()
        @JvmName("setStageRootValue") set(value) = setStageRoot(value)

    private var _stageRoot: RenderStage? = null

    open fun getStageRoot(): RenderStage? {
        return _stageRoot
    }

    /**
     * Compared by identity, so setting the same stage again does nothing. Moving straight from one
     * stage to another non-null stage runs only the add path, with no onRemovedFromStage or
     * doStageRemoved for the old one.
     */
    open fun setStageRoot(stageRoot: RenderStage?) {
        threadController.start()
        if (this.stageRoot === stageRoot) {
            return
        }
        if (stageRoot != null) {
            _stageRoot = stageRoot
            this.stage = stageRoot
            isAddingToStage = true
            doStageAdded()
            val m__onAddedToStage = _onAddedToStage
            if (m__onAddedToStage != null) {
                m__onAddedToStage.emit()
            }
            isAddingToStage = false
        } else {
            // On removal, listeners are notified before doStageRemoved runs and before stage is
            // cleared, so both still see the old stage.
            val m__onRemovedFromStage = _onRemovedFromStage
            if (m__onRemovedFromStage != null) {
                m__onRemovedFromStage.emit()
            }
            doStageRemoved()
            _stageRoot = null
            this.stage = null
        }
    }

    var isVisible: Boolean
        @JvmName("isVisibleValue") get() = isVisible()
        @JvmName("setVisibleValue") set(value) = setVisible(value)

    /**
     * A second name for isVisible. Both properties go through isVisible() and setVisible().
     */
    var visible: Boolean
        @JvmName("visibleValue") get() = isVisible()
        @JvmName("setVisibleProperty") set(value) = setVisible(value)

    private var _visible: Boolean = true

    open fun isVisible(): Boolean {
        return _visible
    }

    open fun setVisible(value: Boolean) {
        if (_visible == value) {
            return
        }
        _visible = value
        invalidateWorldVisible()
    }

    @get:JvmName("xValue")
    @set:JvmName("setXValue")
    var x: Float = 0.0f
        get() {
            return field
        }
        set(x) {
            // Like the other transform setters, this ignores changes below 1e-8 and otherwise
            // flags only the world transform and clip rect.
            if (abs(x - this.x) < 1.0E-8f) {
                return
            }
            field = x
            invalidateWorldTransformSelf()
        }

    @get:JvmName("yValue")
    @set:JvmName("setYValue")
    var y: Float = 0.0f
        get() {
            return field
        }
        set(y) {
            if (abs(y - this.y) < 1.0E-8f) {
                return
            }
            field = y
            invalidateWorldTransformSelf()
        }

    fun getX(): Float = x

    fun setX(value: Float) {
        x = value
    }

    fun getY(): Float = y

    fun setY(value: Float) {
        y = value
    }

    /**
     * width and height are plain stored values in this class. They do not feed the world
     * transform, hitRect or clip rect.
     */
    var width: Float
        @JvmName("widthValue") get() = getWidth()
        @JvmName("setWidthValue") set(value) = setWidth(value)

    var height: Float
        @JvmName("heightValue") get() = getHeight()
        @JvmName("setHeightValue") set(value) = setHeight(value)

    private var _width: Float = 0.0f

    private var _height: Float = 0.0f

    open fun getWidth(): Float {
        return _width
    }

    open fun setWidth(value: Float) {
        _width = value
    }

    open fun getHeight(): Float {
        return _height
    }

    open fun setHeight(value: Float) {
        _height = value
    }

    open fun setSize(width: Float, height: Float) {
        setWidth(width)
        setHeight(height)
    }

    fun isDisposed(): Boolean = isDisposed

    fun isInteractive(): Boolean = isInteractive

    var interactive: Boolean
        @JvmName("interactiveValue") get() = isInteractive
        @JvmName("setInteractiveProperty") set(value) = setInteractive(value)

    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    fun getStage(): RenderStage? = stage

    fun setStage(value: RenderStage?) {
        stage = value
    }

    fun getClipRect(): Rect2? = clipRect

    fun setClipRect(value: Rect2?) {
        clipRect = value
    }

    fun getHitRect(): Rect2? = hitRect

    fun setHitRect(value: Rect2?) {
        hitRect = value
    }

    fun getRotation(): Float = rotation

    fun setRotation(value: Float) {
        rotation = value
    }

    fun getPivotX(): Float = pivotX

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun getPivotY(): Float = pivotY

    fun setPivotY(value: Float) {
        pivotY = value
    }

    fun getWorldTransform(): FloatArray = worldTransform

    fun getWorldAlpha(): Float = worldAlpha

    fun getWorldClipRect(): Rect2 = worldClipRect

    fun getParent(): DisplayObjectContainer? = parent

    /**
     * Multiplies own alpha by the parent's worldAlpha, recomputing the parent first if needed.
     * Example: alpha 0.5 under a parent whose world alpha is 0.8 gives 0.4. A root uses its own
     * alpha.
     */
    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) {
            return
        }
        val parent = this.parent

        this._worldAlpha = if (parent != null) alpha * parent.worldAlpha else alpha
        this.isWorldAlphaInvalid = false
    }

    /**
     * Reads the parent's stored isWorldEnabled without refreshing it, so the result is only as
     * current as the parent's last update.
     */
    open fun updateWorldEnabled() {
        val parent = this.parent
        this.isWorldEnabled = if (parent != null) isEnabled && parent.isWorldEnabled else isEnabled
    }

    /**
     * Builds the local affine matrix from customTransform, or from scale, rotation, pivot and
     * position, and then multiplies the parent's world matrix by it. With no parent it writes
     * identity and returns without clearing isWorldTransformInvalid or emitting
     * onWorldTransformChange. A root therefore recomputes on every read, and its own x, y, scale
     * and rotation are not applied.
     */
    protected open fun updateWorldTransform() {
        var parent = this.parent
        if (parent == null) {
            val t = this._worldTransform
            t[0] = 1.0f
            t[1] = 0.0f
            t[2] = 0.0f
            t[3] = 0.0f
            t[4] = 1.0f
            t[5] = 0.0f
            t[6] = 0.0f
            t[7] = 0.0f
            t[8] = 1.0f
            return
        } else {
            if (this.coordinateSpace != 0) {
                // Any nonzero coordinateSpace switches to the grandparent, and a missing
                // grandparent throws just below.
                parent = parent.parent
            }
            if (parent == null) {
                throw IllegalStateException("Required value was null.")
            }
            var pa: Float
            var pb: Float
            var pc: Float
            var pd: Float
            var pe: Float
            var pf: Float
            val pm = parent.worldTransform
            pa = pm[0]
            pb = pm[1]
            pc = pm[2]
            pd = pm[3]
            pe = pm[4]
            pf = pm[5]
            var a = 0.0f
            var b = 0.0f
            var tx = 0.0f
            var c = 0.0f
            var d = 0.0f
            var ty = 0.0f
            if (this.toIgnoreParentWorldTransform) {
                // Treat the parent transform as identity
                pa = 1.0f
                pe = 1.0f
                pf = 0.0f
                pb = 0.0f
                pc = 0.0f
                pd = 0.0f
            }
            val _customTransform = customTransform
            if (_customTransform != null) {
                a = _customTransform[0]
                b = _customTransform[1]
                tx = _customTransform[2]
                c = _customTransform[3]
                d = _customTransform[4]
                ty = _customTransform[5]
            } else {
                val sin: Float
                val cos: Float
                if (this.rotation == 0.0f) {
                    cos = 1.0f
                    sin = 0.0f
                } else {
                    sin = kotlin.math.sin(this.rotation.toDouble()).toFloat()
                    cos = kotlin.math.cos(this.rotation.toDouble()).toFloat()
                }
                // The local rows are [a b tx] and [c d ty], with tx and ty chosen so the pivot
                // maps to (x, y). Example: scale 2, no rotation, pivotX 10 and x 100 give a=2 and
                // tx=100-20=80, and 2*10+80 = 100.
                a = this.scaleX * cos
                b = (-sin) * this.scaleY
                tx = this.x - this.pivotX * a - this.pivotY * b
                c = this.scaleX * sin
                d = cos * this.scaleY
                ty = this.y - this.pivotY * d - this.pivotX * c
            }
            // Each slot is a parent row times a local column. Slots 6-8 are not written on this
            // path.
            var t = this._worldTransform
            t[0] = pa * a + pb * c
            t[1] = pa * b + pb * d
            t[2] = pa * tx + pb * ty + pc
            t[3] = a * pd + c * pe
            t[4] = b * pd + d * pe
            t[5] = pd * tx + pe * ty + pf
            // The flag is cleared before the emit, so listeners reading worldTransform get the new
            // values without a second recompute.
            this.isWorldTransformInvalid = false
            val m__onWorldTransformChange = _onWorldTransformChange
            if (m__onWorldTransformChange != null) {
                m__onWorldTransformChange.emit()
            }
            return
        }
    }

    fun getColorTransform(): FloatArray? {
        return this._colorTransform
    }

    var colorTransform: FloatArray?
        @JvmName("colorTransformValue") get() = getColorTransform()
        @JvmName("setColorTransformValue") set(value) = setColorTransform(value)

    val isOnStage: Boolean
        @JvmName("isOnStageValue") get() = isOnStage()

    open fun isOnStage(): Boolean {
        return this.stage != null
    }

    open fun invalidateColorTransform() {
        this.isColorTransformInvalid = true
    }


    open fun invalidateWorldAlpha() {
        this.isWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        this.isWorldClipRectInvalid = true
    }

    /**
     * recursive is not read here. Both flags are raised because the world clip rect is computed
     * through the world transform.
     */
    open fun invalidateWorldTransform(recursive: Boolean) {
        this.isWorldTransformInvalid = true
        this.isWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        this.isWorldVisibleInvalid = true
    }

    /**
     * Empty in this class. Every color setter calls it after editing the shared array, so an
     * override sees each change.
     */
    open fun updateColorTransform() {
    }

    /**
     * True exactly when a hitRect is set, matching hitTest, which returns false without one.
     */
    open fun wantHitTest(): Boolean {
        return this.hitRect != null
    }

    protected open fun doAdded() {
    }

    protected open fun doAfterHitRectChange() {
    }

    protected open fun doDispose() {
    }

    protected open fun doFrameUpdate() {
    }

    protected open fun doMotion(e: InputEvent) {
    }

    protected open fun doRemoved() {
    }

    protected open fun doSetInteractive(v: Boolean) {
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    open fun dragged() {
    }

    /**
     * COORDINATE_SPACE_LOCAL and COORDINATE_SPACE_PARENT are the values for coordinateSpace. EPS
     * equals the 1e-8 threshold that the setters write as a literal.
     */
    companion object {
        const val COORDINATE_SPACE_LOCAL = 0
        const val COORDINATE_SPACE_PARENT = 1
        const val EPS = 1.0E-8f
    }
}
