/*
 * A display container that wraps one content object and keeps a world position (x, y, z) that an
 * optional Projection2 turns into screen x/y and scale. Setting world or screen coordinates goes
 * through the projector, and updateScaleAndFlip folds the projector's zoom, the requested scale
 * and the facing into the display scale. Physics bodies can be built from the content's shape
 * through WindService's physics, and frameUpdate copies their transforms back every frame. While
 * playing, a TimelineController ticker drives the current Script, and a second script can wait in
 * a queue until controlPoint is called. Shape creation needs the actor on a stage, and content is
 * attached only between doAdded and doRemoved.
 */
package rs.lib.mp.gl.actor

import app.render.gl.Projection2
import app.time.TimelineController
import graphics.math.Vec2
import graphics.math.Vec3
import app.natives.WindService
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.PolylineBatch
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderBatch
import device.DeviceInfo
import script.Script
import kotlin.math.max

/**
 * Actor whose content must be non-null. Its world coordinates, script, ticker, physics bodies and
 * sibling depth order are kept in step through the setters and callbacks below.
 */
@Suppress("unused")
open class PhysicsActor(content: DisplayObject?) : DisplayObjectContainer() {
    /**
     * Emitted with null by runQueuedScript on every controlPoint call, before any queued script is
     * looked at.
     */
    @JvmField
    var onControlPoint = FunctionSignal()

