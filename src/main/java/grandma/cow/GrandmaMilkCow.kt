/*
 * Drives a grazing and milking cow on top of CowAnimationBase. onStart places the cow by start
 * type and queues its first commands, onInit queues the next batch of grazing or milking
 * behaviour, and the two milk events from the bus switch between those modes. Alongside the base
 * animation on track 0, two timed extra tracks (1 and 2) are armed, fired and stopped by
 * updateSlotState. playTrack, the walk-step actions and doTick all feed that slot logic through
 * the shared timedSlots array.
 */
package grandma.cow

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.EndAction
import app.animal.action.TaskSetFlag
import app.animal.action.MoveAction2
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.WaitAction
import spine.actor.AnimationData
import spine.actor.SpineActor
import app.walk.MapTarget
import app.events.EventBus
import graphics.math.Vec2
import grandma.GrandmaMilkCow as ScriptGrandmaMilkCow
import rs.core.print
import rs.lib.mp.spine.SpineTrackEntry
import app.layers.WeightedPicker
import runtime.Clock
import debug.DebugFlags
import kotlin.math.min
import kotlin.random.Random

class GrandmaMilkCow(actor: SpineActor, private var startType: Int) : CowAnimationBase(actor), EventBus.Listener<Any> {
    companion object {
        /**
         * Range of track-1 slot durations, in seconds.
         */
        private val durationRange = 8f..12f
    }
    // Timer of an extra animation track: when it started and how long it may run.
    class TimedSlot(var duration: Float, var startTime: Long)
    /**
     * True between cow_init_milk and cow_finish_milk; it makes onInit queue moos instead of
     * grazing.
     */
    private var milking = false
    /**
     * Set only by the callback queued in the walk-to-bucket branch of cow_init_milk. onInit moos
     * only once it is true.
     */
    var milkReady = false
        private set
    /**
     * Number of moos since milking began; it raises the chance that a moo is the big one.
     */
    private var mooCount = 0
    /**
     * Index 0 times track 1 and index 1 times track 2. A startTime of 0 marks a slot as unarmed.
     */
    private var timedSlots = arrayOf<TimedSlot>(TimedSlot(0f, 0L), TimedSlot(0f, 0L))

    init {
        // Limits navigation to the grazing nodes plus node 25.
        navGrid = gameContext.backdrop.subgraph(gameContext.nodeIndices + 25)
    }

    /**
     * Takes a track number, so resetSlot(2) touches timedSlots[1]. Dating the start one second
     * back with zero duration makes the slot fire as soon as that second exceeds the length of the
     * track's current animation.
     */
    private fun resetSlot(i: Int) {
        timedSlots[i - 1].startTime = Clock.now() - 1000
        timedSlots[i - 1].duration = 0f
    }

    /**
     * Event handler for the two milking events; onEvent casts every bus event to EventBus.Event
     * and passes it here.
     */
    fun handleMilkEvent(event: EventBus.Event) {
        if (verbose || spineActor.isEnabled) {
            print("===" + actor.getName() + ".onEvent(" + event.type + ")")
        }
        when (event.type) {
            "cow_init_milk" -> {
                // The sender must be the script cow, or the cast throws.
                val senderCow = event.sender as ScriptGrandmaMilkCow
                milking = true
                // The event priority is used as a flag mask.
                val mask = event.priority.toUInt()
                milkReady = false
                mooCount = 0
                // Clears every animation track before the cow is repositioned.
                spineActor.clearTracks2()

                val defaultOffset =  -80f
                // Bit 0 of the mask places the cow directly at the milking spot.
                when (mask and 1u) {
                    0u -> {
                        // For pose 25 the target lies 80 units right of the bucket x, otherwise 80
                        // units left.
                        val xo = if(senderCow.pose  == 25) 80f else defaultOffset
                        val targetPosition = Vec2(senderCow.getBucketOffset().values[0] + xo, 0f)
                        // For pose 25 the cow is first moved to a fixed offset from node 11, then
                        // moved straight to the target. Other poses route there over the grid.
                        if(senderCow.pose == 25) {
                            actor.setWorldPositionXZ(
                                navGrid.getNode(11).position.add(
                                    Vec2(
                                        -190f,
                                        -100f
                                    )
                                )
                            )
                            directionIndex = 2
                            addCommand(MoveAction2(senderCow.pose, targetPosition))
                            addCommand(ResetAction())
                            setState(CompleteTask())
                        } else {
                            addCommand(RouteToNodeCommand(senderCow.pose, targetPosition, true))
                            addCommand(ResetAction())
                        }
                        // Queued behind the commands above, so milkReady flips only when the queue
                        // reaches it.
                        enqueueCallback {
                            milkReady = true
                        }
                    }
                    else -> {
                        // Places the cow at the sender pose node shifted by the bucket offset. No
                        // walking is queued in this branch.
                        actor.setWorldPositionXZ(gameContext.backdrop.getNode(senderCow.pose).position.add(senderCow.getBucketOffset()).subtractScalar(defaultOffset))
                        spineActor.clearTracks2()
                        directionIndex = 2
                        addCommand(TaskSetFlag(true))
                        setState(CompleteTask())
                    }
                }
            }
            "cow_finish_milk" -> {
                // Clearing milking makes the next onInit go back to grazing.
                milking = false
                spineActor.clearTracks2()
                addCommand(MooTrack("idle/moo_2_big"))
                addPlayAnimationBlendless("walk/default_head")
                // Leaves the milking spot toward node 31.
                addCommand(MoveAction2(31, MoveAction2.MoveType.MOVE))
                setState(CompleteTask())
            }
        }
    }

