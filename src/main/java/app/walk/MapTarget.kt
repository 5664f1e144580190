/*
 * Drives a walker through the map's zones as a ScriptBase2 script by queuing commands: moves, run
 * and walk mode switches, turns and depth transitions. zoneInfo looks up the current zone on every
 * read, so a zone change takes effect at the next read. chooseNextAction takes one of two paths.
 * Either it sends the walker through a ChillWalk subscript to a walk point that offers a vertical
 * turn, then changes zone, or it walks to the zone's end and idles or turns back. The transition
 * hooks choose turn and walk-run blend clips, and onEnter and onExit call onActivate and
 * onDeactivate.
 */
package app.walk

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.EndAction
import app.animal.action.MoveAction
import app.animal.action.SetModeCommand
import app.animal.action.ZTransitionAction
import app.village.ItemSlotLayout
import app.village.ScriptBase
import app.village.ScriptBase2
import cat.CatBehavior
import cat.CatPose
import util.DirectionUtil
import graphics.math.Vec2
import graphics.math.Vec3
import kotlin.math.abs
import kotlin.random.Random
import navigation.GeomUtils
import spine.actor.AnimationData
import spine.actor.SpineActor
import utils.randomElement
import village.BenchLevel
import village.MapLevel

/**
 * Walks along the current zone, possibly stopping at an item slot
 * or turning into a neighbouring zone.
 */
