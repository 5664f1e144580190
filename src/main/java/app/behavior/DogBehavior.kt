/*
 * Drives the village dog's fetch game and bench visits as a queue of animation-driven actions.
 * onActivate subscribes the behaviour to eight dog_fetch_* bus events, and onEvent hands each one
 * to handleFetchEvent, which queues a chain of actions with addCommand. Each inner action plays
 * Spine tracks in start and finishes either through waitTrack or by calling
 * setState(CompleteTask()) on the outer behaviour. The catchPending flag is shared state:
 * TakeStickAction and JumpAction arm it, a dog_fetch_catch event consumes it, and every setState
 * clears it. onDeactivate and onPause drop the subscriptions.
 */
package app.behavior

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.ResetAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetFlagAction
import app.animal.action.SetModeCommand
import app.animal.action.TaskSetFlag
import app.animal.action.WaitAction
import app.events.BenchNames
import app.events.EventBus
import app.grandpa.DogPlayScene
import random.RandomSource
import app.layers.RandomUtils
import app.time.TimeUtils
import app.village.Character
import app.village.ScriptBase
import color.ColorTransforms
import color.buildTransform
import app.walk.MapTarget
import app.animal.TargetScriptAnimal
import graphics.math.CurveMath
import graphics.math.Vec2
import graphics.math.Vec3
import rs.core.event.ActionSignal
import spine.actor.AnimationData
import spine.actor.SpineActor
import debug.DebugFlags
import util.DirectionUtil
import village.MapLevel
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

abstract class DogBehavior(actor: SpineActor) : MapTarget("dog", actor), EventBus.Listener<Any> {

    protected var offset: Vec2 = Vec2(0f)

    /**
     * The cast throws ClassCastException when the actor passed in is not a DogActor.
     */
    @get:JvmName("dogActorValue") val dogActor = actor as DogActor

    /**
     * Seconds left in which onTick eases worldZ toward targetZ; it counts down by the clamped
     * frame time.
     */
    private var returnDelay: Float = 0f
    private var targetZ = 0f
    /**
     * Armed by TakeStickAction and JumpAction. A dog_fetch_catch event acts only while it is true
     * and then clears it, so the dispatcher emits at most once per arming. setState also clears
     * it, so a catch that arrives after the action has changed is ignored.
     */
    private var catchPending = false

    /**
     * Emitted once for each successful catch, from handleFetchEvent.
     */
    @get:JvmName("dispatcherValue") val dispatcher = ActionSignal()

    /**
     * Supplies the coin flip in dog_fetch_go_to_initial that picks one of two routes.
     */
    private val sausageChance = RandomSource(1)
    private var sausageVisible = true

    protected fun getDogActor(): DogActor {
        return dogActor
    }

    fun getDispatcher(): ActionSignal {
        return dispatcher
    }

    /**
     * Eases the dog toward a spot 65 units left of the scene's position and 1 unit off on Z. Each
     * frame keeps exp(-2·dt) of the gap, so a 0.1 s frame closes about 18% of it whatever the
     * frame rate. The action ends when track 0 finishes.
     */
    inner class PetAction : Action() {
        override val taskName: String
            get() = "pet"

        override fun update(dt: Float) {
            // requireNotNull throws if the current scene script is not a DogPlayScene.
            val s = requireNotNull(getLocationScript())
            val hp = s.getWorldPosition()
            hp.x += -65f
            hp.y += 1f

            dogActor.worldX = hp.x + (dogActor.worldX - hp.x) * exp(-dt * 2f)
            dogActor.worldZ = hp.y + (dogActor.worldZ - hp.y) * exp(-dt * 2f)
            waitTrack(0, dt)
        }


        override fun start() {
            playTrack(0, AnimationData("walk/end", false))
            // This second clip goes onto track 0 right after walk/end, so update waits for both
            // before finishing.
            playTrack(0, AnimationData(DogActor.ANIMATIONS[7], false, true))
        }

    }

    /**
     * Waits the given number of seconds.
     */
    inner class DelayCommand(seconds: Int) : WaitAction(seconds * 1000)

    /**
     * Completes at once. The fetch chains bracket their moves with false, then true, so that head
     * tracking is off during the scripted part.
     */
    inner class AllowHeadAction(private val allow: Boolean) : Action() {
        override val taskName: String
            get() = "allowHead($allow)"

        override fun start() {
            getDogActor().headAllowed = allow
            this@DogBehavior.setState(CompleteTask())
        }

    }