    /**
     * Only "far_graze" is tested. It must be set before onStart to take effect there.
     */
    private var mode: String? = null
    fun setMode(m: String?) {
        mode = m
    }

    override fun onEvent(event: Any) {
        handleMilkEvent(event as EventBus.Event)
    }

    /**
     * State 0 arms unarmed slots, state 1 stops tracks 1 and 2 and disarms both slots, state 2
     * fires any armed slot whose time is up.
     */
    private fun updateSlotState(state: Int) {
        when (state) {
            0 -> {
                // Only unarmed slots are armed, so repeated base-animation changes do not restart
                // running timers.
                if (timedSlots[0].startTime == 0L) {
                    timedSlots[0].startTime = Clock.now()
                    // A random fraction times the 4-second span, truncated. For example, a draw of
                    // 0.6 gives 2.4, which truncates to 2, for a 10-second duration.
                    timedSlots[0].duration = durationRange.start + ((durationRange.endInclusive - durationRange.start) * lazyKey.nextFloat()).toInt()
                }
                if (timedSlots[1].startTime == 0L) {
                    timedSlots[1].startTime = Clock.now()
                    // Between 1 and 3 seconds.
                    timedSlots[1].duration = Random.nextFloat() * 2 + 1.0f
                }
            }
            1 -> {
                for (i in timedSlots.indices) {
                    stopTrack(i + 1, 0.2f)
                    // Zero disarms the slot until state 0 arms it again.
                    timedSlots[i].startTime = 0L
                }
            }
            2 -> {
                val tm = Clock.now()
                for (i in timedSlots.indices) {
                    val slot = timedSlots[i]
                    if (slot.startTime != 0L) {
                        val ls = spineActor.trackEntries.get(i + 1)
                        val ll = if (ls == null) {
                            0f
                        } else
                            ls.animationEnd - ls.animationStart
                        // The length of the animation currently on the track is subtracted. A slot
                        // started 12 s ago whose track holds a 2 s animation counts as 10 s
                        // elapsed, so with a 10 s duration it keeps waiting.
                        val elapsed = (tm - slot.startTime) * 0.001f - ll
                        if (elapsed <= slot.duration) {
                            continue
                        }
                        when (i + 1) {
                            1 -> {
                                val tn = AnimalActor.animationNames
                                // Picks one of animation names 5 to 8 or "walk/stay".
                                val options = listOf(tn[5], tn[6], tn[7], tn[8], "walk/stay")
                                val a = options.random(Random)
                                playTrack(i + 1, AnimationData(a, false, false))
                                slot.duration = durationRange.start + ((durationRange.endInclusive - durationRange.start) * lazyKey.nextFloat()).toInt()
                            }
                            2 -> {
                                // Track 2 plays only while the base track shows one of the two
                                // walk steps or "walk/stay". The timer is renewed either way.
                                val default = spineActor.trackNames[0]
                                if (default == AnimalActor.animationNames[0]
                                    || default == AnimalActor.animationNames[1]
                                    || default == "walk/stay"
                                ) {
                                    playTrack(i + 1, AnimationData(AnimalActor.animationNames[2], true, false))
                                }
                                // Between 2 and 4 seconds.
                                slot.duration = Random.nextFloat() * 2 + 2.0f
                            }
                        }
                        // Restarts the timer from the moment the slot fired.
                        slot.startTime = Clock.now()
                    }
                }
            }
        }
    }

