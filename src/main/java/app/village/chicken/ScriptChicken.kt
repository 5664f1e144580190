/*
 * Scripts a chicken that grazes around the grid node held in pose by queueing move, route, wait
 * and peck commands, and that flees along fixed node routes. It flees on a tap ending within 40 on
 * stage, a book_fall event within 100, an approaching cat or dog, or its flee countdown reaching
 * zero. graze2, runTo2 and runAway2 each clear the command queue before adding new commands.
 * onStart subscribes to stage motion and the event bus, and onAttach removes those subscriptions.
 * setState triples the walk speed on plain MoveAction2 steps farther than 200 from node 25.
 */
package app.village.chicken

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.animal.action.TaskSetFlag
import app.animal.action.WaitAction
import spine.actor.AnimationData
import spine.actor.SpineActor
import app.events.EventBus
import graphics.math.Vec2
import graphics.math.Vec3
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.lib.mp.pixi.InputEvent
import debug.DebugFlags
import util.Interpolation
import app.village.ScriptBase2
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

class ScriptChicken(actor: SpineActor) : ScriptBase2("chicken", actor, 0u), EventBus.Listener<EventBus.Event> {
    /**
     * Grid node the chicken grazes around; runAway2 picks its escape route from it.
     */
    var pose = 25
    /**
     * Time left before runAway2 fires, in frameTicks units; 0 or less means no countdown.
     */
    private var fleeCountdown: Int = 0
    
    /**
     * Escape targets from node 25; onTrackStarted resets pose to 25 when it sees one of these
     * indices.
     */
    private val calmPoses = listOf(27, 28)

    init {
        // Radius passed to applyForce while pecking.
        runRadius = 4f
    }

    /**
     * Gives a fixed transition time of 1 between pecking and idling, in both directions.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "peck/default" && next == "idle/default") return 1f
        if (cur == "idle/default" && next == "peck/default") return 1f
        return super.getTransitionTime(cur, next)
    }

    private fun computeOffset(index:Int): Vec2 {
        // Gives a point on an ellipse 100 across and 20 deep around the node, at a random angle;
        // e.g. 90 degrees gives (0, 20).
        val offset = Vec2(100f, 0f).rotateDegrees(Random.nextFloat() * 360f).multiplyComponents(Vec2(1f, 0.2f))
        // Node 23 keeps the point on the positive side, 20 to 40 out; node 34 keeps it on the
        // negative side.
        if (index == 23) {
            offset.values[1] = abs(offset.values[1])
            offset.values[1] += 20f
        } else if (index == 34) {
            offset.values[1] = -abs(offset.values[1])
        }
        return offset
    }
    
    private fun runAwayIfNear(point:Vec2, radius:Float, force:Boolean) {
        // Unless forced, a chicken that is already running keeps its current flight.
        if (!force && isRunning()) return
        val parent = actor.parent
        // Converts point in place into the parent's coordinates to match actor.x and actor.y; with
        // no parent it is used as given.
        parent?.globalToLocal(point, point)
        if (Interpolation.distance(point.values[0], point.values[1], actor.x, actor.y) < radius) {
            runAway2()
        }
    }
    
    private fun scheduleAction(index:Int) {
        val offset = computeOffset(index)
        // At its current node the chicken moves straight to the new offset; elsewhere it routes
        // over the grid and takes index as its new pose.
        if (index == pose) {
            addCommand(MoveAction2(index, offset))
        } else {
            pose = index
            addCommand(RouteToNodeCommand(index, offset, true))
        }
        
        // Sometimes starts with a short peck of 1000 to 2999.
        if (lazyKey.nextBoolean()) {
            val duration = Random.nextInt(1000, 3000)
            addCommand(PeckState(duration))
        }

        // normal loop of peck with delays
        val n = lazyKey.nextInt(1, 3)
        repeat(n) {
            val r = Random
            // Each round waits 3000 to 5999, then pecks for 5000 to 8999.
            addCommand(WaitAction(r.nextInt(3000, 6000)))
            addCommand(PeckState(r.nextInt(5000, 9000)))
        }
    }
    
    /**
     * Kept in a field so the same instance added in onStart can be removed in onAttach.
     */
    private val stageMotionListener = ObjectEventListener<InputEvent> { onStageMotion(it) }