    /** Shows or hides the sausage in the dog's mouth, then lets the queue move on at once. */
    inner class SausageAction(private val visible: Boolean) : Action() {
        override val taskName: String
            get() = "sausage($visible)"

        override fun start() {
            setSausageVisible(visible)
            this@DogBehavior.setState(CompleteTask())
        }
    }

    inner class EatSausageAction : Action() {

        override val taskName: String
            get() = "eatSausage"

        override fun update(dt: Float) {
            waitTrack(0, dt) { setSausageVisible(false) }
        }

        /**
         * Hides the sausage sprite in the scene and shows the one in the dog's mouth, so the
         * sausage appears to move into the mouth. When track 0 ends, update hides the mouth
         * sausage again.
         */
        override fun start() {
            getLocationScript()?.let {
                it.sausage?.isVisible = false
            }
            setSausageVisible(true)

            velocity.set(0f, 0f, 0f)

            // getTransitionTime returns 0 when the next clip is ANIMATIONS[14], so this clip cuts
            // in with no blend.
            playTrack(0, AnimationData(DogActor.ANIMATIONS[14], false, false))
        }
    }

    inner class TakeStickAction : Action() {
        override val taskName: String
            get() = "takeStick"

        override fun start() {
            catchPending = true
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, DogActor.ANIMATIONS[2], false, false)
        }