    /**
     * Compares the track-0 entry before and after the call, so only a real base-animation change
     * re-evaluates the slots. Walk and stay animations arm them; any other animation stops tracks
     * 1 and 2.
     */
    override fun playTrack(index: Int, data: AnimationData): SpineTrackEntry? {
        val currentEntry = spineActor.trackEntries.get(0)
        val te = super.playTrack(index, data)
        if (index == 0 && currentEntry != spineActor.trackEntries.get(0)) {
            val names = setOf("walk/default", "walk/stay", AnimalActor.animationNames[0], AnimalActor.animationNames[1])
            if (names.contains(spineActor.trackNames[0])) {
                updateSlotState(0)
            } else {
                updateSlotState(1)
            }
        }
        return te
    }

    /**
     * Unsubscribing first keeps a restart from holding duplicate subscriptions, because onStart
     * subscribes again. The slots are then cleared.
     */
    override fun start() {
        eventBus.unsubscribeFromAll(this)
        super.start()
        updateSlotState(1)
    }

    override val speedScale: Float
        get() = DebugFlags.speedScale
    /**
     * The cow starts hidden, and only far_graze shows it here.
     */
    override fun onStart() {
        actor.setVisible(false)
        maxSpeed = spineActor.walkSpeed
        prepareSpine()
        when (startType) {
            0 -> {
                when(mode) {
                    "far_graze" -> {
                        // Starts at x 700 and queues five cycles of both walk steps, each followed
                        // by a 5 s wait, for 50 s of waiting plus animation time.
                        actor.setWorldZ(navGrid.getNode(gameContext.nodeIndices.first()).position.values[1])
                        actor.setWorldX(700f)
                        directionIndex = 1
                        addCommand(SlowWalkAction())
                        for (i in 0..4) {
                            addCommand(WalkStep1Action())
                            addCommand(WaitAction(5000))
                            addCommand(WalkStep2Action())
                            addCommand(WaitAction(5000))
                        }
                    }
                    else -> {
                        directionIndex = 1
                        actor.setWorldZ(navGrid.getNode(gameContext.nodeIndices.first()).position.values[1])
                        actor.setWorldX(spineActor.getCenterXOffViewport(2))

                        // Scans the nodes in list order and keeps the last one left of the cow.
                        // With node x values 100, 300, 500 and the cow at 400, the target is the
                        // 300 node. It stays 39 if the first node is already at or right of the
                        // cow.
                        var target = 39
                        for (ni in gameContext.nodeIndices) {
                            val node = navGrid.getNode(ni)
                            if (node.position.values[0] >= actor.getWorldX()) break
                            target = ni
                        }
                        addCommand(MoveAction2(target, MoveAction2.MoveType.MOVE))
                        addCommand(SlowWalkAction())
                    }
                }
            }
            1 -> {
                directionIndex = 2
                actor.setWorldZ(navGrid.getNode(gameContext.nodeIndices.first()).position.values[1])
                actor.setWorldX(spineActor.getCenterXOffViewport(1))

                // The mirror of the scan above: it walks the list backwards and keeps the last
                // node right of the cow, defaulting to 31.
                var target = 31
                for (ni in gameContext.nodeIndices.reversed()) {
                    val node = navGrid.getNode(ni)
                    if (node.position.values[0] <= actor.getWorldX()) break
                    target = ni
                }
                addCommand(MoveAction2(target, MoveAction2.MoveType.MOVE))
                addCommand(SlowWalkAction())
            }
            2 -> {
                val s = 150f
                actor.setWorldPositionXZ(navGrid.getNode(11).position)
                actor.setWorldX(actor.getWorldX() - s)
                directionIndex = 2
                addCommand(RouteToNodeCommand(42))
            }
            else -> throw IllegalArgumentException("Unknown start type: " + startType)
        }
        // Subscribes only after the start commands have been queued.
        super.onStart()
        eventBus.subscribe("cow_init_milk", this)
        eventBus.subscribe("cow_finish_milk", this)

        if(mode == "far_graze") {
            actor.setVisible(true)
        }
    }