    private fun onStageMotion(e:InputEvent) {
        e.cancelable = true
        // Only a finished gesture with no flags counts, and force makes even a running chicken
        // react.
        if (e.isEnd() && !e.hasAnyFlag()) {
            if (actor.parent != null) {
                runAwayIfNear(Vec2(e.localX, e.localY), 40f, true)
            }
        }
    }
    
    fun getPoseOrNull(): Int = pose

    fun graze2(index: Int) {
        if (verbose && DebugFlags.enabled) print("===${actor.name}.graze()")
        // Cancels any pending flee so a regrazed chicken does not bolt later.
        fleeCountdown = 0
        startWalking()
        removeCmd()
        scheduleAction(index)        
        setState(CompleteTask())
    }

    fun isGrazing(): Boolean {
        // Grazing means the grid node nearest the chicken is its pose node and it is not running.
        val index = navGrid.nearestNode(getWorldPosition())
        return pose == index && !isRunning()
    }

    override fun onEvent(e: EventBus.Event) {
        if (e.type == "book_fall") {
            // Ignored while running; otherwise a book falling within 100 of the chicken makes it
            // flee.
            if (isRunning()) return
            val bookObject = checkNotNull(e.sender)
            val offset = getWorldPosition().subtract(bookObject.getWorldPosition())
            val distance = sqrt(offset.values[0] * offset.values[0] + offset.values[1] * offset.values[1])
            if (distance < 100f) {
                runAway2()
            }
        }
    }
    
    fun runTo2(index:Int) {
        if (verbose && DebugFlags.enabled) print("===${actor.name}.runTo()")
        val offset = computeOffset(index)
        // Drops queued commands, then sets the flag, moves to a random offset around index and
        // switches to walk mode; callers append a PeckState afterwards.
        removeCmd()
        addCommand(TaskSetFlag(true))

        val showcase = MoveAction2(index, MoveAction2.MoveType.MOVE_OFFSET)
        showcase.offset = offset
        addCommand(showcase)
        
        addCommand(SetModeCommand("walk"))       

        setState(CompleteTask())
    }

    fun scatter2(index: Int) {
        if (verbose && DebugFlags.enabled) print("===${actor.name}.scatter($index)")
        // Teleports the actor to the node plus a random offset, shifted by worldOffset, and takes
        // index as pose without queueing commands.
        val scatterPosition = navGrid.getNode(index).pos
        val offset = scatterPosition.add(computeOffset(index))
        actor.worldX = offset.values[0] + worldOffset.values[0]
        actor.worldZ = offset.values[1] + worldOffset.values[1]
        pose = index
    }

    fun setFleeTimer(time: Int) {
        // An armed countdown is never shortened or extended; e.g. with 3000 left,
        // setFleeTimer(400) leaves 3000.
        if (fleeCountdown <= 0) fleeCountdown = time
    }

    override fun onAttach() {
        super.onAttach()
        // Runs at finish (ScriptBase2.doFinish; dispose cancels a running script): removes the stage
        // and event-bus subscriptions made in onStart.
        landscape.landscape.requireStage().onMotion.remove(stageMotionListener)
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        spineObject.skeleton.setSkin("")
        actor.isVisible = true
        maxSpeed = spineActor.walkSpeed
        directionIndex = if (!lazyKey.nextBoolean()) 2 else 1
        super.onStart()
        prepareSpine()

        landscape.landscape.requireStage().onMotion.add(stageMotionListener)

        eventBus.subscribe("book_fall", this)
        // Approach distances checked before onApproach is called: 70 for a cat, 110 for a dog.
        addApproaches(ApproachData("cat", dist = 70f))
        addApproaches(ApproachData("dog", dist = 110f))
    }

