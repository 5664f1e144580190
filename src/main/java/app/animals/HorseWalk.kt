/*
 * Moves a horse figure across the landscape and keeps its idle tail and head animations and any
 * cart or sleigh in step with it. doStart places the hidden actor by start type, queues commands
 * (runs, routes to grid nodes, offset moves, random step sequences) and calls the base start last;
 * onInit queues follow-up behaviour, and the nested actions play step, kick and head clips on the
 * horse's tracks. Two shared Cooldown timers drive tracks 1 and 2: playTrack starts or stops them
 * when track 0 changes, and doTick and the step actions fire the ones that are due. For start
 * types 2–5, onPrepare loads a vehicle skeleton carrying grandpa, doTick makes it follow the
 * horse, and dispose releases and disposes it.
 */
package app.animals

import app.animal.action.Action
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.animal.action.TaskSetFlag
import app.animal.action.WaitAction
import spine.actor.AnimationData
import spine.actor.SpineActor
import app.layers.RandomUtils
import app.layers.WeightedPicker
import graphics.math.Vec2
import landscape2.LandscapeView
import navigation.Grid
import app.grandpa.GrandpaActor
import rs.core.print
import rs.lib.mp.spine.SpineTrackEntry
import app.walk.MapTarget
import debug.DebugFlags
import util.DirectionUtil
import app.time.TimeUtils.getCurrentTime
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt


/**
 * startType is read once at construction to fix isFarWalk and trackIndexes, and again in doStart,
 * onInit and onPrepare.
 */
class HorseWalk(private val horse: HorseFigure, startType: Int) : HorseAnimationBase(horse) {


    /**
     * The cart or sleigh skeleton loaded in onPrepare for start types 2–5; it stays null
     * otherwise, so doTick and dispose skip it.
     */
    private var vehicle: SpineActor? = null

    /**
     * Only start type 6 reads this, and only "far_walk" changes its placement, so setWalkVariant
     * must run before doStart.
     */
    private var walkVariant: String? = null

    /**
     * start type index
     * 0 - start from the left
     * 1 - start from the right
     * 2 - start from the left with cart
     * 3 - start from the right with cart
     * 4 - start from the left with sleigh
     * 5 - start from the right with sleigh
     * 6, 7 - walks on the exit route
     */
    private var startType: Int = startType

    /**
     * True for start types 6 and 7; it selects the longer node list and sends the exit route in
     * onInit to node 32 instead of 22.
     */
    private val isFarWalk = listOf(6, 7).contains(startType)

    /**
     * Vehicle walks queue nothing in onInit and never play head animations, though their head
     * timer keeps cycling.
     */
    private val isCartOrSleigh: Boolean get() = startType in 2..5

    /**
     * threshold is a delay in seconds; lastTime is a getCurrentTime stamp in milliseconds, and 0
     * marks the timer as stopped.
     */
    class Cooldown(var threshold: Float, var lastTime: Long)

    /**
     * Slot 0 times the tail on track 1; slot 1 times the head on track 2.
     */
    private var stepTimers: Array<Cooldown> = arrayOf(
        Cooldown(0f, 0),
        Cooldown(0f, 0),
    )