    /**
     * In far_graze this queues nothing after the scripted walk.
     */
    override fun onInit() {
        if (mode == "far_graze") {
            return
        }
        if (milking) {
            // Acts only once the cow is in place and no "grandma_milking" event is present on the
            // bus.
            if (milkReady && !eventBus.hasEvent("grandma_milking")) {
                if (Random.nextFloat() < 0.5f) {
                    addPlayAnimationBlendless("walk/default_head")
                } else {
                    mooCount += 1
                    // The big-moo chance grows by 0.2 per moo: 0.2 on the first, 0.4 on the
                    // second, capped at 0.8 from the fourth on.
                    if (Random.nextFloat() < min(0.8f, mooCount * 0.2f)) {
                        addCommand(MooTrack("idle/moo_2_big"))
                    } else {
                        addCommand(MooTrack("idle/moo_1"))
                    }
                }
            }
        } else {
            // After more than 180 time units the cow leaves through node 32 and ends. Facing
            // direction 1 first triggers TargetStep(2).
            if (elapsedTime > 180) {
                if (directionIndex == 1) {
                    addCommand(MapTarget.TargetStep(2))
                }
                addCommand(RouteToNodeCommand(32))
                addCommand(EndAction())
            } else when (WeightedPicker(*arrayOf(Pair(2f, 0), Pair(1f, 1))).pick()) {
                0 -> {
                    val initialNode = navGrid.findNearest(getWorldPosition(), gameContext.nodeIndices.toSet())
                    var nn = initialNode
                    // Redraws until the random node differs from the nearest one, so the route
                    // always goes to another grazing node.
                    while (nn == initialNode) {
                        nn = gameContext.nodeIndices.random(Random)
                    }
                    addCommand(RouteToNodeCommand(nn))
                    addCommand(ResetAction())
                }
                1 -> {
                    val stepCount = 7
                    for (i in 0..stepCount - 1) {
                        addCommand(WalkStep1Action())
                        // Each wait lasts between 2000 and 10000 ms.
                        addCommand(WaitAction(lazyKey.nextInt(2000, 10000)))
                        addCommand(WalkStep2Action())
                        addCommand(WaitAction(lazyKey.nextInt(2000, 10000)))
                    }
                    addCommand(PastureStopAction())
                }
            }
        }
    }

    /**
     * Slot timers advance only during waits, MoveAction2 moves and TaskSetFlag. During waits a
     * zero-vector force with strength 6 is also applied.
     */
    override fun doTick(ms: Long) {
        super.doTick(ms)
        val dt = ms * 0.001f
        if (currentCmd is WaitAction) {
            applyForce(Vec2(0f), 6f, dt)
            updateSlotState(2)
        }
        if (commandType == MoveAction2::class || currentCmd is TaskSetFlag) {
            updateSlotState(2)
        }
    }

    /**
     * Adds both walk-step animations to the parent's turn keys.
     */
    override val turnKeys: Set<String>
        get() = super.turnKeys + setOf(AnimalActor.animationNames[0], AnimalActor.animationNames[1])

    /**
     * Sets the walk speed to 0.6 and finishes in its start, so it takes no time in the queue.
     */
    inner class SlowWalkAction : Action() {
        private val actionName = "setSlowWalk"
        override fun describe(): String {
            return actionName
        }

        override fun start() {
            spineActor.speed = 0.6f
            // Updates the running walk entry's time scale so it matches the new speed at once.
            if (spineActor.trackNames[0] == "walk/default") {
                spineActor.trackEntries[0]?.let {
                    it.timeScale = speedScale * spineActor.speed
                }
            }
            finish()
        }
    }

    /**
     * Plays walk step 0 once on the base track and rearms track 2 through resetSlot(2).
     */
    inner class WalkStep1Action() : Action() {
        private val actionName = "walkStep1"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            playTrack(0, AnimationData(AnimalActor.animationNames.get(0), false))

            resetSlot(2)
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
            updateSlotState(2)
        }
    }

    /**
     * Plays walk step 1 once on the base track; the slot timers keep advancing while it plays.
     */
    inner class WalkStep2Action() : Action() {
        private val actionName = "walkStep2"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            playTrack(0, AnimationData(AnimalActor.animationNames.get(1), false))
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
            updateSlotState(2)
        }
    }

    /**
     * Plays animation name 4 once on track 2 and waits on that track.
     */
    inner class PastureStopAction() : Action() {
        private val actionName = "walkPastureStop"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            playTrack(2, AnimationData(AnimalActor.animationNames.get(4), false))
        }

        override fun update(dt: Float) {
            waitTrack(2, dt)
        }
    }
}

/**
 * The nodes the cow grazes between: the village's second slot list, which holds the cow's default
 * targets (31, 39), the milking target 42 and the exit node 32.
 */
private val village.GameScene.nodeIndices: List<Int>
    get() = slotIndexesB

/** The node of [indices] nearest to [pos]. */
private fun navigation.Grid.findNearest(pos: Vec2, indices: Set<Int>): Int = nearestNode(pos, indices.toList())
