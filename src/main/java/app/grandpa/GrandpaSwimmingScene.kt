package app.grandpa

import app.village.ScriptBase2.Inertia
import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.SetModeCommand
import app.animal.action.WaitAction
import spine.actor.AnimationData
import spine.actor.SpineActor
import app.events.EventBus
import graphics.math.Vec2
import mood.Mood
import rs.lib.mp.spine.SpineObject
import app.task.SoundInstance
import runtime.Clock
import app.village.HumanSpineController
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass


/**
 * moveSpeed and targetX are shared by SwimAction, DuckSwimAction, DuckSlideAction and
 * DuckSitBackAction: each start() sets targetX, and moveSpeed only keeps the signed gap from the
 * actor to it, which later code reads for its sign and direction of travel. modeAnimation is set
 * by the duck mode actions and read by the motion function and by chooseTurnAnimation. The splash
 * actors are lateinit and assigned in onPrepare, so any action that touches them must run after
 * it.
 */
class GrandpaSwimmingScene(actor: SpineActor, private val duck: Boolean, private val mood: Mood, flags: Int = 0) : BaseScene("grandpa_swimming", actor, flags), EventBus.Listener<Any> {
    private var moveSpeed = 0f
    private var targetX = 0f
    private var modeAnimation: String? = null
    private lateinit var splashActor: SpineActor
    private lateinit var splashLoopActor: SpineActor
    private val splashSpine: SpineObject get() = splashActor.spineObject
    private val splashLoopSpine: SpineObject get() = splashLoopActor.spineObject
    private lateinit var splashSound: SoundInstance


    init {
        inertiaMode = Inertia.INERTIA
        // Movement speed for the quack and for the current mode animation
        spineActor.setMotionFunction { name, duration ->
            if (name == "duck/krya_krya") {
                0.1f
            } else if (name == modeAnimation) {
                if (name.contains("run")) {
                    spineActor.runSpeed
                } else {
                    spineActor.walkSpeed * spineActor.speed
                }
            } else {
                Float.NaN
            }
        }
    }