    /**
     * Grid node indexes used as route targets and turn points; the far list belongs to the
     * slotIndexesB subgraph used by start types 6 and 7.
     */
    private val trackIndexes: Array<Int> =
        if (isFarWalk) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)

    companion object {
        /**
         * Thresholds built from this range are 8 plus a whole number; for example, a draw of 0.6
         * gives 8 + (4 * 0.6).toInt() = 10 seconds.
         */
        private val walkDelayRange = 8f..12f
    }

    /** The rider has let go of the cart or sleigh once grandpa holds nothing. */
    private val released: Boolean
        get() = !grandpaActor.isHoldingItem

    /** The nearest to [pos] of the track nodes up to [lastIndex]. */
    private fun Grid.nearestNodeIndex(pos: Vec2, lastIndex: Int): Int =
        nearestNode(pos, trackIndexes.slice(0..lastIndex))

    /**
     * Maps a track index to its timer. Backdating by one second with threshold 0 also restarts a
     * stopped timer, so the next mode-2 pass plays the track once about one second has passed
     * beyond the current clip's length.
     */
    private fun resetStepTimer(index: Int) {
        stepTimers[index - 1].apply { lastTime = getCurrentTime() - 1000 }
        stepTimers[index - 1].apply { threshold = 0f }
    }

    /**
     * Idle tail (track 1) and head (track 2) animations:
     * mode 0 starts the timers, 1 stops them, 2 plays the ones that are due.
     */
    private fun handleStepTimers(mode: Int) {
        when (mode) {
            0 -> {
                // Only stopped timers are seeded, so repeated mode-0 calls from playTrack leave
                // running timers alone.
                if (stepTimers[0].lastTime == 0L) {
                    stepTimers[0].lastTime = getCurrentTime()
                    // whole-second delay picked within walkDelayRange
                    stepTimers[0].threshold = walkDelayRange.start +
                        ((walkDelayRange.endInclusive - walkDelayRange.start) * lazyKey.nextFloat()).toInt()
                }

                if (stepTimers[1].lastTime == 0L) {
                    stepTimers[1].lastTime = getCurrentTime()
                    // The first head delay lies between 1 and 3 seconds; later ones use 2 to 4
                    // seconds.
                    stepTimers[1].threshold = Random.nextFloat() * 2f + 1f
                }
            }

            1 -> {
                // Stops both tracks and zeroes lastTime, so mode 2 skips them until mode 0 or
                // resetStepTimer reactivates them.
                stepTimers.forEachIndexed { index, cooldown ->
                    stopTrack(index + 1, 0.2f)
                    cooldown.lastTime = 0
                }
            }

            2 -> {
                val now = getCurrentTime()
                stepTimers.forEachIndexed { index, cooldown ->
                    val trackIndex = index + 1
                    if (cooldown.lastTime == 0L) return@forEachIndexed
                    val entry = horse.trackEntries[trackIndex]
                    // The length of the clip now on the track is subtracted, so the delay counts
                    // from the clip's end. For example, lastTime 10000, now 22500 and a 2-second
                    // clip give 12.5 - 2 = 10.5, which fires against a threshold of 10.
                    val len = (entry?.let { it.animationEnd - it.animationStart }) ?: 0f
                    val passed = (now - cooldown.lastTime) * 0.001f
                    if (passed - len > cooldown.threshold) {
                        when (trackIndex) {
                            1 -> {
                                playAnimation(
                                    trackIndex,
                                    WeightedPicker(
                                        3f to "tracks/tail",
                                        1f to "tracks/tail_1",
                                        1f to "tracks/tail_2",
                                        1f to "tracks/tail_3",
                                        3f to "tracks/tail_4",
                                    ).pick() as String,
                                    false,
                                    false
                                )
                                cooldown.threshold = walkDelayRange.start +
                                    ((walkDelayRange.endInclusive - walkDelayRange.start) * lazyKey.nextFloat()).toInt()
                            }

                            2 -> {
                                if (!isCartOrSleigh) {
                                    val mt = horse.trackNames[0]
                                    // The head clip follows the base track: a run gets
                                    // animationNames[4], the two walk-step clips get
                                    // animationNames[2] (looped through the true flag), and
                                    // anything else gets a random pick of animationNames[4] or the
                                    // neigh clip.
                                    if (mt == "run/default") {
                                        playAnimation(
                                            trackIndex,
                                            listOf(HorseFigure.animationNames[4]).random(),
                                            false,
                                            false
                                        )
                                    } else if (mt == HorseFigure.animationNames[0] || mt == HorseFigure.animationNames[1]) {
                                        playAnimation(trackIndex, HorseFigure.animationNames[2], true, false)
                                    } else {
                                        playAnimation(
                                            trackIndex,
                                            listOf(
                                                HorseFigure.animationNames[4],
                                                "tracks/head_neighs",
                                            ).random(),
                                            false,
                                            false
                                        )
                                    }
                                }
                                cooldown.threshold = Random.nextFloat() * 2f + 2f
                            }
                        }
                        // Restarting from now means the next delay is measured from this play.
                        cooldown.lastTime = getCurrentTime()
                    }
                }
            }
        }
    }

    /**
     * Adds the two walk-step clips, the kick clip and the head clip animationNames[4] to the base
     * class's set.
     */
    override val turnKeys: Set<String>
        get() = super.turnKeys + setOf(
            HorseFigure.animationNames[0],
            HorseFigure.animationNames[1],
            HorseFigure.animationNames[3],
            HorseFigure.animationNames[4]
        )

    private val grandpaActor: GrandpaActor get() = gameContext.grandpaActor

    fun setWalkVariant(walkVariant: String?) {
        this.walkVariant = walkVariant
    }

    override fun playTrack(index: Int, data: AnimationData): SpineTrackEntry? {
        // The track-0 entry before playing; the identity comparison below detects that a new entry
        // replaced it.
        val oldIndex = horse.trackEntries[0]
        val result = super.playTrack(index, data)
        if (index == 0 && oldIndex != horse.trackEntries[0]) {
            val mt = horse.trackNames[0]
            // Locomotion clips on track 0 switch the idle timers on; anything else, such as the
            // kick clip, stops them and their tracks.
            if (setOf(
                    "walk/default",
                    "run/default",
                    "walk/stay",
                    HorseFigure.animationNames[0],
                    HorseFigure.animationNames[1]
                ).contains(mt)
            ) {
                handleStepTimers(0)
            } else {
                handleStepTimers(1)
            }
        }
        return result
    }

    /**
     * The timers are stopped after the base disposal. With a vehicle, grandpa is released only if
     * he still holds it, then his skeleton is detached from the "Grandpa" slot before the vehicle
     * is disposed.
     */
    override fun dispose() {
        super.dispose()
        handleStepTimers(1)
        vehicle?.let { vehicle ->
            if (!this.released) {
                grandpaActor.releaseItem()
            }
            vehicle.spineObject.removeSkeletonFromSlot("Grandpa")
            vehicle.dispose()
        }
    }

    override val speedScale: Float
        get() = DebugFlags.speedScale

    /**
     * The actor is hidden and placed before super.doStart, so every command queued here already
     * exists when the base start runs.
     */
    override fun doStart() {
        if (DebugFlags.logEnabled && verbose) {
            print("===${actor.name}.doStart($startType)")
        }
        // The walk-step and kick actions make the actor visible again when they start.
        actor.isVisible = false
        maxSpeed = horse.walkSpeed
        prepareSpine()
        when (startType) {
            0, 1 -> {
                navGrid = gameContext.backdrop.subgraph(gameContext.slotIndexesA)
                val direction = if (startType == 0) 1 else -1
                // The entry edge in global coordinates: x 0 for a left start, the stage width for
                // a right one.
                val p2 = Vec2(if (direction > 0) 0f else landscape.metrics.bounds.width, 0f)
                // Each pass snaps depth to the nearest edge point from the position the previous
                // pass left, while x is re-pinned to the edge, so depth and x settle together.
                repeat(5) {
                    val p1 = navGrid.nearestPointOnEdge(actor.worldPositionXZ)
                    actor.worldZ = p1.values[1] + worldOffset.values[1]
                    actor.screenX = container.globalToLocal(p2).values[0]
                }
                // Moves the actor half its width past the entry edge: to the left for direction 1,
                // to the right for direction -1.
                actor.screenX -= direction * actor.screenWidth / 2

                directionIndex = DirectionUtil.fromStep(direction)
                addCommand(SetModeCommand("run"))
                // With the short list [5, 0, 23, 1, 21], a left start turns at trackIndexes[3] = 1
                // and a right start at trackIndexes[1] = 0.
                val turnIndex = if (direction > 0) trackIndexes[trackIndexes.size - 2] else trackIndexes[1]
                addCommand(MoveAction2(turnIndex, MoveAction2.MoveType.MOVE))
                addCommand(ResetAction())
                addCommand(SetModeCommand("walk"))
            }

            // Cart or sleigh from the left: it starts half a width off the left edge, routes to
            // the last slot-A node, then moves toward node 22 shifted 150 along x before ending.
            2, 4 -> {
                navGrid = gameContext.backdrop.subgraph(gameContext.slotIndexesA)
                val p2 = Vec2(0f, 0f)
                repeat(5) {
                    val p1 = navGrid.nearestPointOnEdge(Vec2(actor.worldX, actor.worldZ))
                    actor.worldZ = p1.values[1]
                    actor.screenX = container.globalToLocal(p2).values[0]
                }
                actor.screenX -= actor.screenWidth / 2
                directionIndex = 2

                addCommand(RouteToNodeCommand(gameContext.slotIndexesA.last()))
                val moveType = MoveAction2.MoveType.MOVE_OFFSET
                addCommand(MoveAction2(22, moveType).apply { offset = Vec2(150f, 0f) })
                addCommand(EndAction())
            }

            // The mirror of the left start: it starts off the right edge, routes to the first
            // slot-A node, then goes to node 24 shifted -150 before ending.
            3, 5 -> {
                navGrid = gameContext.backdrop.subgraph(gameContext.slotIndexesA)
                val p2 = Vec2(landscape.metrics.bounds.width, 0f)
                repeat(5) {
                    val p1 = navGrid.nearestPointOnEdge(Vec2(actor.worldX, actor.worldZ))
                    actor.worldZ = p1.values[1]
                    actor.screenX = container.globalToLocal(p2).values[0]
                }
                actor.screenX += actor.screenWidth / 2
                directionIndex = 1

                addCommand(RouteToNodeCommand(gameContext.slotIndexesA.first()))
                val moveType = MoveAction2.MoveType.MOVE_OFFSET
                addCommand(MoveAction2(24, moveType).apply { offset = Vec2(-150f, 0f) })
                addCommand(EndAction())
            }

            6 -> {
                navGrid = gameContext.backdrop.subgraph(gameContext.slotIndexesB)
                // Far walk: depth comes from node 15, and the actor starts half a width beyond the
                // view's right edge before heading for node 43.
                if (walkVariant == "far_walk") {
                    actor.worldZ = navGrid.getNode(trackIndexes.first()).position.values[1]
                    actor.screenX = landscape.viewWidth.toFloat()
                    actor.screenX += actor.screenWidth / 2
                    directionIndex = 1
                    addCommand(MoveAction2(43, MoveAction2.MoveType.MOVE))
                    addCommand(ResetAction())
                    addCommand(SetModeCommand("walk"))
                    addCommand(TaskSetFlag())
                } else {
                    val p2 = Vec2(landscape.metrics.bounds.width, 0f)
                    val waypoint = navGrid.getNode(trackIndexes[1]).position
                    actor.worldZ = navGrid.getNode(trackIndexes.first()).position.values[1]
                    actor.screenX = container.globalToLocal(p2, p2).values[0]
                    // Keeps the start at or right of the waypoint node (29), even when the stage
                    // edge maps further left.
                    actor.worldX = max(actor.worldX, waypoint.values[0])
                    actor.screenX += actor.screenWidth / 2
                    directionIndex = 1
                    // When nextInt(10) returns 0 the walk starts as a run; otherwise the base mode
                    // stays.
                    if (lazyKey.nextInt(10) == 0) {
                        addCommand(SetModeCommand("run"))
                    }
                    addCommand(MoveAction2(43, MoveAction2.MoveType.MOVE))
                    addCommand(ResetAction())
                    addCommand(SetModeCommand("walk"))
                    addCommand(TaskSetFlag())
                }
            }

            // Pasture wandering: node 15's depth, a random x inside the view, a random direction
            // of 1 or 2, then the random step sequence.
            7 -> {
                navGrid = gameContext.backdrop.subgraph(gameContext.slotIndexesB)
                actor.worldZ = navGrid.getNode(trackIndexes.first()).position.values[1]
                actor.screenX = RandomUtils.randomFloat(0f, landscape.viewWidth.toFloat())
                directionIndex = listOf(1, 2).random()
                this.queueRandomSteps()
            }

            else -> {
                throw IllegalArgumentException("Unknown start type: $startType")
            }
        }

        super.doStart()
    }

    /**
     * Queues 7 rounds of step, wait, step, wait (28 commands), then the head-up stop, so track 2
     * ends the sequence.
     */
    private fun queueRandomSteps() {
        repeat(7) {
            addCommand(WalkStep1Action())
            addCommand(WaitAction(lazyKey.nextInt(2000, 10000)))
            addCommand(WalkStep2Action())
            addCommand(WaitAction(lazyKey.nextInt(2000, 10000)))
        }
        addCommand(WalkPastureStopAction())
    }

    override fun doTick(tpf: Long) {
        super.doTick(tpf)
        // During a wait applyForce is called with a zero vector and tpf divided by 1000, and the
        // idle timers are ticked; during a move only the timers are ticked.
        when (currentCmd) {
            is WaitAction -> {
                applyForce(Vec2(0f), 6f, tpf / 1000f)
                this.handleStepTimers(2)
            }

            is MoveAction2 ->
                this.handleStepTimers(2)
        }
        // The vehicle copies the horse's direction and position each tick, with its depth one unit
        // below the horse's.
        vehicle?.direction = actor.direction
        vehicle?.worldX = actor.worldX
        vehicle?.worldY = actor.worldY
        vehicle?.worldZ = actor.worldZ - 1f
        vehicle?.spineObject?.let { slave ->
            val cur = slave.state.getCurrent(0)
            val master = horse.trackEntries[0]
            if (master != null && cur != null) {
                cur.trackTime = master.trackTime
            }
        }
    }

    override fun onInit() {
        // Vehicle walks end with EndAction and get no follow-up here.
        if (isCartOrSleigh) return
        // Once elapsedTime passes 120 the horse runs to the exit node for its list and the walk
        // ends.
        if (elapsedTime > 120f) {
            addCommand(MapTarget.TargetStep(2))
            addCommand(SetModeCommand("run"))
            if (isFarWalk) {
                addCommand(RouteToNodeCommand(32))
            } else {
                addCommand(RouteToNodeCommand(22))
            }
            addCommand(EndAction())
            return
        }

        // Weighted choice with weights 2, 1 and 1: route to another track node, the random steps,
        // or 1 to 3 kick repeats.
        when (WeightedPicker(2f to 0, 1f to 1, 1f to 2).pick()) {
            0 -> {
                val track1 = navGrid.nearestNodeIndex(this.getWorldPosition(), trackIndexes.lastIndex)
                var current: Int = track1
                // Redraws until the target differs from the nearest node, so the horse never
                // routes to where it stands; both lists hold other nodes, so the loop ends.
                while (current == track1) {
                    current = trackIndexes.random()
                }
                addCommand(RouteToNodeCommand(current))
                addCommand(ResetAction())
            }

            1 -> {
                this.queueRandomSteps()
            }

            2 -> {
                addCommand(KicksAction(lazyKey.nextInt(1..3)))
            }
        }
    }

    /**
     * One stride: the clip plays on track 0 and update waits for it while ticking the idle timers.
     * Resetting the head timer makes a head clip follow about a second after the current head clip
     * ends.
     */
    inner class WalkStep1Action : Action() {

        override fun describe(): String {
            return "walk_step1"
        }

        override fun update(tpf: Float) {
            this.waitTrack(0, tpf)
            this@HorseWalk.handleStepTimers(2)
        }

        override fun start() {
            actor.isVisible = true
            playAnimation(0, HorseFigure.animationNames[0], false)
            this@HorseWalk.resetStepTimer(2)
        }
    }

    /**
     * The second stride clip, waited on like the first, without a head-timer reset.
     */
    inner class WalkStep2Action : Action() {

        override fun describe(): String {
            return "walk_step2"
        }

        override fun update(tpf: Float) {
            this.waitTrack(0, tpf)
             this@HorseWalk.handleStepTimers(2)
        }

        override fun start() {
            actor.isVisible = true
            playAnimation(0, HorseFigure.animationNames[1], false)
        }
    }

    /**
     * Plays the kick clip, then makes count more calls with the extra true argument; count 2 makes
     * three calls in all, and describe reports "kicks(2)".
     */
    inner class KicksAction(private val count: Int) : Action() {
        private val label = "kicks($count)"

        override fun describe(): String {
            return label
        }

        override fun update(tpf: Float) {
            this.waitTrack(0, tpf)
        }

        override fun start() {
            actor.isVisible = true
            playAnimation(0, HorseFigure.animationNames[3], false)
            for (item in 1..count) {
                playAnimation(0, HorseFigure.animationNames[3], false, true)
            }
        }
    }

    /**
     * Ends the random-step sequence by playing head_up on track 2 and waiting until it finishes.
     */
    inner class WalkPastureStopAction : Action() {
        private val name = "walk_pasture_stop"

        override fun describe(): String {
            return name
        }

        override fun update(tpf: Float) {
            this.waitTrack(2, tpf)
        }

        override fun start() {
            playAnimation(2, "tracks/head_up", false)
        }
    }

    /**
     * Types 2–3 load a cart and 4–5 a sleigh, each at the horse's scale; the setup function
     * receives the loaded actor.
     */
    override fun onPrepare() {
        super.onPrepare()
        if (startType in 2..3) {
            vehicle = loadSkeleton("cart", "cart", "default", actor.scale) {
                setupCart(it)
            }
        } else if (startType in 4..5) {
            vehicle = loadSkeleton("sleigh", "sleigh", "default", actor.scale) {
                setupSleigh(it)
            }
        }
    }

    private fun setupCart(cart: SpineActor) {
        cart.isVisible = true
        gameContext.layers.addActor(cart)
        // One of three skins is chosen at random for each cart.
        cart.spineObject.skeleton.skin = listOf(
            "harvest",
            "haymaking",
            "pigs"
        ).random()
        cart.spineObject.setAnimation(0, "default", true, false)
        container.addChild(cart)
        grandpaActor.playAnimation("sleigh/idle")
        // Letting go of the vehicle finishes this animation through the release callback.
        grandpaActor.setReleaseCallback { finish() }
        // The scale argument is grandpa's scale over the cart's, negated; grandpa at 0.5 and a
        // cart at 0.25 give -2.
        cart.spineObject.attachSkeletonToSlot(
            "Grandpa", "Grandpa",
            0f,
            -grandpaActor.scale / cart.scale,
            180f,
            0f,
            0f,
            -150f,
            -500f,
            0f,
            true,
            grandpaActor.spineObject
        )
    }

    private fun setupSleigh(sleigh: SpineActor) {
        sleigh.isVisible = true
        gameContext.layers.addActor(sleigh)
        sleigh.spineObject.setAnimation(0, "default", true, false)
        container.addChild(sleigh)
        // The sleigh is stored here during setup as well as from onPrepare's result.
        this.vehicle = sleigh
        grandpaActor.playAnimation("sleigh/idle")
        grandpaActor.setReleaseCallback { finish() }
        // The scale argument here is 0.75 of grandpa's over the sleigh's, negated; 0.5 and 0.25
        // give -1.5.
        sleigh.spineObject.attachSkeletonToSlot(
            "Grandpa", "Grandpa",
            0f,
            grandpaActor.scale * -0.75f / sleigh.scale,
            180f,
            0f,
            0f,
            -200f,
            -500f,
            0f,
            true,
            grandpaActor.spineObject
        )
    }

}

/** The bounds of the screen the horse crosses, in global coordinates. */
private class ScreenBounds(val width: Float)

/**
 * Wraps the bounds so the walk code can read landscape.metrics.bounds.width.
 */
private class ScreenMetrics(val bounds: ScreenBounds)

/** The stage's size (the view's own width while it has no stage). */
private val LandscapeView.metrics: ScreenMetrics
    get() = ScreenMetrics(ScreenBounds((landscape.getStage()?.width ?: viewWidth).toFloat()))

/** The scene's actor layer: the container its actors are drawn in. */
private val village.GameScene.layers: rs.lib.mp.pixi.DisplayObjectContainer
    get() = getContainer()

/** Puts [actor] in the layer, once: an actor already in it stays where it is. */
private fun rs.lib.mp.pixi.DisplayObjectContainer.addActor(actor: SpineActor) {
    // An identity check, so a second call never adds the actor to this container twice.
    if (actor.parent !== this) addChild(actor)
}