abstract class MapTarget protected constructor(id: String, actor: SpineActor, i: Int = 0) :
    ScriptBase2(id, actor, i.toUInt()) {
    // Current zone, UNDEF until one is entered
    var zone: MapLevel.LevelId = MapLevel.LevelId.UNDEF
    /**
     * Built anew on each read; ChillWalk reads it on its host to continue after a step.
     */
    val nextBehavior: MapTarget?
        get() = createNextBehavior()

    /**
     * Null by default, so ChillWalk stops after its step unless a subclass supplies a behavior.
     */
    protected open fun createNextBehavior(): MapTarget? {
        return null
    }

    protected open fun createNextPath(): ScriptBase? {
        return null
    }

    val pathIfDefined: ScriptBase?
        get() = if (zone == MapLevel.LevelId.UNDEF) {
            null
        } else createNextPath()

    override fun getTransitionTime(cur: String, next: String): Float {
        // Blends at once when a path segment is exactly turn, so walk/turn matches but
        // walk/turnaround does not.
        if ("turn" in cur.split("/")) {
            return 0f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    protected fun runAndWalkAhead() {
        // Both targets come from the x at queue time, so the walk ends 400 past the starting x,
        // not 400 past where the run ended; both moves use a depth 25 deeper.
        val l = actor.worldZ + 25
        addCommand(SetModeCommand("run"))
        addCommand(MoveAction(Vec2(actor.worldX + DirectionUtil.sign(actor.direction) * 100f, l)).also {
            it.setWaitCycle(true)
        })
        addCommand(SetModeCommand("walk"))
        addCommand(MoveAction(Vec2(actor.worldX + DirectionUtil.sign(actor.direction) * 400f, l)).also {
            it.setWaitCycle(true)
            it.setStop(true)
        })
    }

    protected fun chooseNextAction() {
        // Half the time it tries a turn into another zone; if no slot qualifies, it falls back to
        // walking to the zone's end.
        if (Random.nextFloat() < 0.5f) {
            val slot = findTurnTarget()
            if (slot != null) {
                walkTo(slot.getTargetPoint(this))
                // turnTowards accepts only 3 or 4 and throws on anything else, so the slot is one
                // that this layout was found for.
                turnTowards(findTurnOptions().filterValues { it === slot }.keys.random())
                return
            }
        }
        val l = zoneInfo.getWalkEnd(directionIndex)
        walkTo(Vec2(l, actor.worldZ))
        // After reaching the zone's end, 70% of the time it idles and ends, and otherwise it turns
        // around.
        if (Random.nextFloat() < .7f) {
            onIdle()
            addCommand(EndAction())
        } else {
            addCommand(TurnAction(DirectionUtil.opposite(directionIndex)))
        }
    }

    open fun onIdle() {
        // Facing direction 2 in the bench zone runs to the bench instead of leaving the screen.
        if (directionIndex == 2 && zone === MapLevel.LevelId.BENCH) {
            runToBench()
            return
        }
        // The positions are computed when the callback runs, so they are the ones the walker has
        // reached by then. The moves go to the head of the queue, ahead of anything queued
        // earlier.
        enqueueCallback {
            val backX = if (directionIndex == 1) zoneInfo.walkRange.start else zoneInfo.walkRange.end
            val frontX = spineActor.getCenterXOffViewport(directionIndex)
            val kx = actor.worldX
            val kz = actor.worldZ
            val sign = DirectionUtil.sign(directionIndex)
            commands.addAll(0, ArrayList<Action>().apply {
                // Example with sign +1: backX 800, frontX 1200 and x 500 queue a move to 800, run
                // mode, then the move to 1200; with frontX 700, only the walking move to 700 is
                // queued.
                if (sign * (frontX - backX) > 0) {
                    if (sign * (backX - kx) > 0) {
                        add(MoveAction(Vec2(backX, kz)))
                    }
                    add(SetModeCommand("run"))
                }
                add(MoveAction(Vec2(frontX, kz)))
            })
        }
    }

    private fun runToBench() {
        // zoneInfo.scale serves as the depth here, and the walk end on side 2 is where the run
        // begins.
        val benchZone = zoneInfo.getWalkEnd(2)
        val y = zoneInfo.scale
        addCommand(MoveAction(Vec2(benchZone, y)))
        addCommand(SetModeCommand("run"))
        val frontViewportX = spineActor.getCenterXOffViewport(directionIndex, y)
        val frontBenchX = BenchLevel.frontBenchX
        val backY = zoneInfo.scale + 300f
        val backBenchX = spineActor.getCenterXOffViewport(directionIndex, backY)
        // When the off-viewport x at the back depth is still short of the bench, the walker leaves
        // through the point GeomUtils.intersectLines returns; a null result throws
        // IllegalStateException.
        if (backBenchX < frontBenchX) {
            val intersection = GeomUtils.intersectLines(y, benchZone, frontBenchX, backY, frontViewportX, backBenchX)
                ?: error("these lines must intersect")
            val (intersectX, intersectY) = intersection
            addCommand(MoveAction(Vec2(intersectX, intersectY)))
        } else {
            // Otherwise it passes the bench front at the back depth and leaves at the viewport
            // edge there.
            addCommand(MoveAction(Vec2(frontBenchX, backY)))
            addCommand(MoveAction(Vec2(spineActor.getCenterXOffViewport(directionIndex, backY), backY)))
        }
    }

    private fun walkWithinBounds() {
        // Fixed depths 1150 and 1400 and an x 450 before the bench frame the entry from the side
        // opposite the facing.
        val benchBackX = BenchLevel.frontBenchX - 450f
        val frontBenchX = BenchLevel.frontBenchX
        val signOfMovement = DirectionUtil.opposite(directionIndex)
        val frontZ = 1150f
        val backZ = 1400f
        val frontViewportX = spineActor.getCenterXOffViewport(signOfMovement, frontZ)
        // Acts only when the off-viewport point lies past benchBackX; otherwise nothing is queued
        // and the actor stays where it is.
        if (frontViewportX > benchBackX) {
            addCommand(SetModeCommand("run"))
            val backViewportX = spineActor.getCenterXOffViewport(signOfMovement, backZ)
            if (backViewportX < frontBenchX) {
                val intersection = GeomUtils.intersectLines(frontZ, benchBackX, frontBenchX, backZ, frontViewportX, backViewportX)
                    ?: error("these lines must intersect")
                val (intersectX, intersectY) = intersection
                // The actor is placed, not moved, at the entry point; the queued moves then carry
                // it to benchBackX at the front depth.
                actor.worldX = intersectX
                actor.worldZ = intersectY
            } else {
                actor.worldX = spineActor.getCenterXOffViewport(signOfMovement, backZ)
                actor.worldZ = backZ
                addCommand(MoveAction(Vec2(frontBenchX, backZ)))
            }
            addCommand(MoveAction(Vec2(benchBackX, frontZ)))
            addCommand(SetModeCommand("walk"))
        }
    }

    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        val curAngle = getAngleForAnimation(cur)
        val angle = getAngleForAnimation(next)
        // Example: angles 45 and 135 differ by 90 and get the move clip's turn; 30 and 60 get
        // none; an angle of 0 on either side always gets the turn.
        return if (curAngle == 0 || angle == 0 || abs(curAngle - angle) >= 90) arrayOf(spineActor.moveAnimation + "/turn") else null
    }

    override fun getTransitionAnims(cur: String, next: String): Array<String>? {
        // Both the default and 0 variants match, so any walk-to-run or run-to-walk switch plays
        // the blend clip, and SpineWalkActor gives that clip a blended speed.
        return when (cur) {
            "walk/default", "walk/0" -> if (next == "run/default" || next == "run/0") {
                arrayOf("run/walk_run")
            } else {
                super.getTransitionAnims(cur, next)
            }
            "run/default", "run/0" -> if (next == "walk/default" || next == "walk/0") {
                arrayOf("run/run_walk")
            } else {
                super.getTransitionAnims(cur, next)
            }
            else -> {
                super.getTransitionAnims(cur, next)
            }
        }
    }

    override val turnKeys: Set<String>
        get() = super.turnKeys + setOf("run/walk_run", "run/run_walk")

    fun enterScene() {
        // Passes walkToward an x 200 short of the centre of the layout at the zone's walk start.
        // The callback then walks the actor 100 on from wherever it is at that moment.
        walkToward(ItemSlotLayout(zoneInfo.getWalkStart(directionIndex), zoneInfo.scale).centerX - DirectionUtil.sign(directionIndex) * 200, zoneInfo.scale)
        enqueueCallback {
            addCommand(SetModeCommand("walk"))
            val k = MoveAction(Vec2(actor.worldX + DirectionUtil.sign(directionIndex) * 100f, actor.worldZ))
            k.setWaitCycle(true)
            addCommand(k)
        }
    }

    protected fun walkTo(v: Vec2) {
        // v holds x then z; the ChillWalk shares this walker's spine actor and uses this walker as
        // its host.
        runSubScript(ChillWalk(this, v))
    }

    fun turnTowards(i: Int) {
        // 3 goes to the next level with the backward clip and 4 to the previous level with the
        // forward clip; checkNotNull throws IllegalStateException if the clip is missing. zone
        // changes only in the callback after the transition, so zoneInfo reads the old level until
        // then.
        when (i) {
            in arrayOf(3) -> {
                val t = zoneInfo.nextLevel
                val motionDef = checkNotNull(zoneInfo.backwardAnim)
                addCommand(ZTransitionAction(motionDef.animName, "motion", t.scale,
                    motionDef.loop))
                enqueueCallback {
                    zone = t.levelId
                }
            }
            in arrayOf(4) -> {
                val t = zoneInfo.previousLevel
                val motionDef = checkNotNull(zoneInfo.forwardAnim)
                addCommand(ZTransitionAction(motionDef.animName, "motion", t.scale,
                    motionDef.loop))
                enqueueCallback {
                    zone = t.levelId
                }
            }
            else -> throw IllegalStateException("Unexpected direction=$i")
        }
    }

    protected open fun walkToward(f: Float, f1: Float) {
        // Entering the bench zone facing 1 takes the fixed bench route instead.
        if (zone === MapLevel.LevelId.BENCH && directionIndex == 1) {
            walkWithinBounds()
            return
        }
        val signOfMovement = DirectionUtil.opposite(directionIndex)
        actor.worldZ = f1
        // Puts the actor at depth f1, half its width outside the screen edge it enters from.
        actor.screenX = gameContext.screenEdgeX(signOfMovement) - (DirectionUtil.sign(directionIndex)) * actor.screenWidth / 2f
        // When the target is already behind the actor, the actor is placed but nothing is queued.
        if (DirectionUtil.sign(directionIndex) * (f - actor.worldX) < 0) {
            return
        }
        // Only an actor outside the walk range is run in; inside it, nothing is queued.
        if (actor.worldX < zoneInfo.walkRange.start || actor.worldX > zoneInfo.walkRange.end) {
            // if too close, start farther away
            if (DirectionUtil.sign(directionIndex) * (f - actor.worldX) < 100) {
                // Example: with sign +1, f 300 and x 250 leave a gap of 50, so x becomes 200.
                actor.worldX = f - DirectionUtil.sign(directionIndex) * 100
            }
            addCommand(SetModeCommand("run"))
            val k = MoveAction(Vec2(f, f1))
            k.setWaitCycle(true)
            addCommand(k)
        }
    }

    protected fun checkArrived() {
        // Example: a road depth of 1000 counts as arrived for z strictly between 980 and 1020. The
        // walker then drops its queue, stands if it is a cat, runs ahead and completes.
        val l = gameContext.stormController.roadLevel.scale
        if (actor.worldZ > l - 20 && actor.worldZ < l + 20) {
            parent?.cancel()
            removeCmd()
            if (this is CatBehavior) {
                gameContext.catActor.pose = CatPose.STAND
            }
            runAndWalkAhead()
            setState(CompleteTask())
        }
    }

    fun findTurnTarget(): ItemSlotLayout? {
        val options = findTurnOptions()
        if (options.isEmpty()) return null
        // Picks a key uniformly; its value is the last walk point that offered that slot.
        return options.getValue(options.keys.elementAt(Random.nextInt(options.size)))
    }

    val zoneInfo: MapLevel
        get() = gameContext.stormController.getLevel(zone)

    // map slotId to a slot layout that is on that side
    fun findTurnOptions(): Map<Int, ItemSlotLayout> {
        return LinkedHashMap<Int, ItemSlotLayout>().apply {
            for (s in zoneInfo.walkPoints) {
                // Skips walk points behind the actor in the facing direction.
                if ((ItemSlotLayout.computeTargetX(this@MapTarget, s) - actor.worldX) * DirectionUtil.sign(directionIndex) < 0) continue
                for (s2 in s.slots) {
                    val slot = s2.slot
                    if (!DirectionUtil.isVertical(slot)) continue
                    if (!s2.accepts(slot)) continue
                    val from = zone
                    // When several points offer a slot, the later point wins, while LinkedHashMap
                    // keeps the key in its first position.
                    if (!canTransition(from, from.getAdjacent(slot))) continue
                    this[slot] = s
                }
            }
        }
    }

    /**
     * Allows every transition by default; subclasses can forbid some zone changes.
     */
    open fun canTransition(from: MapLevel.LevelId, to: MapLevel.LevelId): Boolean = true

    protected fun calcAnimDistance(animName: String, f: Float, scale: Float): Float {
        val halfF = f * 0.5f
        // Example: f 100 and duration 2 at speed 1 give 2.5, so distance is 50 * 2.5 * scale; with
        // scale 1 that is 125, or 168.75 under INERTIA.
        val trackEndTime = spineObject.state.getAnimationDuration(animName) * getTrackSpeed(0, animName) + 0.5f
        check(trackEndTime > 1e-6f) { "probably animation $animName not found" }
        var distance = halfF * trackEndTime * scale
        when (inertiaMode) {
            ScriptBase2.Inertia.INERTIA -> distance *= 1.35f
            ScriptBase2.Inertia.NO_INERTIA -> {}
        }
        return distance
    }

    /**
     * Plays the move clip's turn, or turn_in_place, on track 0 and flips the facing when the track
     * completes; only 1 and 2 are accepted, and others throw IllegalArgumentException.
     */
    inner class TurnAction(c1: Int) : Action() {
        private val targetDir: Int = c1
        private var inPlace: Boolean = false
        private val turnName = "turn(" + DirectionUtil.nameOf(c1) + ")"

        private val turnAnimName: String
            get() = if (inPlace) "turn_in_place" else "turn"

        init {
            require(c1 in listOf(1, 2))
        }

        override fun update(f: Float) {
            applyForce(Vec3(0f), 4f, f)
            // A missing track 0 throws IllegalStateException.
            val trackEntry = spineActor.trackEntries[0] ?: error("Required value was null.")
            if (trackEntry.isComplete) {
                // Flips the current facing rather than applying targetDir, then restarts velocity
                // along the new facing, scaled by the actor's speed while walking.
                directionIndex = DirectionUtil.opposite(directionIndex)
                velocity.values[0] = 0f
                velocity.values[1] = 0f
                velocity.values[2] = 0f
                velocity.values[0] = maxSpeed * DirectionUtil.sign(directionIndex) / runRadius
                if (spineActor.moveAnimation == "walk") {
                    velocity.values[0] *= spineActor.speed
                }
                queueThinking()
            }
        }

        override fun start() {
            actor.setVisible(true)
            // When already facing the target, no clip plays and the script thinks again at once.
            if (targetDir == directionIndex) {
                queueThinking()
                return
            }
            var animName = spineActor.moveAnimation + "/" + turnAnimName
            // If the current move animation has no turn clip, walking starts first and the name is
            // rebuilt from the new move animation.
            if (!spineObject.state.hasAnimation(animName)) {
                startWalking()
                animName = spineActor.moveAnimation + "/" + turnAnimName
            }
            playTrack(0, AnimationData(animName, false))
        }

        override fun describe(): String = turnName

        fun setInPlace(e: Boolean) {
            inPlace = e
        }
    }

    /**
     * Faces the walker that runs it to [direction] before what is queued next; nothing is turned
     * when it already faces that way.
     */
    class TargetStep(private val direction: Int) : Action() {
        override fun start() {
            // Works only on a MapTarget; any other character throws ClassCastException.
            val walker = character as MapTarget
            if (walker.directionIndex != direction) {
                walker.commands.add(0, walker.TurnAction(direction))
            }
            finish()
        }

        override fun describe(): String = "targetStep($direction)"
    }

    /** Told as the walk starts, before its first command. */
    protected open fun onActivate() {
    }

    /** Told as the walk stops, finished or cancelled. */
    protected open fun onDeactivate() {
    }

    override fun onEnter() {
        super.onEnter()
        // onActivate runs after the base entry; ChillWalk uses it to record its start point.
        onActivate()
    }

    override fun onExit() {
        // onDeactivate runs before the base exit.
        onDeactivate()
        super.onExit()
    }

    /** Faces the walker to a valid direction [index] at once, without a turn animation. */
    fun setForcedIndex(index: Int) {
        actor.direction = index
        directionIndex = index
    }

    /**
     * The x of the bench in front of the house: its grid cell, 34 (the bench level lies at that
     * cell's depth).
     */
    private val BenchLevel.Companion.frontBenchX: Float
        get() = gameContext.backdrop.getNode(34).pos.values[0]

    /** The x of the viewport's [side] (1 left, 2 right) in the walker's parent coordinates. */
    private fun village.GameScene.screenEdgeX(side: Int): Float = spineActor.getViewportSideX(side)

    /**
     * Walks the walker that runs it to the end of its zone in [direction], at its present depth;
     * with [setStopAtEnd] the walk ends with the stop clip.
     */
    class Arrival(private val direction: Int) : Action() {
        private var stopAtEnd = false

        fun setStopAtEnd(value: Boolean) {
            stopAtEnd = value
        }

        override fun start() {
            val walker = character as MapTarget
            val endX = walker.zoneInfo.getWalkEnd(direction)
            // The end x is read at start, not at construction, and the move goes to the head of
            // the queue so it runs next.
            walker.commands.add(0, MoveAction(Vec2(endX, walker.actor.worldZ)).also { it.setStop(stopAtEnd) })
            finish()
        }

        override fun describe(): String = "arrival($direction, stop=$stopAtEnd)"
    }

    companion object
}