    /**
     * Mix times are chosen by the incoming clip, checked in order: float, swim and home_out cut in
     * at 0, swim_start blends 0.2 s and run 0.3 s. swim to idle blends 0.5 s, swimming_idle2 0.8
     * s, and any other pair falls back to the base scene.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0f
        } else if (next == "swimming/swim_start") {
            return 0.2f
        } else if (next == "swimming/swim") {
            return 0f
        } else if (next == "swimming/run") {
            return 0.3f
        } else if ((cur == "swimming/swim" && next == "swimming/idle")) {
            return 0.5f
        } else if (next == "duck/swimming_idle2") {
            return 0.8f
        } else if (next.contains("home_out")) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun startType(): Int {
        // The duck variant always uses start type 0; the human defers to the base scene.
        return if (duck) 0 else super.startType()
    }

    override fun onInit() {
        // The whole swim script is queued up front. It begins with the jump into the water, then
        // repeats rounds, then returns to shore, walks to node 2 and goes home.
        addCommand(JumpAction())
        // Rounds scale with energy and are never fewer than one: energy 0.34 gives 1.7, rounded to
        // 2 rounds, and energy 0 gives 0, raised to 1.
        val rounds = (mood.energy * 5).roundToInt().coerceAtLeast(1)
        // Upper bound for the duck's random rests, in ms: intensity 0.5 gives 4500 + 6000 = 10500,
        // and intensity 0 gives 6000, still above the 4000 lower bound.
        val pauseDuration = (mood.intensity() * 9000).toInt() + 6000
        for (i in 0 until rounds) {
            // Duck round: swim out to node 18 + 350, then either glide or sit back toward + 750
            // (sitting back adds a rest), maybe quack, then turn to side 0.
            if (duck) {
                addCommand(DuckSwimAction(350))
                if (lazyKey.nextBoolean()) {
                    addCommand(DuckSlideAction(750))
                } else {
                    addCommand(DuckSitBackAction(750))
                    addCommand(WaitAction(lazyKey.nextInt(4000, pauseDuration)))
                }
                if (lazyKey.nextBoolean()) {
                    addCommand(DuckQuackAction())
                }
                addCommand(DuckFlipAction(0))
                // Between rounds the duck swims to + 450, glides or sits back toward + 200 and
                // turns to side 1 for the next round. In the last round it instead swims to + 350
                // and glides to + 90, near the shore.
                if (i < rounds - 1) {
                    addCommand(DuckSwimAction(450))
                    if (lazyKey.nextBoolean()) {
                        addCommand(DuckSlideAction(200))
                    } else {
                        addCommand(DuckSitBackAction(200))
                        addCommand(WaitAction(lazyKey.nextInt(4000, pauseDuration)))
                    }
                    addCommand(DuckFlipAction(1))
                } else {
                    addCommand(DuckSwimAction(350))
                    addCommand(DuckSlideAction(90))
                }
            } else {
                // Human round: stay under for 3 to 5 s, surface facing side 1, tread water, swim
                // to node 18 + 550 scaled units, dive, then repeat the surface, tread and swim
                // back to + 120 before diving again.
                addCommand(WaitAction(lazyKey.nextInt(3000, 5000)))
                addCommand(SurfaceAction(1))
                addCommand(IdleSwimAction(lazyKey.nextInt(1000, 5000)))
                addCommand(SwimAction(550))
                addCommand(DiveAction())
                addCommand(WaitAction(lazyKey.nextInt(3000, 5000)))
                addCommand(SurfaceAction(0))
                addCommand(IdleSwimAction(lazyKey.nextInt(1000, 5000)))
                addCommand(SwimAction(120))
                addCommand(DiveAction())
            }
        }
        if (duck) {
            addCommand(DuckComeAshoreAction())
        } else {
            // The human is still under water after the last dive, so he surfaces before climbing
            // out.
            addCommand(WaitAction(500))
            addCommand(SurfaceAction(0))
            addCommand(ComeAshoreAction())
        }
        addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    override fun onAttach() {
        super.onAttach()
        // Drops the rain subscription made in onStart and releases both splash skeletons loaded in
        // onPrepare.
        eventBus.unsubscribeFromAll(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun getHomeInAnimation(side: Int): Pair<String, String> {
        if (duck) {
            return Pair("duck/home_in", "open_home_in")
        }
        return super.getHomeInAnimation(side)
    }

    override fun onStart() {
        // The actor starts hidden at node 2's x and 2 units deeper in z than the node. A home-out
        // action or a spawn later makes it visible.
        val node = navGrid.getNode(2).pos.copy()
        actor.worldX = node.values[0]
        actor.worldZ = node.values[1] + 2f
        actor.setVisible(false)
        splashSound = createSound("village/village_splash.ogg")
        owner.itemTag = BaseScene.nakedLayers.random()

        // Flag 1 spawns the character already out at node 18 + (0, 40), facing direction 2, and
        // skips every home-out step below.
        if (hasFlag(1)) {
            spawn(18, 0f, 40f)
            directionIndex = 2
        }

        // A happy duck runs out and then slows to a walk. A happy human runs out of the house and
        // walks on without testing the water.
        if (mood.isHappy()) {
            if (duck) {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    addCommand(DuckSetModeRunAction())
                    val moveAction = MoveAction2(18, MoveAction2.MoveType.MOVE_OFFSET)
                    moveAction.offset = Vec2(0f, 40f)
                    addCommand(moveAction)
                }
                addCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    addCommand(DoneAction())
                    addCommand(SpawnTask())
                    addCommand(HomeRunOutAction())
                    addCommand(SetModeCommand("run"))
                    val moveAction = MoveAction2(18, MoveAction2.MoveType.MOVE_OFFSET)
                    moveAction.offset = Vec2(0f, 40f)
                    addCommand(moveAction)
                }
                addCommand(SetModeCommand("walk"))
            }
        } else {
            // Otherwise the walk goes to node 18 + (50, 40) for the human, and a tired human who
            // holds no item stretches first. The human then tests the water before the jump queued
            // in onInit.
            if (duck) {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    addCommand(DuckSetModeWalkAction())
                    val moveAction = MoveAction2(18, MoveAction2.MoveType.MOVE_OFFSET)
                    moveAction.offset = Vec2(0f, 40f)
                    addCommand(moveAction)
                }
                addCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    if (mood.isTired() && !human.isHoldingItem) {
                        addCommand(StretchState())
                    }
                    addCommand(SetModeCommand("walk"))
                    val moveAction = MoveAction2(18, MoveAction2.MoveType.MOVE_OFFSET)
                    moveAction.offset = Vec2(50f, 40f)
                    addCommand(moveAction)
                }
                addCommand(TryWaterAction())
            }
        }

        eventBus.subscribe("rain", this)
    }

    /**
     * On rain the remaining script is rebuilt so the character leaves the water and goes home. If
     * he is already climbing out, it is left alone.
     */
    fun onRain(e: EventBus.Event) {
        if (e.type != "rain") {
            return
        }
        val exceptions = listOf<KClass<out Action>>(
            ComeAshoreAction::class,
            DuckComeAshoreAction::class
        )
        if (exceptions.contains(commandType)) {
            return
        }

        // The queue is cleared and the mode reset to walk. A jump or water test that is under way
        // is queued again so it can play out.
        removeCmd()
        addCommand(SetModeCommand("walk"))
        when (commandType) {
            JumpAction::class -> {
                addCommand(JumpAction())
            }

            TryWaterAction::class -> {
                addCommand(TryWaterAction())
            }

        }

        // The current action is checked here. Waiting, or any scene action other than the dry-land
        // ones, means the character may be in the water and must swim back first. Example: during
        // TryWaterAction this branch is skipped and the route goes straight to node 2, while
        // during JumpAction the re-queued jump is followed by the swim back.
        if (listOf(WaitAction::class).contains(commandType)
            || (ownActions.contains(commandType) && !listOf<KClass<out Action>>(
                TryWaterAction::class,
                DuckSetModeRunAction::class,
                HomeRunOutAction::class,
                DuckSetModeWalkAction::class
            ).contains(commandType))) {
            if (duck) {
                addCommand(DuckFlipAction(0))
                addCommand(DuckSwimAction(90))
                addCommand(DuckComeAshoreAction())
            } else {
                // Diving or waiting means the human is under water, so he surfaces facing
                // direction 1. If he is up but facing direction 2, he dives and resurfaces, which
                // turns him around before the swim to + 120 scaled units.
                if (commandType == DiveAction::class || commandType == WaitAction::class) {
                    addCommand(SurfaceAction(0))
                } else if (directionIndex == 2) {
                    addCommand(DiveAction())
                    addCommand(SurfaceAction(0))
                }

                addCommand(SwimAction(140))
                addCommand(IdleSwimAction(500))
                addCommand(ComeAshoreAction())
            }
        }

        // Same exit tail as onInit; setState then ends the action that was running so the new
        // queue takes over.
        addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
        addCommand(DoneAction())
        addCommand(HomeInTask())
        addCommand(EndAction())
        setState(CompleteTask())
    }