        /**
         * While track 2 plays and a catch is armed, the stick eases toward the dog plus petOffset,
         * keeping exp(-dt) of the gap, about 90% on a 0.1 s frame. The stick's Z is pinned to the
         * dog's.
         */
        override fun update(dt: Float) {
            val te = spineActor.trackEntries[2]
            val ts = getScriptActor()
            if (te != null && catchPending && ts != null) {
                val targetX = dogActor.worldX + DogPlayScene.petOffset.x
                ts.worldX = targetX + (ts.worldX - targetX) * exp(-dt * 1f)
                val targetY = dogActor.worldY + DogPlayScene.petOffset.y
                ts.worldY = targetY + (ts.worldY - targetY) * exp(-dt * 1f)
                ts.worldZ = dogActor.worldZ

                // The modulo wraps the normalised track time into 0..1 for repeats. progress rises
                // from 0 at t=0.45 to 1 at t≈0.5167; for example, t=0.48 gives about 0.45.
                val t = te.trackTime / te.trackDuration % 1f
                getDogActor().progress = CurveMath.invLerpClamp(t, 0.45f, 0.51666665f)

                if (getDogActor().progress > 0.9999f) {
                    // Posting the catch clears catchPending, which stops the easing block on the
                    // next frames.
                    handleFetchEvent(EventBus.Event("dog_fetch_catch", this@DogBehavior))
                }
            }
            // This is a fallback if the clip ends before progress reaches 1. If the catch already
            // fired, catchPending is false and this second post does nothing.
            waitTrack(2, dt) { handleFetchEvent(EventBus.Event("dog_fetch_catch", this@DogBehavior)) }
        }
    }

    inner class HowlAction(private val count: Int) : Action() {
        override val taskName: String
            get() = "howl"

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun start() {
            dogActor.isVisible = true
            velocity.set(0f, 0f, 0f)

            // A count of 0 is treated as 1, and a negative count makes repeat run zero times. All
            // repeats run inside this one start call, so their sounds and bark events are issued
            // in the same frame.
            var count = count
            if (count == 0) {
                count = 1
            }
            repeat(count) {
                playSound("village_dog_howl")
                playAnimation(0, DogActor.ANIMATIONS[11], false, true)
                eventBus.post(EventBus.Event("dog_bark", this@DogBehavior))
            }
        }

    }

    inner class WaitHeadAction : Action() {
        override val taskName: String
            get() = "waitHead"

        /**
         * If track 2 is empty or already done, it fades out over 0.3 s and the action completes at
         * once. Otherwise the head clip is sped up threefold, and update stops it with no fade
         * when it ends.
         */
        override fun start() {
            val trackEntry = spineActor.trackEntries[2]
            if (trackEntry == null || trackEntry.isComplete) {
                stopTrack(2, 0.3f)
                this@DogBehavior.setState(CompleteTask())
            } else {
                trackEntry?.timeScale = 3f
            }
        }

        override fun update(dt: Float) {
            waitTrack(2, dt) { stopTrack(2, 0f) }
        }
    }

    inner class PutStickAction : Action() {
        override val taskName: String
            get() = "putStick"

        override fun start() {
            playAnimation(0, "walk/stay", false, false)
            playAnimation(2, "idle/tracks/head_stick_down", false, false)
        }

        /**
         * checkNotNull throws if track 2 is empty, and start has just filled it.
         */
        override fun update(dt: Float) {
            val te = checkNotNull(spineActor.trackEntries[2])
            val t = min(max(te.trackTime / te.trackDuration % 1f, 0f), 1f)
            // The bounds are reversed, so progress falls as the clip plays: t=0.45 gives 1, t=0.5
            // gives 0.5 and t=0.55 gives 0.
            getDogActor().progress = CurveMath.invLerpClamp(t, 0.55f, 0.45f)

            val ts = getScriptActor()
            // Once progress drops below 0.5, the stick is placed at throwArc relative to the dog,
            // one unit in front on Z, flat and visible.
            if (ts != null && getDogActor().progress < 0.5f) {
                ts.worldX = dogActor.worldX + DogPlayScene.throwArc.x
                ts.worldY = DogPlayScene.throwArc.y
                ts.worldZ = dogActor.worldZ + 1f
                ts.rotation = 0f
                ts.isVisible = true
            }

            waitTrack(2, dt) {
                getDogActor().progress = 0f
            }
        }

    }

    inner class JumpAction : Action() {
        override val taskName: String
            get() = "jump"

        /**
         * getTrackSpeed forces speed 1 for this clip. The catch is armed here and posted by update
         * once track 0 ends.
         */
        override fun start() {
            playTrack(0, AnimationData(DogActor.ANIMATIONS[0], false, true))
            getDogActor().progress = 0f
            offset = getWorldPosition()
            catchPending = true
        }

        override fun update(dt: Float) {
            waitTrack(0, dt) { handleFetchEvent(EventBus.Event("dog_fetch_catch", this@DogBehavior)) }
        }
    }

    /**
     * Allows 300 ms for track 1 to fade out before the queue moves on.
     */
    inner class WaitTailAction : Action() {
        private var timeToFinish = 0
        override val taskName: String
            get() = "waitTail"

        override fun start() {
            timeToFinish = 300
            stopTrack(1, 300 * 0.001f)
        }

        override fun update(dt: Float) {
            moveAndCheck(dt) {
                // Each frame takes off at most 50 ms, so the budget lasts at least 6 frames. At 16
                // ms frames it takes 19 frames, because 300/16 is 18.75. The lambda returns true
                // once the budget is spent.
                timeToFinish -= min(50, (dt * 1000f).toInt())
                timeToFinish <= 0
            }
        }
    }

    inner class TurnToRunAction(private val side: Int) : Action() {
        override val taskName: String
            get() = "turn2run"

        override fun start() {
            // For a sideOf value of -1 or 1, (x+1)/2 gives side 0 or 1. If the dog already faces
            // the asked side, the action completes without turning.
            if (side == (DirectionUtil.sideOf(this@DogBehavior.directionIndex) + 1) / 2) this@DogBehavior.setState(CompleteTask())
            else {
                this@DogBehavior.spineActor.clearTracks2()
                playTrack(0, AnimationData("walk/old/turn_walk_run_walk", false))
            }
        }

        override fun update(dt: Float) {
            val te = spineActor.trackEntries[0]
            if (te == null || te.isComplete) {
                directionIndex = DirectionUtil.nextDirection(directionIndex)
                // After the turn clip, the direction advances and the dog starts at a quarter of
                // maxSpeed along the new side's sign.
                velocity = Vec3(maxSpeed * 0.25f * DirectionUtil.sideOf(this@DogBehavior.directionIndex), 0f, 0f)
                this@DogBehavior.setState(CompleteTask())
            }
        }

    }

    inner class AnimationAction(private val index: Int) : Action() {
        override val taskName: String
            get() = "action"

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun start() {
            // Clips 16 and 17 clear every track first, so nothing from other tracks blends into
            // them.
            if (index == 16 || index == 17)
                this@DogBehavior.spineActor.clearTracks2()
            dogActor.isVisible = true
            playAnimation(0, DogActor.ANIMATIONS[index], false)
        }
    }

    /**
     * Once this behaviour finishes, an IdleScript takes over the same actor.
     */
    override fun createNextBehavior(): MapTarget? {
        return IdleScript(spineActor)
    }

    /**
     * The first rule that matches wins, so order matters. For example, cur="idle/seat" with
     * next=ANIMATIONS[0] returns 0.5 from the seat rule before the general idle/ rule can return
     * 0.3. Clips under entrance_script/ never blend out.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) return 0f

        if (cur == "walk/stay" && next.startsWith("walk/turn")) return 0.3f
        if (cur == "walk/default" && next.startsWith("walk/turn")) return 0.05f

        if (cur == "run/default" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") return 0f
        if (cur == "run/start" && next == "run/default") return 0.2f
        if (cur == "run/default" && next == "run/end") return 0.25f
        if (cur == "run/end" && next == "walk/stay") return 0.25f
        if (cur == "run/default" && next == "walk/default") return 0.25f
        if (cur == "walk/default" && next.startsWith("walk/stay")) return 0.3f
        if (cur == "walk/stay" && next.startsWith("walk/default")) return 0.6f
        if (cur == DogActor.ANIMATIONS[3] && next == "walk/default") return 0.1f
        if (cur == DogActor.ANIMATIONS[1] && next == "idle/tracks/head_stick") return 0.2f
        if (next == DogActor.ANIMATIONS[1]) return 0.3f
        if (next == DogActor.ANIMATIONS[14]) return 0f
        if (cur == "idle/seat" && next == DogActor.ANIMATIONS[0]) return 0.5f
        if (cur.startsWith("idle/") && next == DogActor.ANIMATIONS[0]) return 0.3f
        if (cur.startsWith("idle/") && next == "run/start") return 0.3f
        if (cur.startsWith("idle/") && next == "walk/default") return 0.7f
        if (cur == DogActor.ANIMATIONS[0] && next == "run/end") return 0.2f
        if (next.startsWith("walk/tracks/")) return 0.35f
        if (next.startsWith("idle/tracks/head_stick")) return 0f
        return if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) 0.5f else super.getTransitionTime(
            cur,
            next
        )
    }

    /**
     * The dog never moves between map levels through this check, for any pair of levels.
     */
    override fun canTransition(from: MapLevel.LevelId, to: MapLevel.LevelId): Boolean = false

    protected override fun onStart() {
        super.onStart()

        // Shows the red pivot spot in debug builds, or when the actor has already started.
        if (DebugFlags.isDebug() || spineActor.started) {
            spineActor.spineObject.setAttachment("pivot", "spot_red")
        }
    }

    override fun onActivate() {
        super.onActivate()

        // Each of these events comes back through onEvent into handleFetchEvent. dog_fetch_catch
        // is also posted by the behaviour's own actions.
        eventBus.subscribe("dog_fetch_start", this)
        eventBus.subscribe("dog_fetch_finish", this)
        eventBus.subscribe("dog_fetch_sausage", this)
        eventBus.subscribe("dog_fetch_jump", this)
        eventBus.subscribe("dog_fetch_catch", this)
        eventBus.subscribe("dog_fetch_throwover_start", this)
        eventBus.subscribe("dog_fetch_go_to_initial", this)
        eventBus.subscribe("dog_fetch_pet", this)
    }

    override fun onPrepare() {
        // The sausage is hidden before the base preparation runs.
        setSausageVisible(false)

        super.onPrepare()

        // Throws IllegalStateException unless the dog's scale is 0.09375 within 1e-6.
        // dog_fetch_start divides the stick scale by this value.
        check(abs(dogActor.scale - 0.09374999f) < 1e-6f)
    }

    /** Told as the behaviour lets go of the dog, before its own subscriptions are dropped. */
    protected open fun onDetach() {
    }

    /**
     * Order: the base teardown, then the onDetach hook, then unsubscribing, then removing the
     * stick. If a fetch is still running, the scene is asked to stop it.
     */
    override fun onDeactivate() {
        super.onDeactivate()
        onDetach()
        eventBus.unsubscribeFromAll(this)
        spineActor.removeAttachment("stick", "Stick-stick")
        val locationScript = getLocationScript()
        if (dogActor.isFetching && locationScript != null) {
            locationScript.stopRequested = true
        }
    }

    override fun onPause() {
        super.onPause()
        eventBus.unsubscribeFromAll(this)
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        // Re-entering CompleteTask also clears catchPending through setState.
        if (currentCmd is CompleteTask) {
            setState(CompleteTask())
        }
        // Frame time is capped at 0.1 s, so a 250 ms hitch counts as 0.1. This keeps the exp
        // easing from jumping.
        val dt = min(deltaMs * 0.001f, 0.1f)
        val delay = returnDelay
        if (delay > 0f) {
            returnDelay = delay - dt
            dogActor.worldZ = targetZ + (dogActor.worldZ - targetZ) * exp(-dt * 3f)
        }
    }

    override fun createNextPath(): ScriptBase? {
        // Bench goals are picked only while the dog's zone is BENCH; on any other level no path is
        // offered.
        if (zone == MapLevel.LevelId.BENCH) {
            return pickBenchAction()
        }
        return null
    }

    public override fun setState(v: Action) {
        catchPending = false
        super.setState(v)
    }

    /**
     * Event types not listed here are ignored. Most branches only queue actions, which run one
     * after another after whatever is already queued.
     */
    open fun handleFetchEvent(e: EventBus.Event) {
        val s = e.type
        when (s) {
            "dog_fetch_pet" -> {
                addCommand(AllowHeadAction(false))
                addCommand(PetAction())
                addCommand(AllowHeadAction(true))
            }

            "dog_fetch_finish" -> {
                // The stick attachment is removed even when no fetch is running. The state reset
                // below happens only during a fetch.
                spineActor.removeAttachment("stick", "Stick-stick")
                if (!dogActor.isFetching) return
                dogActor.isFetching = false
                dogActor.progress = 0f

                resetIdle()

            }

            "dog_fetch_catch" -> {
                if (catchPending) {
                    dispatcher.emit()
                    catchPending = false
                    dogActor.progress = 1f
                }
            }

            "dog_fetch_throwover_start" -> {
                // Order: wait 0.75 s, lock the head, let the tail and head settle, turn to side 0,
                // and run out. Then reset and move with an x offset of minus the event priority,
                // take the stick, turn to side 1, run back, and put the stick down.
                addCommand(WaitAction(750))
                addCommand(AllowHeadAction(false))
                addCommand(WaitTailAction())
                addCommand(WaitHeadAction())
                addCommand(TurnToRunAction(0))
                addCommand(MoveAction2(23, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(0f, 30f) })
                addCommand(ResetAction())
                addCommand(MoveAction2(5, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(-e.priority.toFloat(), 30f) })
                addCommand(TakeStickAction())
                addCommand(AllowHeadAction(true))
                addCommand(TurnToRunAction(1))
                addCommand(MoveAction2(23, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(0f, 30f) })
                addCommand(SetFlagAction(true))
                addCommand(MoveAction2(1, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(-90f, 27f) })
                addCommand(SetFlagAction(false))
                addCommand(TaskSetFlag(false))
                addCommand(PutStickAction())
            }

            "dog_fetch_go_to_initial" -> {
                addCommand(AllowHeadAction(false))
                // About half the time the dog walks out first, settles, turns with StateAction(1)
                // and sets the task flag. Otherwise it settles and turns to run on side 0. Both
                // routes then continue with the same steps.
                if (sausageChance.nextChance()) {
                    addCommand(MoveAction2(1, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(0f, 27f) })
                    addCommand(WaitTailAction())
                    addCommand(WaitHeadAction())
                    addCommand(StateAction(1))
                    addCommand(TaskSetFlag(true))
                } else {
                    addCommand(WaitTailAction())
                    addCommand(WaitHeadAction())
                    addCommand(TurnToRunAction(0))
                }
                addCommand(MoveAction2(5, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(0f, 30f) })
                addCommand(WaitTailAction())
                addCommand(WaitHeadAction())
                addCommand(StateAction(2))
                addCommand(ResetAction())
                addCommand(MoveAction2(0, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(0f, 30f) })
                addCommand(PlayAnimationAction("sit/start", true))
                addCommand(AllowHeadAction(true))
            }

            "dog_fetch_sausage" -> {
                // After a 1 s wait the dog walks to an offset whose x comes from sausageAngle,
                // then eats.
                addCommand(WaitAction(1000))
                addCommand(SetFlagAction(true))
                addCommand(SetModeCommand("walk"))
                addCommand(
                    MoveAction2(
                        1,
                        MoveAction2.MoveType.MOVE_OFFSET
                    ).apply { offset = Vec2(DogPlayScene.sausageAngle.toFloat(), 27f) }
                )
                addCommand(EatSausageAction())
            }

            "dog_fetch_jump" -> {
                addCommand(WaitAction(1500))
                addCommand(JumpAction())
                addCommand(SetFlagAction(true))
                addCommand(MoveAction2(1, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(-90f, 27f) })
                addCommand(SetFlagAction(false))
                addCommand(TaskSetFlag(false))
                addCommand(PutStickAction())
            }

            "dog_fetch_start" -> {
                // The stick is scaled by stickScale.y divided by the dog's scale. With the scale
                // fixed at 0.09375 by onPrepare, a stickScale.y of 1 gives about 10.67.
                spineActor.addAttachment(
                    "Stick-stick",
                    "Stick/stick",
                    0f,
                    DogPlayScene.stickScale.y / dogActor.scale,
                    -20f,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    true,
                    "stick"
                )
                dogActor.progress = 0f
                setSausageVisible(false)
                // The event priority carries option bits here. For example, 3 has bit 0 set and
                // places the dog at once, while 2 routes it by walking.
                val a = e.priority
                dogActor.isFetching = true

                resetIdle()

                // bit 0: place the dog at the first node right away instead of walking there
                if ((a and 0x1) != 0) {
                    // Node 0's y becomes world Z plus 30, the same 30 used by the Vec2(0, 30)
                    // offsets in the walking branch.
                    val p = navGrid.getNode(0).position
                    dogActor.worldX = p.x
                    dogActor.worldZ = p.y + 30f
                    velocity.set(0f, 0f, 0f)
                    spineActor.clearTracks2()
                    directionIndex = 2
                } else {
                    addCommand(TaskSetFlag(true))
                    addCommand(RouteToNodeCommand(5, Vec2(0f, 30f), true))
                    addCommand(StateAction(2))
                    addCommand(SetModeCommand("walk"))
                    addCommand(MoveAction2(0, MoveAction2.MoveType.MOVE_OFFSET).apply { offset = Vec2(0f, 30f) })
                }

                // sit/start is queued on both branches.
                addCommand(PlayAnimationAction("sit/start", true))

                // Ending the current action lets the queue start on what was just added.
                setState(CompleteTask())
            }
        }
    }

    override fun getAnimationDuration(animName: String): Float {
        return when (animName) {
            "walk/end" -> {
                // v adds the time held at walkSpeed for the first 0.893 of the clip to the segment
                // from that point down to zero at the end. Dividing by walkSpeed turns it into a
                // fraction of a full-speed clip.
                val v = spineActor.walkSpeed * 0.89285713f + CurveMath.areaUnderSegment(
                    Vec2(0.89285713f, spineActor.walkSpeed),
                    Vec2(1f, 0f)
                )
                calcAnimDistance(animName, spineActor.walkSpeed * spineActor.speed, v / spineActor.walkSpeed) / 1.4f
            }

            "run/end" -> {
                // The segments tile the clip: runSpeed falls to walkSpeed over 0.3056, walkSpeed
                // holds for 0.5278 (ending at 0.8333), then speed falls to zero by 1.
                val v = CurveMath.areaUnderSegment(Vec2(0f, spineActor.runSpeed), Vec2(0.30555555f, spineActor.walkSpeed)) + spineActor.walkSpeed * 0.5277778f + CurveMath.areaUnderSegment(Vec2(0.8333333f, spineActor.walkSpeed), Vec2(1f, 0f))
                calcAnimDistance(animName, spineActor.runSpeed, v / spineActor.runSpeed)
            }

            else -> {
                super.getAnimationDuration(animName)
            }
        }
    }

    override val speedScale: Float
        get() = DebugFlags.speedScaleOverride()
    /**
     * A payload that is not an EventBus.Event throws ClassCastException.
     */
    override fun onEvent(e: Any) {
        handleFetchEvent(e as EventBus.Event)
    }

    /**
     * Adds eleven clips, ANIMATIONS[3] through [13], to the base set of turn keys.
     */
    override val turnKeys: Set<String>
        get() = super.turnKeys + setOf(
            DogActor.ANIMATIONS[3],
            DogActor.ANIMATIONS[4],
            DogActor.ANIMATIONS[5],
            DogActor.ANIMATIONS[6],
            DogActor.ANIMATIONS[7],
            DogActor.ANIMATIONS[8],
            DogActor.ANIMATIONS[9],
            DogActor.ANIMATIONS[10],
            DogActor.ANIMATIONS[11],
            DogActor.ANIMATIONS[12],
            DogActor.ANIMATIONS[13]
        )

    init {
        runRadius = 2f
    }

    private fun getLocationScript(): DogPlayScene? {
        // Returns null when the scene's script is not a DogPlayScene.
        return gameContext.sceneContext().script as? DogPlayScene
    }

    /**
     * Returns null when no DogPlayScene is active, which makes the stick-moving actions skip their
     * stick updates.
     */
    private fun getScriptActor(): SpineActor? {
        val script = getLocationScript()
        return script?.stick
    }

    override fun getTrackSpeed(slot: Int, animationKey: String): Float {
        // Clips 0 and 1 always play at speed 1; other clips use the base speed.
        return if (animationKey == DogActor.ANIMATIONS[0] || animationKey == DogActor.ANIMATIONS[1]) 1f else super.getTrackSpeed(
            slot,
            animationKey
        )
    }

    private fun pickBenchAction(): TargetScriptAnimal? {
        var target: TargetScriptAnimal? = null
        // While music_play is on the bus, the dog always heads for the bench. Villagers are
        // considered only when it is not.
        if (eventBus.hasEvent("music_play")) {
            target = BenchApproachGoal(this)
        } else {
            val entries = ArrayList<HumanApproachGoal>()
            for (c in Character.entries) {
                val name = BenchNames.getBenchKey(c)
                if (eventBus.hasEvent(name)) {
                    val dt = TimeUtils.now() - dogActor.lastBenchTime
                    val interval =
                        Random.nextInt(10, 100) * 1000L
                    if (dt > interval) {
                        entries.add(HumanApproachGoal(c, this))
                    }
                }
            }
            if (entries.size > 0) {
                // One qualifying villager is picked at random; with none, target stays null.
                target = RandomUtils.randomElement(entries.toTypedArray())
            }
        }
        return target
    }

    private fun setSausageVisible(value: Boolean) {
        sausageVisible = value
        val r = if (value) 1f else 0f
        // A factor of 1 shows the sausage slot and 0 hides it through the slot's colour transform.
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorTransforms.buildTransform(r))
    }

    companion object

    /**
     * Turns the dog to face [direction] (1 left, 2 right) with its turn clip before what is
     * queued next.
     */
    private fun StateAction(direction: Int): Action = TurnAction(direction)

    /** A slot layout ahead on the dog's level that it can turn into from, if any. */
    protected fun findSlotLayout(): app.village.ItemSlotLayout? = findTurnTarget()

    /** Turns into the neighbouring level through slot [slot] (3 back, 4 front). */
    protected fun setTargetSlot(slot: Int) = turnTowards(slot)

    /** What the dog's level offers to visit now, if any. */
    protected fun findScript(): ScriptBase? = pathIfDefined

    /** Plans a walk along the level: a slot turn, or to the level's end and off. */
    protected fun startDefault() = chooseNextAction()

    /** The village's walking levels. */
    protected val characterState: village.VillageMap
        get() = gameContext.stormController

    protected fun setTargetLevel(level: MapLevel.LevelId) {
        zone = level
    }

    /** Walks into the level the dog is set on. */
    protected fun playBenchIdle() = enterScene()

    /** A dog on the road runs ahead out of the way. */
    protected fun onBewareRoad() = checkArrived()

    /** Drops the queued idle plan, so what the caller queues next runs on the following steps. */
    protected fun resetIdle() {
        // Called by dog_fetch_start and dog_fetch_finish before they queue or reset their own
        // steps.
        removeCmd()
    }
}

/** Even odds: true about every second draw. */
private fun RandomSource.nextChance(): Boolean = nextInt(2) == 0

/** The dog's movement speed multiplier: the debug speed scale (1 in a normal run). */
private fun DebugFlags.speedScaleOverride(): Float = speedMultiplier()

/** The villager whose scene the dog plays in: grandpa, whose script is then a [DogPlayScene]. */
private fun village.GameScene.sceneContext(): app.grandpa.GrandpaActor = grandpaActor

/**
 * Returns the map's levels array.
 */
internal fun village.VillageMap.getLevels(): Array<MapLevel> = levels