    companion object {
        const val EVENT_EXIT: String = "exit"

        // Depth of any display object: worldZ for a PhysicsActor, otherwise its pseudoZ.
        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            if (dob is PhysicsActor) return dob.worldZ
            return dob.pseudoZ
        }

    }

    // -------------------------------------------------------------------------
    // Core actor state
    // -------------------------------------------------------------------------
    @JvmField
    var autodispose = false

    @JvmField
    var toHoldOnPress = false

    /**
     * Added as this container's child in doAdded and removed in doRemoved. doDispose disposes it
     * only if it is detached and not yet disposed.
     */
    @JvmField
    var content: DisplayObject

    init {
        // A null content throws here, so content is non-null for the actor's whole life.
        if (content == null) {
            throw RuntimeException("dob is null")
        }
        this.content = content
    }

    /**
     * When set, world coordinates map to screen x/y and zoom through it. When null, world x/y are
     * used as screen x/y and zoom is 1. Assigning it does not move the actor; the next coordinate
     * change or projection event does.
     */
    @get:JvmName("projectorValue")
    @set:JvmName("setProjectorValue")
    var projector: Projection2? = null

    fun getProjector(): Projection2? = projector

    fun setProjector(value: Projection2?) {
        projector = value
    }

    /**
     * runScript copies this flag into each script it is given.
     */
    private var _playSimulation: Boolean = false

    open fun isPlaySimulation(): Boolean = _playSimulation

    open fun setPlaySimulation(b: Boolean) {
        _playSimulation = b
    }

    /**
     * Property views over the open get/set functions, so subclass overrides are honoured from
     * Kotlin too. The JvmName annotations keep their JVM signatures from clashing with the
     * explicit functions.
     */
    var isPlaySimulation: Boolean
        @JvmName("isPlaySimulationValue") get() = isPlaySimulation()
        @JvmName("setPlaySimulationValue") set(value) = setPlaySimulation(value)
    var direction: Int
        @JvmName("directionValue") get() = getDirection()
        @JvmName("setDirectionValue") set(value) = setDirection(value)

    /**
     * Starts at 2, so directionSign begins as +1.
     */
    private var _direction: Int = 2

    open fun getDirection(): Int = _direction

    /**
     * An unchanged value returns early: no rescale and no onDirectionChange.
     */
    open fun setDirection(value: Int) {
        if (_direction == value) return
        _direction = value
        updateScaleAndFlip()
        onDirectionChange.emit()
    }

    var worldZ: Float
        @JvmName("worldZValue") get() = getWorldZ()
        @JvmName("setWorldZValue") set(value) = setWorldZ(value)

    private var _worldZ: Float = 0f

    open fun getWorldZ(): Float = _worldZ

    /**
     * Depth affects both position and size. With a projector, x and y are reprojected at the new
     * depth. Then the sibling order is refreshed (if enabled) and the scale is recomputed from the
     * new zoom. Without a projector, the screen x/y are left unchanged.
     */
    open fun setWorldZ(value: Float) {
        if (_worldZ == value) return
        _worldZ = value
        projector?.let {
            super.setX(it.projectX(worldX, _worldZ))
            super.setY(it.projectY(worldY, _worldZ))
        }
        if (isZOrderUpdateEnabled) {
            updateZOrder()
        }
        updateScaleAndFlip()
    }
    /**
     * Re-sorts among siblings only when the value actually changes and z-order updating is on.
     */
    override fun setPseudoZ(value: Float) {
        if (getPseudoZ() == value) return
        super.setPseudoZ(value)
        if (isZOrderUpdateEnabled) {
            updateZOrder()
        }
    }
    /**
     * Off by default. When on, doAdded and every worldZ or pseudoZ change call updateZOrder.
     */
    @set:JvmName("setZOrderUpdateEnabledValue")
    var isZOrderUpdateEnabled: Boolean = false

    var zOrderUpdateEnabled: Boolean
        @JvmName("zOrderUpdateEnabledValue") get() = isZOrderUpdateEnabled
        @JvmName("setZOrderUpdateEnabledProperty") set(value) {
            isZOrderUpdateEnabled = value
        }

    fun setZOrderUpdateEnabled(value: Boolean) {
        isZOrderUpdateEnabled = value
    }

    @JvmField
    var onDisposed = FunctionSignal()

    @JvmField
    val onExit = FunctionSignal()

    @JvmField
    var onTap = FunctionSignal()

    fun isFlipX(): Boolean = isFlipX

    /**
     * The flip actually applied also depends on direction versus mcDirection; see
     * updateScaleAndFlip.
     */
    @get:JvmName("isFlipXValue")
    @set:JvmName("setFlipXValue")
    var isFlipX: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateScaleAndFlip()
            onFlipX.emit()
        }

    fun setFlipX(value: Boolean) {
        isFlipX = value
    }
    var worldX: Float
        @JvmName("worldXValue") get() = getWorldX()
        @JvmName("setWorldXValue") set(value) = setWorldX(value)

    private var _worldX: Float = 0f

    open fun getWorldX(): Float = _worldX

    /**
     * Projects with the current worldZ, so the same world x can land at different screen x for
     * different depths. super.setX writes the display x directly.
     */
    open fun setWorldX(value: Float) {
        if (_worldX == value) return
        _worldX = value
        projector?.let {
            super.setX(it.projectX(_worldX, worldZ))
        } ?: super.setX(_worldX)
    }

    var worldY: Float
        @JvmName("worldYValue") get() = getWorldY()
        @JvmName("setWorldYValue") set(value) = setWorldY(value)

    private var _worldY: Float = 0f

    open fun getWorldY(): Float = _worldY

    open fun setWorldY(value: Float) {
        if (_worldY == value) return
        _worldY = value
        projector?.let {
            super.setY(it.projectY(_worldY, worldZ))
        } ?: super.setY(_worldY)
    }
    /**
     * Facing that the content is drawn with. updateScaleAndFlip mirrors the actor when direction
     * differs from it in the cases it checks.
     */
    var mcDirection: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateScaleAndFlip()
        }
    var targetVx = 0f
    var ax = 0f

    @JvmField
    var vx = 0f

    @JvmField
    var vy = 0f

    @JvmField
    var vz = 0f
    /**
     * Engine handles in creation order. Index 0 drives the transform for ColorBox and RenderBatch
     * content. For a rope, handle i belongs to polyline point i. frameUpdate syncs only while the
     * list is non-empty.
     */
    val physicsBody: MutableList<Long> = ArrayList()

    /**
     * Read by exited(): when true, the actor disposes itself after emitting onExit.
     */
    @JvmField
    var toDisposeOnExit = true
    /**
     * Moves the onTickerTick subscription from the old ticker to the new one. The new ticker is
     * subscribed only while isPlay is true, and assigning the same ticker does nothing.
     */
    @get:JvmName("tickerValue") @set:JvmName("setTickerValue")
    var ticker: TimelineController? = null
        set(value) {
            if (field == value) return
            if (field != null) {
                field?.changed?.unsubscribe(onTickerTick)
            }
            field = value
            value ?: return
            if (isPlay) {
                value.changed.addListenerNow(onTickerTick)
            }
        }

    var isPlay: Boolean
        @JvmName("isPlayValue") get() = isPlay()
        @JvmName("setPlayValue") set(value) = setPlay(value)

    private var _play: Boolean = true

    open fun isPlay(): Boolean = _play

    /**
     * Pausing unsubscribes from the ticker, so script ticks stop. The play state is then pushed
     * into the current script. doPlayChange is skipped while the actor is being added to the
     * stage.
     */
    open fun setPlay(value: Boolean) {
        if (_play == value) return
        _play = value
        if (value) {
            ticker?.changed?.addListenerNow(onTickerTick)
        } else {
            ticker?.changed?.unsubscribe(onTickerTick)
        }

        applyPlayStateToScript()

        if (!isAddingToStage()) {
            doPlayChange(value)
        }
    }

    /**
     * Only swaps the onFinish listener and syncs the play state. Starting and canceling scripts
     * happen in startScript, runQueuedScript and doDispose.
     */
    @get:JvmName("scriptValue") @set:JvmName("setScriptValue")
    var script: Script? = null
        set(value) {
            if (field == value) return
            field?.onFinish?.unsubscribe(onScriptFinish)
            field = value
            value?.onFinish?.addListenerNow(onScriptFinish)
            applyPlayStateToScript()
        }

    /**
     * Display-level scale x, which includes zoom and turns negative when flipped. getScale instead
     * returns the requested _scaleX.
     */
    val dobScale: Float get() = super.getScaleX()

    /**
     * Builds a new Vec3 on each read. The setter assigns x, then y, then z; with a projector, x
     * and y are projected at the old depth first and then reprojected when z changes.
     */
    @get:JvmName("worldPositionValue") @set:JvmName("setWorldPositionValue")
    var worldPosition: Vec3
        get() = Vec3(worldX, worldY, worldZ)
        set(value) {
            worldX = value.getValues()[0]
            worldY = value.getValues()[1]
            worldZ = value.getValues()[2]
        }
    /**
     * Leaves worldY untouched; only x and depth change.
     */
    var worldPositionXZ: Vec2
        @JvmName("worldPositionXZValue") get() = Vec2(worldX, worldZ)
        @JvmName("setWorldPositionXZValue") set(value) {
            worldX = value.getValues()[0]
            worldZ = value.getValues()[1]
        }

    fun setWorldPositionXZ(value: Vec2) {
        worldPositionXZ = value
    }
    @get:JvmName("worldPositionXYValue") @set:JvmName("setWorldPositionXYValue")
    var worldPositionXY: Vec2
        get() = Vec2(worldX, worldY)
        set(value) {
            worldX = value.getValues()[0]
            worldY = value.getValues()[1]
        }
    /**
     * Each component goes through screenX/screenY, so it is unprojected at the current worldZ.
     */
    var screenPosition: Vec2
        get() = Vec2(screenX, screenY)
        set(value) {
            screenX = value.getValues()[0]
            screenY = value.getValues()[1]
        }
    fun getScreenX(): Float = screenX

    fun setScreenX(value: Float) {
        screenX = value
    }

    fun getScreenY(): Float = screenY

    fun setScreenY(value: Float) {
        screenY = value
    }

    /**
     * Reads the display x. Writing unprojects to a world x at the current depth, and setWorldX
     * then projects it back to display x.
     */
    var screenX: Float
        @JvmName("screenXValue") get() = super.getX()
        @JvmName("setScreenXValue") set(value) {
            projector?.let {
                worldX = it.unprojectX(value, worldZ)
            } ?: run {
                worldX = value
            }

        }
    var screenY: Float
        @JvmName("screenYValue") get() = super.getY()
        @JvmName("setScreenYValue") set(value) {
            projector?.let {
                worldY = it.unprojectY(value, worldZ)
            } ?: run {
                worldY = value
            }
        }

    /**
     * Returns +1 for directions 2 and 3 and -1 for every other value.
     */
    val directionSign: Int get() = when (direction) {
        2, 3 -> 1
        else -> -1
    }

    @JvmField
    var onFlipX: ActionSignal = ActionSignal()

    @JvmField
    var onDirectionChange: ActionSignal = ActionSignal()

    @JvmField
    var onPressChange: ActionSignal = ActionSignal()
    /**
     * Factory called at the start of a press when no drag script is running. The created script
     * clears dragScript in its end callback, so the next press can create a new one.
     */
    var createDragScript: ((PhysicsActor) -> Actor2dScript)? = null
    private var dragScript: Actor2dScript? = null

    /**
     * Local point where the current press started, or null when not pressed. isPressed is derived
     * from it.
     */
    var dragStartPoint: Vec2? = null
        private set
    /**
     * Requested scale before zoom and flip. updateScaleAndFlip multiplies them into the display
     * scale.
     */
    private var _scaleX = 1f
    private var _scaleY = 1f
    private var locationTransform: LocationTransform? = null
    private var nextScript: Script? = null
    /**
     * Subscribed to projector events while on stage, and re-projects only y. checkNotNull throws
     * if the projector becomes null while still subscribed.
     */
    private val onYProjectionChange = ObjectEventListener<Any?> {
        val projector = checkNotNull(projector)
        super.setY(projector.projectY(worldY, worldZ))
    }

    /**
     * Ignored after disposal. Otherwise it feeds the ticker's currentTime into tick, which
     * advances the script.
     */
    private val onTickerTick = ObjectEventListener<Any?> {
        if (isDisposed) return@ObjectEventListener
        val ticker = checkNotNull(ticker)
        tick(ticker.currentTime)
    }

    /**
     * Unsubscribes from the finished script and acts only if that script is still current. A
     * canceled script starts nothing. For example, runNextScript(B) while A runs queues B; A
     * finishing normally starts B, while A being canceled leaves B queued.
     */
    private val onScriptFinish: ObjectEventListener<Any?> = ObjectEventListener<Any?> { event ->
        val e = event as Script.ScriptEvent
        val script = e.script
        script.onFinish?.unsubscribe(onScriptFinish)
        if (this.script !== script) {
            return@ObjectEventListener
        }
        this.script = null
        if (script.isCanceled) {
            return@ObjectEventListener
        }
        val next = nextScript
        if (next != null) {
            nextScript = null
            startScript(next)
        }
    }

    /**
     * Needs ColorBox content and a stage, or checkNotNull throws. Forgets any earlier handles and
     * creates one body at the current world position and rotation, with a box the size of the
     * content.
     */
    fun addBoxShape(
        density: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        gravityScale: Float = 0f
    ) {
        val aBox = checkNotNull(content as? ColorBox)

        physicsBody.clear()

        // The stage's worldTime is passed to the engine when the body is created.
        val stage = checkNotNull(stage)
        val worldTime = stage.worldTime
        val physics = WindService.instance.getPhysicsHolder().getPhysics()

        val body = physics.createBody(worldTime, worldX, worldY, rotation, friction, restitution, linearDamping, angularDamping, gravityScale)
        physics.addBoxShape(body, aBox.width, aBox.height, density)
        physicsBody.add(body)
    }

    /**
     * Needs RenderBatch content and a stage. Builds one body whose convex shape uses the batch
     * vertices in local coordinates.
     */
    fun addConvexShape(
        density: Float,
        friction: Float = 0.4f,
        restitution: Float = 1f,
        linearDamping: Float = 0f,
        angularDamping: Float = 0f,
        gravityScale: Float = 0f
    ) {
        val batch = checkNotNull(content as? RenderBatch)

        physicsBody.clear()

        val worldTime = checkNotNull(stage).worldTime
        val physics = WindService.instance.getPhysicsHolder().getPhysics()

        val body = physics.createBody(worldTime, worldX, worldY, rotation, friction, restitution, linearDamping, angularDamping, gravityScale)

        // Vertices flattened as x0, y0, x1, y1, ...
        val a = FloatArray(batch.vertices.size * 2)
        // Even slots take the x of vertex i/2 and odd slots its y. For example, vertices (1,2) and
        // (3,4) give [1, 2, 3, 4].
        for (i in a.indices) {
            a[i] =
                if (i % 2 == 0) batch.vertices[i / 2].getValues()[0] else batch.vertices[i / 2].getValues()[1]
        }

        physics.addConvexShape(body, a, density)
        physicsBody.add(body)
    }

    /**
     * The indices select bodies in this actor's and actorB's physicsBody lists; an out-of-range
     * index throws. Returns the engine's joint handle.
     */
    fun addJointBall(actorB: PhysicsActor, bodyIndex: Int, otherIndex: Int, anchorA: Vec2, anchorB: Vec2): Long {
        return WindService.instance.getPhysicsHolder().getPhysics().createJointBall(
            physicsBody[bodyIndex],
            actorB.physicsBody[otherIndex],
            anchorA.getValues()[0],
            anchorA.getValues()[1],
            anchorB.getValues()[0],
            anchorB.getValues()[1]
        )
    }

    /**
     * Builds one square body of side size per polyline point and joins each neighbouring pair with
     * a ball joint at the midpoint of their segment.
     */
    fun addRopeShape(size: Float, density: Float, isFirstFixed: Boolean = false) {
        val rope = checkNotNull(content as? PolylineBatch)
        // At least two points are required so there is at least one joint; fewer throws
        // IllegalStateException.
        check(rope.getPoints().size > 1)

        physicsBody.clear()

        val worldTime = checkNotNull(stage).worldTime
        val physics = WindService.instance.getPhysicsHolder().getPhysics()

        var i = 0
        rope.getPoints().forEach { p ->
            val body = physics.createBody(worldTime, p.getValues()[0], p.getValues()[1], 0f, 0f, 1f, 0f, 0f, 0f)
            // With isFirstFixed, the first body gets density 0 while the others get the given
            // density. Each body has rotation 0, friction 0, restitution 1 and no damping or
            // gravity scale.
            physics.addBoxShape(body, size, size, if (isFirstFixed && i == 0) 0f else density)
            physicsBody.add(body)
            i++
        }

        (0 until rope.getPoints().size - 1).forEach { i ->
            val p0 =
                rope.getPoints()[i + 1].subtract(rope.getPoints()[i]).multiplyScalar(0.5f)
            // The anchor on body i is half the segment vector and the anchor on body i+1 is its
            // negation. For points (0,0) and (10,0) the anchors are (5,0) and (-5,0), which both
            // meet at (5,0).
            physics.createJointBall(
                physicsBody[i],
                physicsBody[i + 1],
                p0.getValues()[0],
                p0.getValues()[1],
                -p0.getValues()[0],
                -p0.getValues()[1]
            )
        }
    }

    /**
     * Same body layout as the overload above, plus linear damping. Every joint uses the fixed
     * anchor instead of segment midpoints, and the joint handles are returned in segment order.
     */
    fun addRopeShape(
        size: Float,
        density: Float,
        anchor: Vec2,
        linearDamping: Float,
        isAlternating: Boolean = false,
        isFirstFixed: Boolean = false
    ): ArrayList<Long> {
        val rope = checkNotNull(content as? PolylineBatch)
        check(rope.getPoints().size > 1)

        physicsBody.clear()

        val worldTime = checkNotNull(stage).worldTime
        val physics = WindService.instance.getPhysicsHolder().getPhysics()

        var i = 0
        rope.getPoints().forEach { p ->
            val body = physics.createBody(worldTime, p.getValues()[0], p.getValues()[1], 0f, 0f, 1f, linearDamping, 0f, 0f)
            physics.addBoxShape(body, size, size, if (isFirstFixed && i == 0) 0f else density)
            physicsBody.add(body)
            i++
        }

        val joints = ArrayList<Long>()
        for (j in 0 until rope.getPoints().size - 1) {
            if (isAlternating) {
                // Anchor direction flips between neighbouring joints
                val sign = j % 2 * 2f - 1f
                joints.add(
                    physics.createJointBall(
                        physicsBody[j],
                        physicsBody[j + 1],
                        anchor.getValues()[0] * sign,
                        anchor.getValues()[1] * sign,
                        -anchor.getValues()[0] * sign,
                        -anchor.getValues()[1] * sign
                    )
                )
            } else {
                joints.add(
                    physics.createJointBall(
                        physicsBody[j],
                        physicsBody[j + 1],
                        anchor.getValues()[0],
                        anchor.getValues()[1],
                        -anchor.getValues()[0],
                        -anchor.getValues()[1]
                    )
                )
            }
        }
        return joints
    }

    /**
     * Applies the same torque to every body; does nothing with no bodies.
     */
    fun applyTorque(torque: Float) {
        val physics = WindService.instance.getPhysicsHolder().getPhysics()
        physicsBody.forEach { body -> physics.applyTorque(body, torque) }
    }

    /**
     * The default minimum hit size is 30 times the device density, in pixels. width/height become
     * the content size times the scale. The hit rect is centred on the origin in local units and
     * grown so its size on screen reaches the minimum. With density 2, scale 0.5 and content
     * 20x100, the hit rect is (-60, -60, 120, 120).
     */
    @JvmOverloads
    fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
        val hitWidth = if (minWidth == -1) (DeviceInfo.getDensity() * 30).toInt() else minWidth
        val hitHeight = if (minHeight == -1) (DeviceInfo.getDensity() * 30).toInt() else minHeight
        val size = Vec2()
        DisplayUtil.getContentSize(content, size)
        width = size.getValues()[0] * getScale()
        height = size.getValues()[1] * getScale()
        size.getValues()[0] = max(size.getValues()[0], hitWidth / getScale())
        size.getValues()[1] = max(size.getValues()[1], hitHeight / getScale())
        setHitRect(Rect2(-size.getValues()[0] / 2.0f, -size.getValues()[1] / 2.0f, size.getValues()[0], size.getValues()[1]))
    }

    /**
     * Point at which a running script may be replaced by the queued one.
     */
    fun controlPoint() {
        runQueuedScript()
    }

    /**
     * content is attached before updateHitRectView, which only shows the overlay while content has
     * a parent.
     */
    override fun doAdded() {
        addChild(content)
        updateHitRectView()
        if (isZOrderUpdateEnabled) {
            updateZOrder()
        }
        super.doAdded()
        projector?.events?.addListenerNow(onYProjectionChange)
    }

    override fun doAfterHitRectChange() {
        super.doAfterHitRectChange()
        updateHitRectView()
    }

    /**
     * Order matters. Dropping the ticker unsubscribes the tick listener. The queued script is
     * dropped without being canceled, the running script is canceled, and only then are content
     * and listeners notified.
     */
    override fun doDispose() {
        if (ticker != null) {
            ticker = null
        }
        nextScript?.let { nextScript = null }
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }

        if (content.parent == null && !content.isDisposed) {
            content.dispose()
        }
        onDisposed.emit(ActorEvent("disposed", this))
    }

    /**
     * A press start records the local point, clears the drag flags and may start a drag script.
     * Secondary events copy isHandled/isStopped into the horizontal/vertical drag flags. A press
     * end clears the press point.
     */
    override fun doMotion(e: InputEvent) {
        e.isCancelable = true

        if (e.isStart()) {
            updateDragStartPoint(Vec2(e.getLocalX(), e.getLocalY()))
            isHorizontalDragged = false
            isVerticalDragged = false
            if (dragScript == null) {
                createDragScript?.let {
                    val ds = it.invoke(this)
                    ds.setOnEnd {
                        dragScript = null
                    }
                    dragScript = ds
                    ds.start()
                }
            }
        } else if (e.isSecondary()) {
            isHorizontalDragged = e.isHandled()
            isVerticalDragged = e.isStopped()
        } else if (e.isEnd()) {
            updateDragStartPoint(null)
        }

        // Every motion event re-syncs the play state and is forwarded to the current script when
        // it is an Actor2dScript.
        applyPlayStateToScript()
        val s = script
        if (s is Actor2dScript) {
            s.dispatchEvent(e)
        }

        // A press that ends without either drag flag being set counts as a tap.
        if (e.isEnd()) {
            if (!isDragged) {
                tap(e)
            }
        }
    }

    /**
     * Detaches content and stops listening to projection changes before the base removal runs.
     */
    override fun doRemoved() {
        if (content.parent != null) {
            this.removeChild(content)
        }
        projector?.events?.unsubscribe(onYProjectionChange)
        super.doRemoved()
    }

    /**
     * With autodispose, leaving the stage disposes the actor, at most once.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        if (autodispose) {
            if (!isDisposed) {
                dispose()
            }
        }
    }

    /**
     * Runs the subclass hook, then notifies onExit listeners, and disposes last so listeners still
     * see a live actor.
     */
    fun exited() {
        doExited()
        onExit.emit(ActorEvent(EVENT_EXIT, this))
        if (toDisposeOnExit && !isDisposed) {
            dispose()
        }
    }

    /**
     * Copies engine state back into the display each frame, using the first body for ColorBox and
     * RenderBatch content and every body for a rope.
     */
    override fun frameUpdate(timeMs: Long) {
        super.frameUpdate(timeMs)

        if (physicsBody.isNotEmpty()) {
            val physics = WindService.instance.getPhysicsHolder().getPhysics()
            when (val content = content) {
                is ColorBox -> {
                    // r holds body x, y and angle in radians. The body position is treated as the
                    // box centre, so half the rotated size is subtracted: a 20x10 box at (100,50)
                    // with angle 0 gets worldX 90 and worldY 45.
                    val r = checkNotNull(physics.getBodyTransform(physicsBody[0]))
                    val vRotated =
                        Vec2(
                            content.width,
                            content.height
                        ).rotateRadians(r[2]).multiplyScalar(0.5f)
                    worldX = r[0] - vRotated.getValues()[0]
                    worldY = r[1] - vRotated.getValues()[1]
                    rotation = r[2]
                }
                is RenderBatch -> {
                    val r = checkNotNull(physics.getBodyTransform(physicsBody[0]))
                    worldX = r[0]
                    worldY = r[1]
                    rotation = r[2]
                }
                is PolylineBatch -> {
                    (0 until physicsBody.size).forEach { i ->
                        val r = checkNotNull(physics.getBodyTransform(physicsBody[i]))
                        // Point i is replaced by the position of body i, matching the order
                        // addRopeShape created them in.
                        content.getPoints()[i] = Vec2(r[0], r[1])
                    }
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException when content is not a container.
     */
    @get:JvmName("containerValue")
    val container: DisplayObjectContainer get() = content as DisplayObjectContainer

    fun getContainer(): DisplayObjectContainer = container

    fun getWorldPosition(): Vec3 = worldPosition

    fun setWorldPosition(value: Vec3) {
        worldPosition = value
    }

    fun getWorldPositionXZ(): Vec2 = worldPositionXZ

    fun getWorldPositionXY(): Vec2 = worldPositionXY

    fun setWorldPositionXY(value: Vec2) {
        worldPositionXY = value
    }

    fun getTicker(): TimelineController? = ticker

    fun setTicker(value: TimelineController?) {
        ticker = value
    }

    fun getScript(): Script? = script

    fun setScript(value: Script?) {
        script = value
    }

    var isHorizontalDragged: Boolean = false
    var isVerticalDragged: Boolean = false
    /**
     * When true, runNextScript starts the new script at once instead of queueing it.
     */
    var isIdle: Boolean = false

    val isDragged: Boolean
        get() {
            return isHorizontalDragged || isVerticalDragged
        }

    /**
     * Shows or hides a translucent rectangle matching the hit rect; only a real change refreshes
     * it.
     */
    var isHitRectVisible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateHitRectView()
            }
        }

    var hitRectView: Rectangle? = null

    /**
     * Throws IllegalStateException with the message "stage missing" when no projector is set.
     */
    fun requireProjector(): Projection2 {
        return checkNotNull(projector) { "stage missing" }
    }

    val isPressed: Boolean get() = dragStartPoint != null

    /**
     * Queues s behind a running script unless the actor is idle; see scheduleScript.
     */
    fun runNextScript(s: Script) {
        scheduleScript(s, true)
    }

    /**
     * Replaces the current script at once, after copying this actor's simulation flag into s.
     */
    fun runScript(s: Script) {
        s.setPlaySimulation(isPlaySimulation)
        scheduleScript(s, false)
    }

    protected open fun doExited() {
    }

    protected open fun doPlayChange(isPlay: Boolean) {
    }

    protected open fun doTap(e: InputEvent) {
    }

    /**
     * Sets the display x without touching worldX, so the next world update overwrites it.
     */
    fun setDobX(dobX: Float) {
        super.setX(dobX)
    }

    fun setDobY(dobY: Float) {
        super.setY(dobY)
    }

    /**
     * Re-sorts and rescales from the current depth without changing any coordinate.
     */
    fun reflectZ() {
        updateZOrder()
        updateScaleAndFlip()
    }

    fun setLocationTransform(t: LocationTransform) {
    }

    /**
     * Returns the display scale, including zoom and flip, unlike getScale.
     */
    override fun getScaleX(): Float {
        return super.getScaleX()
    }

    override fun getScaleY(): Float {
        return super.getScaleY()
    }

    /**
     * Requested horizontal scale only, without zoom or flip.
     */
    override fun getScale(): Float {
        return _scaleX
    }

    /**
     * Stores the requested scale, and updateScaleAndFlip applies zoom and flip on top.
     */
    override fun setScale(scale: Float) {
        _scaleY = scale
        _scaleX = scale
        updateScaleAndFlip()
    }

    override fun setScaleX(scaleX: Float) {
        _scaleX = scaleX
        updateScaleAndFlip()
    }

    override fun setScaleY(scaleY: Float) {
        _scaleY = scaleY
        updateScaleAndFlip()
    }

    /**
     * Forgets the body handles, which stops frameUpdate from syncing from physics.
     */
    fun removeShape() {
        physicsBody.clear()
    }

    /**
     * Marks the event non-cancelable, then runs the subclass hook, the Actor2dScript propagation
     * and the onTap listeners in that order.
     */
    fun tap(e: InputEvent) {
        e.isCancelable = false
        doTap(e)
        val s = script
        if (s is Actor2dScript) {
            s.propagateEvent(e)
        }
        onTap.emit(e)
    }

    /**
     * Advances only the current script; a queued script is not ticked.
     */
    open fun tick(timeMs: Long) {
        script?.tick(timeMs)
    }

    /**
     * Orders siblings by descending depth, where depth is pseudoZ if not NaN, else worldZ. The
     * actor moves past neighbours it should precede and stops at the first one it should not.
     * Siblings [1, 2, this=5] move this to index 0.
     */
    fun updateZOrder() {
        val world = if (!pseudoZ.isNaN()) pseudoZ else worldZ
        val parent = parent ?: return
        val index = parent.children.indexOf(this)
        if (index == -1) {
            severe("child is not inside parent")
        }
        var newIndex = index

        // decrease if needed
        var i = index
        // Hidden siblings, and siblings that have neither a pseudoZ nor the PhysicsActor type, are
        // skipped and do not stop the scan.
        while (i != 0) {
            i--
            val child = parent.getChildAt(i)
            if (!child.isVisible) continue
            val childPhysicsActor = child as? PhysicsActor
            val childWorld: Float
            when {
                !child.pseudoZ.isNaN() -> childWorld = child.pseudoZ
                childPhysicsActor != null -> childWorld = childPhysicsActor.worldZ
                else -> continue
            }
            if (!(world > childWorld)) {
                break
            }
            newIndex = i
        }

        // increase if needed
        val len = parent.children.size
        i = index
        // Mirrors the loop above: the actor moves later while its depth is smaller than the next
        // visible sibling's depth.
        while (i != len - 1) {
            i++

            val child = parent.getChildAt(i)
            if (!child.isVisible) continue
            val childPhysicsActor = child as? PhysicsActor
            val childWorld: Float
            when {
                !child.pseudoZ.isNaN() -> childWorld = child.pseudoZ
                childPhysicsActor != null -> childWorld = childPhysicsActor.worldZ
                else -> continue
            }
            if (!(world < childWorld)) {
                break
            }
            newIndex = i
        }

        // if still same index, no update required
        if (index == newIndex) {
            return
        }

        // update index
        parent.addChildAt(this, newIndex)
    }

    /**
     * Emits onPressChange only when the value differs by ==.
     */
    private fun updateDragStartPoint(dragStartPoint: Vec2?) {
        if (this.dragStartPoint == dragStartPoint) return
        this.dragStartPoint = dragStartPoint
        onPressChange.emit()
    }

    // Starts the queued script once the running one can be interrupted.
    protected open fun runQueuedScript() {
        // Listeners run even when nothing is queued.
        onControlPoint.emit(null)
        val nextScript = nextScript ?: return
        val script = script
        if (script != null) {
            if (!script.isRunning) {
                return
            }
            script.cancel()
            // onScriptFinish clears script when a canceled current script reports finish. If
            // script is still set afterwards, the queued script stays queued.
            if (this.script != null) {
                return
            }
        }
        this.nextScript = null
        startScript(nextScript)
    }

    /**
     * Does nothing when s is already current or already queued. Any other queued script is
     * canceled and replaced.
     */
    private fun scheduleScript(nextScript: Script, waitForCurrent: Boolean) {
        if (this.script !== nextScript) {
            val queuedScript = this.nextScript
            if (queuedScript !== nextScript) {
                if (queuedScript != null) {
                    queuedScript.cancel()
                    this.nextScript = null
                }
                val script = script
                // Waits only when asked to, a script is running and the actor is not idle.
                // Otherwise s replaces the current script immediately.
                if (waitForCurrent && script != null && script.isRunning && !isIdle) {
                    this.nextScript = nextScript
                    return
                }
                startScript(nextScript)
            }
        }
    }

    protected fun applyPlayStateToScript() {
        val activeScript = script ?: return
        activeScript.setPlay(isPlay)
    }

    /**
     * script is cleared before cancel, so onScriptFinish sees a non-current script and does not
     * start nextScript.
     */
    private fun startScript(newScript: Script) {
        val activeScript = script
        if (activeScript != null) {
            script = null
            activeScript.cancel()
        }
        script = newScript
        newScript.start()
    }

    /**
     * Mirrors the actor when isFlipX and the direction mismatch disagree. A mismatch counts only
     * when direction differs from mcDirection and is 1 or 2.
     */
    protected open fun updateScaleAndFlip() {

        val differentDirection = direction != mcDirection &&
            (direction == 1 || direction == 2)
        // For example, direction 1 with mcDirection 2 and isFlipX false flips, giving scaleX =
        // _scaleX * zoom * -1. Direction 3 with mcDirection 2 adds no flip.
        val flip = (isFlipX && !differentDirection) || (!isFlipX && differentDirection)

        val zScale = projector?.computeZoom(worldZ) ?: 1f
        super.setScaleX(_scaleX * zScale * if (flip) -1 else 1)

        super.setScaleY(_scaleY * zScale)
    }

    /**
     * Creates the overlay lazily when it is visible and a hit rect exists, and drops it otherwise.
     * It is attached only while content is attached, and its geometry is copied from the hit rect
     * each call.
     */
    private fun updateHitRectView() {
        val hitRect = getHitRect()
        var showHitRectView = isHitRectVisible && hitRect != null
        var visualHitRect = hitRectView
        if (showHitRectView != (visualHitRect != null)) {
            if (showHitRectView) {
                if (visualHitRect == null) {
                    visualHitRect = Rectangle().also {
                        it.setColor(0xFF9600)
                        it.setAlpha(0.5f)
                    }
                    hitRectView = visualHitRect
                }
            } else {
                visualHitRect?.let { if (it.parent != null) removeChild(it) }
                visualHitRect = null
                hitRectView = null
            }
        }

        if (visualHitRect != null) {
            // Keeps the overlay off the display while content is detached, for example before
            // doAdded.
            showHitRectView = showHitRectView && content.parent != null
            if ((visualHitRect.parent != null) != showHitRectView) {
                if (showHitRectView) {
                    addChild(visualHitRect)
                } else {
                    removeChild(visualHitRect)
                }

            }

            if (visualHitRect.parent != null && hitRect != null) {
                visualHitRect.x = hitRect.x
                visualHitRect.y = hitRect.y
                visualHitRect.width = hitRect.width
                visualHitRect.height = hitRect.height
            }
        }
    }

    /**
     * Layout width scaled by the projector zoom at the current depth.
     */
    val screenWidth: Float
        get() = width * zScale

    val screenHeight: Float
        get() = height * zScale

    /**
     * Zoom at the current depth, or 1 without a projector.
     */
    val zScale: Float
        get() = projector?.computeZoom(worldZ) ?: 1f

    val screenScale: Float
        get() = getScale() * zScale

    /**
     * Maps the actor origin's global x across the stage width onto -1..1. requireStage is expected
     * to fail when the actor is not on a stage.
     */
    val soundPan: Float
        get() {
            val globalPos = Vec2()
            localToGlobal(globalPos, globalPos)
            // For example, on a stage 800 wide, x=0 gives -1, x=400 gives 0 and x=800 gives 1.
            return globalPos.getValues()[0] / requireStage().width * 2f - 1f
        }

}