    override fun onEvent(event: Any) {
        // The only subscription is "rain" in onStart, and onRain checks the type again.
        val event = event as EventBus.Event
        onRain(event)
    }

    override fun getHomeOutAnimation(z: Boolean): Pair<String, String> {
        if (duck) {
            return Pair("duck/home_out", "open_home_out")
        } else {
            return super.getHomeOutAnimation(z)
        }
    }

    override fun chooseTurnAnimation(angle: Float, down: Boolean): String {
        // Once a duck mode has been set, turning keeps playing that walk or run clip instead of a
        // separate turn clip.
        val a = modeAnimation
        if (a != null) {
            return a
        }
        return super.chooseTurnAnimation(angle, down)
    }

    override fun onPrepare() {
        super.onPrepare()

        // Two splash skeletons at fixed scales: a one-shot splash for the jump, dive and surface,
        // and a looping wake for the human's swim.
        splashActor = loadSkeleton("water_pluh", "animation", 0.78124994f)
        splashLoopActor = loadSkeleton("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    /**
     * Moves the human horizontally at a constant rate until he passes node 18 + distance ×
     * 1.5624999. Example: SwimAction(550) targets node x + about 859.4.
     */
    inner class SwimAction(private val distance: Int) : Action() {
        private val name: String = "swim"

        override fun describe(): String {
            return name
        }

        override fun start() {
            val node = navGrid.getNode(18).pos.copy()
            targetX = node.values[0] + distance * 1.5624999f
            moveSpeed = targetX - actor.worldX
            // swim_start plays first and the looping swim is queued after it. The wake loop is
            // shown at half alpha.
            playAnimation(0, "swimming/swim_start", true)
            playAnimation(0, "swimming/swim", true, true)
            splashLoopSpine.setAnimation(0, "animation", true, false)
            splashLoopSpine.setAlpha(0.5f)
            splashLoopActor.setVisible(true)
        }

        override fun update(dt: Float) {
            // Speed does not depend on the gap, only on its sign: at spine speed 1 the actor moves
            // about 78.1 units per second.
            actor.worldX += Math.signum(moveSpeed) * dt * 50 * 1.5624999f * spineActor.speed
            // The wake trails about 54.7 units behind the swimmer, on the side he is leaving.
            splashLoopActor.worldX = actor.worldX - Math.signum(moveSpeed) * 35 * 1.5624999f
            splashLoopActor.worldZ = actor.worldZ
            // Passing the target in either direction ends the swim. Going right hides the wake and
            // going left fades it to alpha 0.
            if (moveSpeed > 0 && actor.worldX >= targetX) {
                finish()
                splashLoopActor.setVisible(false)
            } else if (moveSpeed < 0 && actor.worldX <= targetX) {
                finish()
                splashLoopSpine.setAlpha(0f)
            }
        }
    }

    inner class IdleSwimAction(duration: Int) : WaitAction(duration) {
        private val name = "idleSwim"

        override fun describe(): String {
            return name
        }

        /**
         * Treading water is a timed wait whose start plays the idle loop instead of leaving the
         * previous clip.
         */
        override fun start() {
            playAnimation(0, "swimming/idle", true)
        }
    }

    inner class DiveAction : Action() {
        private val name: String = "dive"

        override fun describe(): String {
            return name
        }

        /**
         * The splash sits at the diver's x, at height 10 and one unit lower in z. It is cleared
         * and queued with a 0.6 s delay so it meets the moment he goes under.
         */
        override fun start() {
            playAnimation(0, "swimming/dive", false)
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1
            splashSpine.state.clearTrack(0)
            splashSpine.state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun update(dt: Float) {
            // The wake is kept at alpha 0 every frame, and the dive ends when track 0 is empty or
            // complete.
            splashLoopSpine.setAlpha(0f)
            val e = spineActor.trackEntries[0]
            if (e == null || e.isComplete) {
                finish()
            }
        }
    }

    inner class ComeAshoreAction : Action() {
        private val name: String = "comeAshore"

        override fun describe(): String {
            return name
        }

        /**
         * Horizontal velocity (x and z) is zeroed before climbing out. The shake is queued to
         * follow the climb.
         */
        override fun start() {
            val stop = Vec2(0f)
            velocity.values[0] = stop.values[0]
            velocity.values[2] = stop.values[1]
            playAnimation(0, "swimming/get_out_of_water", false)
            playAnimation(0, "swimming/shake_after_water", false, true)
        }

        override fun update(dt: Float) {
            val e = spineObject.state.getCurrent(0)
            val animation = e?.animationName
            // The actor slides back toward shore at about 51.6 units per second, but only while
            // the climb clip is the current one, not during the shake.
            if (animation == "swimming/get_out_of_water") {
                actor.worldX -= dt * 33 * 1.5624999f
            }

            val e2 = spineActor.trackEntries[0]
            if (e2 != null && e2.isComplete) {
                finish()
            }
        }
    }

    inner class TryWaterAction : Action() {
        private val name: String = "try_water"

        override fun describe(): String {
            return name
        }

        override fun start() {
            // One of two water-testing clips is picked at random, and the action ends when track 0
            // finishes.
            if (lazyKey.nextBoolean()) {
                playAnimation(0, "swimming/testing_water", false)
            } else {
                playAnimation(0, "swimming/testing_water2", false)
            }
        }

        override fun update(dt: Float) {
            splashLoopSpine.setAlpha(0f)
            val e = spineActor.trackEntries[0]
            if (e == null || e.isComplete) {
                finish()
            }
        }
    }

    inner class JumpAction : Action() {
        private val name: String = "jump"

        override fun describe(): String {
            return name
        }

        override fun start() {
            val prefix = if (duck) "duck" else "swimming"
            val animation: String
            val splashOffset: Float
            val soundDelayFrames: Int
            val soundDelayMs: Long
            // The clip and timing depend on whether the character arrives running. With run, the
            // duck's sound comes after 35 frames at 30 fps (about 1167 ms) and the human's after
            // 850 ms. From a standstill the values are 60 frames (2000 ms) and 1800 ms, and the
            // splash sits 280 instead of 250 ahead.
            if (spineActor.trackNames[0].contains("run")) {
                animation = "$prefix/jump_after_run"
                splashOffset = 250f
                soundDelayFrames = 35
                soundDelayMs = 850
            } else {
                animation = "$prefix/jump_water"
                splashOffset = 280f
                soundDelayFrames = 60
                soundDelayMs = 1800
            }
            playAnimation(0, animation, false)

            // The duck's splash is placed ahead of it at once but only shown when the delayed
            // playSplash runs. The human's splash is placed at the end of the jump instead.
            if (duck) {
                splashActor.worldX = actor.worldX + splashOffset
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1
                val delaySeconds = soundDelayFrames / 30.0f
                val clock = Clock.mainThread
                clock.enqueueDelayed({ playSplash() }, (delaySeconds * 1000).toLong())
            } else {
                playSoundDelayed(soundDelayMs, splashSound)
            }
        }

        private fun playSplash() {
            playSound(splashSound)
            splashActor.setVisible(true)
            splashSpine.state.clearTrack(0)
            splashSpine.state.setAnimation(0, "animation", false)
        }

        override fun update(dt: Float) {
            if (duck) {
                // The duck is pushed forward at walking speed during the leap, while the human
                // gets a zero force.
                applyForce(Vec2(spineActor.walkSpeed * spineActor.speed, 0.0f), 2.0f, dt)
            } else {
                applyForce(Vec2(0.0f), 2.0f, dt)
            }

            val e = spineActor.trackEntries[0]
            if (e == null || e.isComplete) {
                if (!duck) {
                    // The human's jump clip does not move the actor, so on completion he is moved
                    // 164.06 units, which is 105 × 1.5624999, to where he lands. The splash plays
                    // there.
                    actor.worldX += 164.06248f
                    splashActor.worldX = actor.worldX
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.worldZ
                    splashActor.setVisible(true)

                    splashSpine.setAnimation(0, "animation", false, false)
                }
                finish()
            }
        }
    }

    inner class SurfaceAction(private val side: Int) : Action() {
        private val name: String = "surface"

        override fun describe(): String {
            return name
        }

        override fun start() {
            // Side 1 faces direction 2 and any other side faces direction 1, the same mapping
            // DuckFlipAction uses.
            directionIndex = if (side == 1) 2 else 1
            playAnimation(0, "swimming/float", false)

            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1
            splashSpine.state.setAnimation(0, "animation2", false)
        }

        override fun update(dt: Float) {
            splashLoopSpine.setAlpha(0f)
            val e = spineActor.trackEntries[0]
            if (e == null || e.isComplete) {
                finish()
            }
        }
    }

    inner class HomeRunOutAction : Action() {
        private val name = "homeRunOut"

        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            val e = spineActor.trackEntries[0]
            if (e == null) {
                finish()
            } else {
                // After one second of the run-out clip the actor is moved from z 457 to 455.
                if (e.trackTime > 1) {
                    actor.worldZ = 455f
                }
                // The action ends 0.6 s before the clip does, so the next move blends in early.
                // Example: a 2.0 s clip finishes once trackTime passes 1.4.
                val duration = e.trackTime + e.trackRemainingTime
                if (e.isComplete || e.trackTime > duration - 0.6f) {
                    finish()
                }
            }
        }

        override fun start() {
            // The human appears at node 2 in the doorway facing direction 2, and the door plays
            // its run-out opening and then idles.
            directionIndex = 2
            val node = navGrid.getNode(2).pos.copy()
            actor.worldX = node.values[0]
            actor.worldY = 0f
            actor.worldZ = 457f
            actor.setVisible(true)

            playAnimation(0, "home_out/home_out_run", false)

            gameContext.doorController.playAnimation("open_home_out_run", speedScale)
            gameContext.doorController.playAnimation("idle", speedScale, true)
        }
    }

    inner class DuckFlipAction(private val side: Int) : Action() {
        private val name = "duckFlip"

        override fun describe(): String {
            return name
        }

        override fun start() {
            // If the duck already faces the target direction the action ends at once. Otherwise
            // the rotation clip plays and is played a second time with zero mix when it completes.
            val d = if (side == 1) 2 else 1
            if (directionIndex != d) {
                directionIndex = d
                val e = playAnimation(0, "duck/rotation", false)
                e?.runOnComplete { replayRotation() }
            } else {
                finish()
            }
        }

        override fun update(dt: Float) {
            // A zero force is applied during the turn, so the duck is not pushed along while it
            // rotates.
            applyForce(Vec2(0.0f), 0.2f, dt)
        }

        private fun replayRotation() {
            val e = playTrack(0, AnimationData("duck/rotation", false, false, true))
            e?.setMixDuration(0f)
            e?.runOnComplete { postFinish() }
        }

        private fun postFinish() {
            // The finish is posted to the thread host instead of being called inside the Spine
            // completion callback.
            Clock.threadHost().post { finishFlip() }
        }

        private fun finishFlip() {
            this@DuckFlipAction.finish()
        }
    }

    inner class DuckSitBackAction(private val offset: Int) : Action() {
        private val name = "duckSitBack"

        override fun describe(): String {
            return name
        }

        /**
         * The target offset is in raw units, unlike SwimAction. Example: offset 750 targets node
         * 18 x + 750.
         */
        override fun start() {
            val node = navGrid.getNode(18).pos.copy()
            targetX = node.values[0] + offset
            moveSpeed = targetX - actor.worldX
            playAnimation(0, "duck/swimming_idle2", true)
        }

        override fun update(dt: Float) {
            applyForce(Vec2(0.0f), 0.3f, dt)
            // Sitting back ends when the duck reaches or passes the target, or earlier once its x
            // velocity drops below 0.1 in magnitude, so the glide stops by itself when momentum
            // runs out.
            if (moveSpeed > 0.0f && actor.worldX >= targetX || moveSpeed < 0.0f && actor.worldX <= targetX || abs(
                    velocity.values[0]
                ) < 0.1f
            ) {
                setState(CompleteTask())
            }
        }
    }

    inner class DuckSlideAction(private val offset: Int) : Action() {
        private val name = "duckSlide"

        override fun describe(): String {
            return name
        }

        override fun start() {
            val node = navGrid.getNode(18).pos.copy()
            targetX = node.values[0] + offset
            moveSpeed = targetX - actor.worldX
            playAnimation(0, "duck/swimming_idle", true)
        }

        override fun update(dt: Float) {
            applyForce(Vec2(0.0f), 0.3f, dt)
            // Ends the same way as sitting back, but plays the plain swimming idle clip.
            if (moveSpeed > 0.0f && actor.worldX >= targetX || moveSpeed < 0.0f && actor.worldX <= targetX || abs(
                    velocity.values[0]
                ) < 0.1f
            ) {
                setState(CompleteTask())
            }
        }
    }

    inner class DuckSwimAction(private val distance: Int) : Action() {
        private val name = "duckSwim"

        override fun describe(): String {
            return name
        }

        override fun start() {
            val node = navGrid.getNode(18).pos.copy()
            targetX = node.values[0] + distance.toFloat()
            moveSpeed = targetX - actor.worldX
            playAnimation(0, "duck/swimming", true)
        }

        override fun update(dt: Float) {
            // Pushes with 2.5 × spine speed toward the target's side and ends once the duck
            // reaches or passes it.
            applyForce(Vec2(spineActor.speed * 2.5f * Math.signum(moveSpeed), 0.0f), 2.0f, dt)
            if (moveSpeed > 0.0f && actor.worldX >= targetX) {
                finish()
            } else if (moveSpeed < 0.0f && actor.worldX <= targetX) {
                finish()
            }
        }
    }

    inner class DuckComeAshoreAction : Action() {
        private val name = "duckComeAshore"

        override fun describe(): String {
            return name
        }

        override fun start() {
            val stop = Vec2(0f)
            velocity.values[0] = stop.values[0]
            velocity.values[2] = stop.values[1]
            playAnimation(0, "duck/get_out_of_water", false)
        }

        override fun update(dt: Float) {
            val e = spineObject.state.getCurrent(0)
            val animation = e?.animationName
            if (animation == "duck/get_out_of_water") {
                // The duck drifts shoreward at 33 units per second, without the human's 1.5624999
                // scale, while the climb clip is current.
                actor.worldX -= dt * 33.0f
            }

            val e2 = spineActor.trackEntries[0]
            if (e2 != null && e2.isComplete) {
                finish()
            }
        }
    }

    inner class DuckSetModeRunAction : Action() {
        private val name = "duckSetModeRun"

        override fun describe(): String {
            return name
        }

        /**
         * Shows the duck, sets running, and makes duck/run the mode clip that the motion function
         * and turns use; the action then ends right away.
         */
        override fun start() {
            actor.setVisible(true)
            startRunning()
            modeAnimation = "duck/run"
            finish()
        }
    }

    inner class DuckQuackAction : Action() {
        private val name = "duckQuack"

        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            // runRadius is set to 0.2 only for the waitTrack call and restored afterwards, so the
            // quack's tight radius never leaks into other actions.
            val r = runRadius
            runRadius = 0.2f
            waitTrack(0, dt)
            runRadius = r
        }

        override fun start() {
            playAnimation(0, "duck/krya_krya", false)
        }
    }

    inner class DuckSetModeWalkAction : Action() {
        private val name = "duckSetModeWalk"

        override fun describe(): String {
            return name
        }

        /**
         * Walking counterpart of DuckSetModeRunAction, using duck/walk as the mode clip.
         */
        override fun start() {
            actor.setVisible(true)
            startWalking()
            modeAnimation = "duck/walk"
            finish()
        }
    }

    companion object {
        // Actions of this scene that rain may interrupt
        private val ownActions = arrayOf<KClass<out Action>>(
            JumpAction::class,
            SurfaceAction::class,
            SwimAction::class,
            DiveAction::class,
            TryWaterAction::class,
            ComeAshoreAction::class,
            HomeRunOutAction::class,
            DuckSetModeRunAction::class,
            DuckSetModeWalkAction::class,
            DuckComeAshoreAction::class,
            DuckSwimAction::class,
            DuckFlipAction::class,
            DuckSlideAction::class,
            DuckSitBackAction::class,
            DuckQuackAction::class
        )
    }
}