    override fun onUpdate(frameTicks: Long) {
        if (fleeCountdown > 0) {
            // Counts down by frame ticks and flees once on reaching zero; the count then stays at
            // or below 0 until it is re-armed.
            fleeCountdown -= frameTicks.toInt()
            if (fleeCountdown <= 0) {
                runAway2()
            }
        }
        super.onUpdate(frameTicks)
    }

    override fun onInit() {
        // Nothing is queued until the Spine animation state exists.
        if (spineObject.state.isNull) return

        // By day the chicken only waits 3000 to 5999; at night it resumes grazing around pose.
        if (!landscape.landscape.context.light.isDark()) {
            addCommand(WaitAction(Random.nextInt(3000, 6000)))
        } else {
            scheduleAction(pose)
        }
    }

    override fun setState(v: Action) {
        super.setState(v)
        
        // An exact class match, so subclasses of MoveAction2 leave maxSpeed unchanged; e.g. 300
        // from node 25 gives three times walkSpeed, while 150 gives walkSpeed.
        if (v::class == MoveAction2::class && spineActor.moveAnimation == "walk") {
            // move three times faster when farther than 200 from node 25
            val barnPosition: Vec2 = navGrid.getNode(25).pos
            val offset: Vec2 = getWorldPosition().subtract(barnPosition)
            val distance: Float = sqrt(offset.values[0] * offset.values[0] + offset.values[1] * offset.values[1])
            maxSpeed = if (distance > 200f) spineActor.walkSpeed * 3 else spineActor.walkSpeed
        }
    }
    
    override fun onApproach(data: ApproachData) {
        val a = checkNotNull(data.cachedActor)
        // Only cats and dogs cause flight; other approaching actors are ignored.
        when (a.name) {
            "cat", "dog" -> runAway2()
        }
    }

    override fun onTrackStarted(i:Int) {
        if (calmPoses.contains(i)) {
            startWalking()
            pose = 25
        } else if (i == 25 || i == 34) {
            startWalking()
        }
    }
    
    private fun runAway2() {
        if (verbose && DebugFlags.enabled) print("===${actor.name}.runAway()")
        removeCmd()
        
        // Each pose has a fixed escape route: 23 goes by 18 to 28, 25 goes to 27 or 28 at random,
        // and 34 goes by 3 and 26 to 28. Any other pose queues no move, and pose itself is left
        // unchanged.
        when (pose) {
            23 -> {
                addCommand(MoveAction2(18, MoveAction2.MoveType.MOVE))
                addCommand(MoveAction2(28, MoveAction2.MoveType.MOVE))
            }
            25 -> {
                val callback = calmPoses.random(Random)
                addCommand(MoveAction2(callback, MoveAction2.MoveType.MOVE))
            }
            34 -> {
                addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
                addCommand(MoveAction2(26, MoveAction2.MoveType.MOVE))
                addCommand(MoveAction2(28, MoveAction2.MoveType.MOVE))
            }
        }

        setState(CompleteTask())
    }

    /**
     * Loops the peck animation on track 0 for a duration counted in milliseconds, then completes.
     */
    inner class PeckState(duration:Int) : Action() {        
        private var remainingMs = duration
        
        private val stateName = "peck"

        override fun describe(): String = stateName

        override fun start() {
            actor.isVisible = true
            playTrack(0, AnimationData(name = "peck/default", isLoop = true))
        }

        override fun update(dt: Float) {
            applyForce(Vec3(0f), runRadius, dt)
            // At most 50 is subtracted per update, so a long frame cannot cut the peck short; e.g.
            // dt 0.2 subtracts 50, not 200.
            remainingMs -= minOf(50, (dt * 1000).toInt())
            if (remainingMs <= 0) {
                setState(CompleteTask())
            }
        }
    }

    companion object {
    }
}
