/*
 * Runs a kite scene for a spine character: it builds a diamond kite, a main rope and two free tail
 * ropes as landscape actors, queues movement and rope actions, and switches the kite between
 * physics-driven and bone-following placement. onPrepare creates the hidden actors and starts
 * loading their textures; onStart queues ShowKiteState and UnrollState, which attaches rope shapes
 * and joints and grows their length factor. When elapsedTime exceeds 18, onInit queues
 * RollUpState, which shrinks the joints, removes the shapes and eases the kite back to the hand.
 * The ropesActive flag, the ropeShapes handle list and rollProgress are shared by these steps, and
 * onUpdate reads ropesActive each frame.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.village.HumanSpineController
import color.ColorTransforms
import util.DirectionUtil
import graphics.math.CurveMath
import graphics.math.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import app.natives.WindService
import rs.core.task.TaskEvent
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.RenderBatch
import rs.lib.mp.pixi.PolylineBatch
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import spine.actor.SpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GrandpaKite constructor(actor: SpineActor, priority: Int) : BaseScene("grandpa_kite", actor, priority) {
    /**
     * Numeric handles returned by addRopeShape; each is converted to Long for
     * setJointLengthFactor, and the list is emptied by hideRopes and onDispose.
     */
    private val ropeShapes = mutableListOf<Number>()
    /**
     * Every child actor onPrepare creates; onUpdate copies the character's colour transform into
     * each, and onDispose disposes them.
     */
    private val actors = mutableListOf<PhysicsActor>()
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True from setupRopes until hideRopes; it stops shapes and joints from being added twice and
     * makes onUpdate use physics instead of bone placement.
     */
    private var ropesActive = false

    override fun onInit() {
        // Past 18 of elapsed time the scene walks to node 2 and rolls the kite up before homing
        // in; otherwise it only runs along nodes 9 and 3.
        if (elapsedTime > 18) {
            this.addCommand(SetModeCommand("walk"))
            this.addCommand(RouteToNodeCommand(2))
            this.addCommand(RollUpState())
            this.addCommand(DoneAction())
            this.addCommand(HomeInTask())
            this.addCommand(EndAction())
        } else {
            this.addCommand(SetModeCommand("run"))
            this.addCommand(RouteToNodeCommand(9))
            this.addCommand((RouteToNodeCommand(3)))
        }
    }

    override fun onDispose() {
        super.onDispose()
        ropeShapes.clear()
        for (actor in actors) {
            // Disposing the actors leaves their bodies in the physics world, so invalidate
            // afterwards resets that world.
            actor.dispose()
        }
        actors.clear()
        this.villageLandscape.invalidate()
    }

    override fun onStart() {
        // With flag 1 set the character is spawned directly at 2, skipping DoneAction, SpawnTask
        // and HomeOutTask; both branches then turn and unroll.
        if (this.hasFlag(1)) {
            this.spawn(2)
            this.addCommand(ShowKiteState())
        } else {
            this.addCommand(DoneAction())
            this.addCommand(SpawnTask())
            this.addCommand(ShowKiteState())
            this.addCommand(HomeOutTask())
        }
        this.addCommand(TurnTask(1))
        this.addCommand(UnrollState())
    }

    inner class UnrollState() : Action() {
        override val taskName = "unroll"

        override fun start() {
            rollProgress = 0f
            setupRopes()
            // Joints are set to length factor 0 right after setupRopes creates them, so the ropes
            // start collapsed and grow from there.
            applyJointLength(0f)
            this@GrandpaKite.playAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollProgress += dt
            // The factor rises linearly over 5 units of progress and is clamped, so rollProgress
            // 2.5 gives 0.5 and anything from 5 on gives 1.
            val ok = min(max(rollProgress / 5f, 0f), 1f)
            applyJointLength(ok)
            val done = rollProgress >= 5f
            moveAndCheck(dt) { done }
        }

    }

    private fun setupRopes() {
        // Repeated calls return here while ropes are active, so shapes and joints are never
        // doubled.
        if (ropesActive) return
        ropesActive = true

        val kiteBatch: RenderBatch = kiteActor.content as RenderBatch

        // add shape to the kite
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        // The rope runs from the bone "object_l" to the kite's hole vertex, which is rotated by
        // the kite's rotation converted from radians to degrees.
        val hold = spineActor.getWorldBonePosition("object_l")
        val anchor = kiteActor.worldPositionXY + (kiteBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX].rotateDegrees(kiteActor.rotation * 180f / PI.toFloat()))
        val ropePoly: PolylineBatch = ropeActor.content as PolylineBatch
        for (i in 0 until KiteCash.ROPE_POINTS) {
            // Points are spread evenly from hold to anchor: with 15 points, point i sits at
            // fraction i/14, so point 0 is the hold and point 14 is the anchor.
            val p = hold + (anchor - hold).multiplyScalar(i.toFloat() / (KiteCash.ROPE_POINTS - 1))
            ropePoly.points[i] = p
        }
        ropeActor.isVisible = true
        // Handles are kept so applyJointLength can later scale every rope's joints together.
        ropeShapes.addAll(
                ropeActor.addRopeShape(
                        ropePoly.width, 0.1f,
                        Vec2(0f, 10f), 0f, true, true))
        // Joins the kite at its hole vertex to the rope's last point, index ROPE_POINTS - 1, which
        // was laid at the anchor.
        kiteActor.addJointBall(ropeActor, 0, KiteCash.ROPE_POINTS - 1, kiteBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX], Vec2(0f, 0f))

        val freePoly1: PolylineBatch = freeRopeActor1.content as PolylineBatch
        // Every free-rope point starts at the anchor, so the tail ropes unfold from the kite as
        // their joint lengths grow.
        freePoly1.points.fill(anchor)
        freeRopeActor1.isVisible = true
        ropeShapes.addAll(
                freeRopeActor1.addRopeShape(
                        ropePoly.width * 2f, 0.1f,
                        Vec2(0f, 18f), 1.3f, true))
        // The tail rope is joined by its first point, index 0, to the same hole vertex.
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX], Vec2(0f))

        val freePoly2: PolylineBatch = freeRopeActor2.content as PolylineBatch
        freePoly2.points.fill(anchor)
        freeRopeActor2.isVisible = true
        ropeShapes.addAll(
                freeRopeActor2.addRopeShape(
                        ropePoly.width * 2f, 0.1f,
                        Vec2(0f, 12f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX], Vec2(0f))
    }

    private fun hideRopes() {
        // Clearing the handles first leaves later applyJointLength calls with nothing to change.
        ropeShapes.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false
        // Resetting the flag lets onUpdate return to bone-following placement and lets setupRopes
        // run again.
        ropesActive = false
    }

    private fun applyJointLength(t: Float) {
        // The same factor t goes to every stored handle; with an empty list the call changes
        // nothing.
        val wind = WindService.getEngine()
        val box2d = wind.getPhysics()
        for (shape in ropeShapes) {
            box2d.setJointLengthFactor(shape.toLong(), t)
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (ropesActive) {
            val windSpeed = this.villageLandscape.context.windSpeed()
            val wind = WindService.getEngine()
            val box2d = wind.getPhysics()
            // The landscape wind speed is scaled by 50 into the physics wind force (x) of the
            // stage's physics world.
            box2d.setWind(this.villageLandscape.getYoStage().physicsWorld, windSpeed * 50f, 0f)
            val hold = spineActor.getWorldBonePosition("object_l")
            val physics = this.ropeActor.physicsBody
            // The rope's first body is moved to the hand bone every frame, so that rope end
            // follows the character while the wind moves the rest.
            box2d.setBodyPosition(physics[0].toLong(), hold.values[0], hold.values[1])
            // normalize the rotation to [-PI, PI) and push the kite towards an upright angle
            var rot = (this.kiteActor.rotation + PI.toFloat()) % (2 * PI.toFloat())
            if (rot < 0) {
                rot += 2 * PI.toFloat()
            }
            rot -= PI.toFloat()
            // Example: a rotation of -1.0 stays -1.0 after normalizing, sign is -1, and rot
            // becomes -(PI/2 - 1) ≈ -0.571, giving a torque of about -51.4; a rotation of exactly
            // 0 gives sign 0 and no torque.
            val signum = sign(rot)
            rot = signum * (PI.toFloat() / 2f - abs(rot))
            kiteActor.applyTorque(10f * 9f * rot)
        } else {
            // While RollUpState runs, its easing moves the kite, so the bone pinning here is
            // skipped to avoid overwriting it.
            if (this.commandType != RollUpState::class) {
                val p = spineActor.getWorldBonePosition("center_obj")
                kiteActor.worldX = p.values[0]
                kiteActor.worldY = p.values[1]
                kiteActor.worldZ = this.actor.worldZ
                // The kite tilts by angleLimit, with the sign taken from the negated
                // DirectionUtil.toSign of the character's direction.
                kiteActor.rotation = angleLimit * -DirectionUtil.toSign(this.actor.direction)
            }
        }
        // Copied every frame so the kite and ropes take the same colour transform as the
        // character.
        for (actor in this.actors) {
            ColorTransforms.copy(
                    this.actor.content.requestColorTransform(),
                    actor.content.requestColorTransform())
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // The kite is a diamond from y -33 to y 60; the side vertices at y 0 get v = 33/93 ≈
        // 0.3548387 so the texture spans the full height.
        var p = arrayOf(Vec2(0f, -33f), Vec2(22f, 0f), Vec2(0f, 60f), Vec2(-22f, 0f))
        var uv = arrayOf(Vec2(0.5f, 0f), Vec2(1f, 0.3548387f), Vec2(0.5f, 1f), Vec2(0f, 0.3548387f))
        val atlasBatch = RenderBatch()
        atlasBatch.color = 16777215
        atlasBatch.vertices = p
        atlasBatch.texCoords = uv

        val landscape = this.landscape
        // The kite stays hidden until ShowKiteState makes it visible.
        kiteActor = LandscapeActor(landscape, atlasBatch)
        this.actor.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.zOrderUpdateEnabled = true
        kiteActor.isVisible = false
        kiteActor.coordinateSpace = 1
        kiteActor.worldX = this.actor.worldX
        // With the hole vertex at y 60, the kite's y is -300 - 60 = -360, which puts the hole at
        // -KITE_DEFAULT_HEIGHT.
        kiteActor.worldY = -KiteCash.KITE_DEFAULT_HEIGHT - atlasBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX].values[1]
        kiteActor.worldZ = this.actor.worldZ
        kiteActor.rotation = 0f

        // Rope points hang at 20 spacing starting 50 from the character's y: point 0 at y - 50 and
        // point 14 at y - 330.
        p = Array(KiteCash.ROPE_POINTS, { i ->
            Vec2(this.actor.worldX, this.actor.worldY - KiteCash.ROPE_INITIAL_LENGTH - KiteCash.ROPE_POINT_LENGTH * i) })
        val ropeBatch = PolylineBatch()
        ropeBatch.color = 16777215
        ropeBatch.width = 1f
        ropeBatch.subdivisions = KiteCash.POLYLINE_SUBDIVISIONS
        ropeBatch.points = p
        ropeActor = LandscapeActor(landscape, ropeBatch)
        this.actor.addChild(ropeActor)
        this.actors.add(ropeActor)
        ropeActor.zOrderUpdateEnabled = true
        ropeActor.isVisible = false
        ropeActor.coordinateSpace = 1
        // The actor sits at the origin, while its points already carry positions computed from the
        // character's world coordinates.
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = this.actor.worldZ

        // Tail rope 1 starts at the hole and steps 36 per point, so its 8 points reach 252 beyond
        // it.
        p = Array(KiteCash.FREE_ROPE1_POINTS, { i ->
            Vec2(kiteActor.worldX + atlasBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX].values[0],
                    kiteActor.worldY + atlasBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX].values[1] + KiteCash.FREE_ROPE_POINT_DENSITY * i.toFloat()) })
        val polyBatch1 = PolylineBatch(true)
        polyBatch1.color = 16777215
        polyBatch1.width = KiteCash.FREE_ROPE_WIDTH_FACTOR
        polyBatch1.subdivisions = KiteCash.POLYLINE_SUBDIVISIONS
        polyBatch1.points = p
        freeRopeActor1 = LandscapeActor(landscape, polyBatch1)
        this.actor.addChild(freeRopeActor1)
        this.actors.add(freeRopeActor1)
        freeRopeActor1.zOrderUpdateEnabled = true
        freeRopeActor1.isVisible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = this.actor.worldZ

        // Tail rope 2 uses two-thirds of that spacing, 24 per point, so its 8 points reach 168.
        p = Array(KiteCash.FREE_ROPE2_POINTS, { i ->
            Vec2(kiteActor.worldX + atlasBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX].values[0],
                    kiteActor.worldY + atlasBatch.vertices[KiteCash.KITE_HOLE_VERTEX_INDEX].values[1] + KiteCash.FREE_ROPE_POINT_DENSITY * i.toFloat() * 2f / 3f) })
        val polyBatch2 = PolylineBatch(true)
        polyBatch2.color = 16777215
        polyBatch2.width = KiteCash.FREE_ROPE_WIDTH_FACTOR
        polyBatch2.subdivisions = KiteCash.POLYLINE_SUBDIVISIONS
        polyBatch2.points = p
        freeRopeActor2 = LandscapeActor(landscape, polyBatch2)
        this.actor.addChild(freeRopeActor2)
        this.actors.add(freeRopeActor2)
        freeRopeActor2.zOrderUpdateEnabled = true
        freeRopeActor2.isVisible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = this.actor.worldZ

        val renderer: PixiRenderer = this.landscape.renderer2
        // Textures load asynchronously; the batches render without them until the finish signal
        // fires.
        val spriteTree = SpriteTreeDiskLoadTask(renderer, this.villageLandscape.getDir() + "/kite", 4)
        spriteTree.onFinishSignal.add {
            onSpriteTreeLoadFinish(spriteTree, atlasBatch, polyBatch1, polyBatch2, it as TaskEvent)
        }
        spriteTree.start()
    }

    private fun onSpriteTreeLoadFinish(spriteTreeTask: SpriteTreeDiskLoadTask, textureBatch: RenderBatch, ropeBatch1: PolylineBatch, ropeBatch2: PolylineBatch, e: TaskEvent) {
        // If no sprite tree was produced, no textures are assigned; the main rope batch gets none
        // here in either case.
        val spriteTree: SpriteTree = spriteTreeTask.spriteTree ?: return
        textureBatch.atlas = spriteTree.getTextureByKey("rhomb_classic")
        ropeBatch1.uvMapper = (spriteTree.getTextureByKey("rope1"))
        ropeBatch2.uvMapper = (spriteTree.getTextureByKey("rope2"))
    }

    /**
     * Progress counter shared by UnrollState and RollUpState; each resets it to 0 when it starts.
     */
    private var rollProgress: Float = 0f

    /**
     * Makes the kite visible and finishes in the same start call.
     */
    inner class ShowKiteState : Action() {
        override val taskName = "showKite"

        override fun start() {
            kiteActor.isVisible = true
            finish()
        }
    }

    /**
     * Reverses UnrollState, then brings the kite back to the bone "center_obj" and its resting
     * tilt.
     */
    inner class RollUpState : Action() {
        override val taskName = "rollUp"

        override fun start() {
            rollProgress = 0f
            this@GrandpaKite.playAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollProgress += dt
            val r = rollProgress / 5f
            // Example: rollProgress 1 gives factor 0.8, 2.5 gives 0.5, and 5 or more gives 0.
            applyJointLength(1f - min(max(r, 0f), 1f))
            // Shapes are removed only once, when progress first reaches 5 with ropes still active.
            if (ropesActive && rollProgress >= 5f) hideRopes()
            var correct = false
            if (!ropesActive) {
                val hold = spineActor.getWorldBonePosition("center_obj")

                val targetX = hold.values[0]
                val targetY = hold.values[1]
                var targetRotation = angleLimit * -DirectionUtil.toSign(this@GrandpaKite.actor.direction)
                val tau = 4f
                // Exponential easing: with dt 0.016, t = exp(-0.064) ≈ 0.938, so each step closes
                // about 6.2% of the remaining gap to the target.
                val t = exp(-tau * dt)
                kiteActor.worldX = targetX + (kiteActor.worldX - targetX) * t
                kiteActor.worldY = targetY + (kiteActor.worldY - targetY) * t
                kiteActor.rotation = CurveMath.lerpAngle(targetRotation, kiteActor.rotation, t)
                // Position must be within 1 of the bone on both axes and rotation within 1 of 0;
                // while the ropes are still active, correct stays false.
                correct = abs(kiteActor.worldX - hold.values[0]) < 1f
                        && abs(kiteActor.worldY - hold.values[1]) < 1f
                        && abs(kiteActor.rotation - 0f) < 1f
            }
            // The predicate passed to moveAndCheck stays false until the easing brings the kite
            // within those bounds.
            moveAndCheck(dt) { correct }
        }
    }

    companion object {
        // 40 degrees in radians
        val angleLimit = 0.6981317f
    }

    override fun startType(): Int {
        return 0
    }


}

/**
 * Sizes and counts for the kite and ropes; ROPE_POINTS sets both the main rope's point count and
 * the index of its last point, used in the kite joint.
 */
private object KiteCash {
    val ROPE_POINTS: Int = 15
    val ROPE_POINT_LENGTH: Float = 20f
    val ROPE_INITIAL_LENGTH: Float = 50f
    val POLYLINE_SUBDIVISIONS: Int = 4
    val FREE_ROPE1_POINTS: Int = 8
    val FREE_ROPE2_POINTS: Int = 8
    val FREE_ROPE_WIDTH_FACTOR: Float = 4f
    val FREE_ROPE_POINT_DENSITY: Float = 36f
    val KITE_DEFAULT_HEIGHT = 300f
    val KITE_HOLE_VERTEX_INDEX = 2
}

/**
 * Clears the landscape's physics world, with the rope and kite bodies that the scene's disposed
 * actors leave in it, and lays its ground plane again.
 */
private fun landscape2.Landscape.invalidate() = resetPhysicsWorld()
