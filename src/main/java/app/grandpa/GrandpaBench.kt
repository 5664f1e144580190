/*
 * Runs a grandpa bench scene in which the character sits on a bench and loops one activity chosen
 * by mode: 0 is idling or sleeping, 1 is guitar, 2 is balalaika and 3 is reading. onStart brings
 * him to the seat, queues Sit and the mode's start clip, subscribes to bus events and posts a
 * sticky "grandpa_bench" event. Each onInit call either queues another batch of loop actions or,
 * once it is raining or the time limit has passed, queues the finish clip, getting up and the
 * route home. The inner actions play track 0 and wait for it, and Action also starts and stops the
 * looping sound held in the shared music field. Bus events can wake him, turn his head, answer
 * interaction requests or cut clips when rain starts, and onFinished releases the sound and
 * removes the sticky events and subscriptions.
 */
package app.grandpa

import app.animal.action.Action as BaseAction
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.behavior.InteractionAction
import app.events.EventBus
import app.layers.RandomUtils
import app.task.SoundInstance
import app.time2.NameHashes
import app.village.Character
import app.village.HumanSpineController
import app.village.ScriptBase2
import random.RandomSource
import graphics.math.Vec2
import mood.Mood
import util.ArrayUtil
import collections.ListUtils
import rs.lib.mp.gl.actor.PhysicsActor
import spine.actor.AnimationData
import spine.actor.SpineActor

/**
 * mode picks the activity for the whole scene and is read in onStart, onInit and canInteractNow;
 * minutesSmokingMax is only passed on to BaseScene.
 */
class GrandpaBench(
    actor: SpineActor,
    private val mode: Int,
    private val mood: Mood,
    minutesSmokingMax: Int = 0
) : BaseScene("grandpa_bench", actor, minutesSmokingMax), EventBus.Listener<Any> {
    /**
     * Starts true; BookFear clears it when it starts and sets it back once it posts "book_fall",
     * so that event fires once per reaction.
     */
    private var benchActive = true
    /**
     * Set by the first "rain" event and never cleared; from then on the next onInit queues the
     * exit and canInteractNow returns false.
     */
    private var raining = false
    /**
     * Holds the current looping instrument sound, or null; Action starts a loop only while this is
     * null, so repeated loop clips share one sound.
     */
    private var music: SoundInstance? = null
    /**
     * Lists every clip name the scene plays and is filled once in init.
     */
    private val allAnims: Array<String>

    /**
     * Plays the sit-down clip once on track 0; update waits for the track to finish while pushing
     * apart from nearby actors each frame.
     */
    inner class Sit : BaseAction() {
        private val animName = "sit"
        public override fun describe(): String {
            return animName
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
        }

        override fun start() {
            this@GrandpaBench.playAnimation(0, "bench/bench_sit", false)
        }
    }

    inner class GetUp : BaseAction() {
        private val animName = "getup"

        override fun describe(): String {
            return animName
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
        }

        override fun start() {
            // the sitting animation played backwards
            playTrack(0, AnimationData("bench/bench_sit", false, false, true))
        }
    }

    /**
     * Plays any named clip once on track 0 and also starts or stops music for the instrument
     * clips; the name is kept public so the rain handler and isSleeping can match on it.
     */
    inner class Action constructor(val actionName: String) : BaseAction() {
        private val label: String = ("action(" + this.actionName + ")")

        override fun describe(): String {
            return label
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
        }

        override fun start() {
            // Start clips post a sticky "music_play" event, which stays on the bus until a finish
            // clip or onFinished removes it.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventBus.post(EventBus.Event("music_play", this@GrandpaBench, sticky = true))
            }
            // The music == null guard means a batch of, say, four "guitar/guitar" actions starts
            // one loop, not four stacked loops.
            if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                music = this@GrandpaBench.playSound("village_guitar_loop.ogg", true)
            } else if (music == null && actionName == "balalayika/balalayka") {
                music = this@GrandpaBench.playSound("balalaika.ogg", true)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventBus.removeSticky("music_play")
                val current = music
                if (current != null) {
                    current.onReleased()
                    music = null
                }
            }
            // The clip always plays after the sound handling, whichever branch ran.
            this@GrandpaBench.playAnimation(0, actionName, false)
        }
    }

    /**
     * Plays the snore sound each time it starts, then lets PlayAnimationAction play the sleep
     * clip.
     */
    inner class Snore : PlayAnimationAction("bench/bench_sleep") {
        private val animName = "bench/bench_sleep"

        override fun describe(): String {
            return animName
        }

        override fun start() {
            this@GrandpaBench.playSound("snore.ogg")
            super.start()
        }
    }

    inner class BookLeafThrough : BaseAction() {
        private val animName = "bookLeafThrough"

        override fun describe(): String {
            return animName
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun start() {
            // The array has one element, so the pick is always "leaf_through1".
            val sound = RandomUtils.randomElement(arrayOf("leaf_through1")) as String
            // The sound is scheduled 1200 ms ahead before the clip starts.
            this@GrandpaBench.playSoundDelayed(1200L, createSound(sound + ".ogg"))
            this@GrandpaBench.playAnimation(0, "reading/leaf_through", false)
        }
    }

    inner class BookSurprise : BaseAction() {
        private val animName = "bookSurprise"

        override fun describe(): String {
            return animName
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun start() {
            // Picks one of two voice lines at random and plays it from the "ru/" folder.
            val sound = RandomUtils.randomElement(arrayOf("nu_i_nu", "yo_mayo")) as String
            this@GrandpaBench.playSound("ru/" + sound + ".ogg")
            this@GrandpaBench.playAnimation(0, "reading/reaction_surprise", false)
        }
    }

    inner class BookFear : BaseAction() {
        private val animName = "bookFear"

        override fun describe(): String {
            return animName
        }

        override fun update(dt: Float) {
            val trackEntry = this@GrandpaBench.spineActor.trackEntries[0]
            // "book_fall" is posted once per reaction, when the track passes 121 / 30 seconds
            if (!this@GrandpaBench.benchActive && trackEntry != null && trackEntry.trackTime >= 121 / 30.0f) {
                this@GrandpaBench.benchActive = true
                this@GrandpaBench.eventBus.post(EventBus.Event("book_fall", this@GrandpaBench))
            }
            waitTrack(0, dt)
            separateFromNearbyActors(dt)
            // Every frame puts the actor's Z at the second component of the nearest nav-grid edge
            // point to its position, plus 1.
            this@GrandpaBench.actor.setWorldZ(this@GrandpaBench.navGrid.nearestPointOnEdge(this@GrandpaBench.getWorldPosition()).values[1] + 1.0f)
        }

        override fun start() {
            // Clearing the flag arms the one-time "book_fall" post in update.
            this@GrandpaBench.benchActive = false
            this@GrandpaBench.playAnimation(0, "reading/reaction_fear", false)
        }
    }

    /**
     * Turns gravity off, plays the skeleton at 0.65 speed and adds the dog actor to nearbyActors.
     */
    init {
        gravityEnabled = false
        spineActor.setSpeed(0.65f)
        nearbyActors.add(gameContext.dogActor)
        allAnims = arrayOf(
            "bench/bench_sit",
            idleAnims[0],
            idleAnims[1],
            idleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "balalayika/balalayka_start",
            "balalayika/balalayka_finish",
            "guitar/guitar_start",
            "guitar/guitar_finish",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_start",
            "reading/book_finish",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            "reading/leaf_through",
            sleepReactionAnims[0],
            sleepReactionAnims[1],
            sleepReactionAnims[2],
            sleepReactionAnims[3],
            "bench/pet_dog"
        )
    }

    /**
     * Releases the loop before the base cleanup, then removes both sticky events and unsubscribes,
     * so no further bus events reach this finished scene.
     */
    override fun onFinished() {
        if (music != null) {
            music!!.onReleased()
        }
        super.onFinished()
        eventBus.removeSticky("music_play")
        eventBus.removeSticky("grandpa_bench")
        eventBus.unsubscribeFromAll(this)
    }

    /**
     * The seat offset takes x from the bench controller for this actor and a fixed y of 65; with
     * flag 1 he spawns at node 34 at that offset, otherwise he leaves home, stretches first if
     * tired and not holding an item, and then moves exactly to the offset.
     */
    override fun onStart() {
        directionIndex = 1
        val offset = Vec2(gameContext.benchController.getSeatX(actor), 65.0f)
        if (hasFlag(1)) {
            spawn(34, offset)
        } else {
            addHomeOutSpawn()
            if (mood.isTired() && !human.isHoldingItem) {
                addCommand(StretchState())
            }
            val moveAction = MoveAction2(34, MoveAction2.MoveType.MOVE_OFFSET_EXACT)
            moveAction.offset = offset
            addCommand(moveAction)
        }
        addCommand(Sit())
        // Mode 0 has no start clip, so it goes from Sit straight to the batches queued by onInit.
        when (mode) {
            1 -> addCommand(Action("guitar/guitar_start"))
            2 -> addCommand(Action("balalayika/balalayka_start"))
            3 -> addCommand(Action("reading/book_start"))
        }
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        // Registers grandma within 100 units as an approach, which is handled in onApproach.
        addApproaches(ScriptBase2.ApproachData("grandma", dist = 100.0f))
        eventBus.post(EventBus.Event("grandpa_bench", this, sticky = true))
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        // Updates the loop sound's position every tick so that it follows the actor.
        if (music != null) {
            applySoundPosition(music!!)
        }
    }

    override fun onEvent(e: Any) {
        // The cast is unchecked: a posted object that is not an EventBus.Event throws
        // ClassCastException here.
        handleEvent(e as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        val eventType = event.type
        when (eventType) {
            "appear" -> {
                val sender = event.sender ?: throw IllegalStateException("Required value was null.")
                // His head tracks a tractor while it is visible; on "disappear" the head returns
                // to random only if that tractor is still the target.
                if (sender.actor.name == "tractor") {
                    setHeadVariation(HumanSpineController.HeadVariation.TARGET, sender.actor)
                }
            }
            "beware_road" -> {
                // A road warning and a dog bark both wake him, with the sender's actor as the head
                // target.
                val script: PhysicsActor = event.sender?.actor ?: throw IllegalStateException("Required value was null.")
                wakeUp(script)
            }
            "disappear" -> {
                val sender = event.sender ?: throw IllegalStateException("Required value was null.")
                if (sender.actor.name == "tractor" && getTargetActor() == sender.actor) {
                    setHeadVariation(HumanSpineController.HeadVariation.RANDOM)
                }
            }
            "rain" -> {
                raining = true
                // Drops the queued Action commands whose clip is in interactionAnims and then
                // queues run mode, so he leaves the loop clips without waiting for them.
                removeCmd { it is Action && ArrayUtil.contains(interactionAnims, it.actionName) }
                addCommand(SetModeCommand("run"))
            }
            "interaction_request" -> {
                val sender = event.sender ?: throw IllegalStateException("Required value was null.")
                // The dog gets 1 only when it is idle and grandpa is asleep, otherwise 0; the
                // return keeps a dog request from reaching the grandma check.
                if (sender.actor == gameContext.dogActor) {
                    eventBus.post(
                        EventBus.Event(
                            "interaction_response",
                            this,
                            if (gameContext.dogActor.isIdle && isSleeping()) 1 else 0
                        )
                    )
                    return
                }
                // Only a grandma InteractionAction aimed at GRANDPA gets a reply, and any other
                // sender gets no response at all.
                if (sender.actor == gameContext.grandmaActor && sender is InteractionAction && sender.human == Character.GRANDPA) {
                    val interact = if (canInteractNow()) 1 else 0
                    eventBus.post(EventBus.Event("interaction_response", this, interact))
                }
            }
            "dog_bark" -> {
                val script: PhysicsActor = event.sender?.actor ?: throw IllegalStateException("Required value was null.")
                wakeUp(script)
            }
        }
    }

    override fun onApproach(data: ScriptBase2.ApproachData) {
        // A null cached actor throws, and only an approach by an actor named "grandma" wakes him.
        val cachedActor = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        if (cachedActor.name == "grandma") {
            wakeUp(cachedActor)
        }
    }

    private fun isSleeping(): Boolean {
        val cmd = currentCmd
        // && binds tighter than ||, so this is true for the sleep-start Action or for any Snore.
        return cmd is Action && cmd.actionName == "bench/bench_sleep_start" || cmd is Snore
    }

    /**
     * Acts only when track 0 is playing the sleep start or the sleep loop; it clears the queue,
     * turns the head to the waker for 8000, and queues the sleep finish, three idle clips and
     * CompleteTask.
     */
    private fun wakeUp(actor: PhysicsActor) {
        val animations = ListUtils.listOf(arrayOf("bench/bench_sleep_start", "bench/bench_sleep"))
        val names = spineActor.trackNames
        if (animations.contains(names[0])) {
            setHeadVariation(HumanSpineController.HeadVariation.TARGET, actor, 8000)
            removeCmd()
            addCommand(Action("bench/bench_sleep_finish"))
            addCommand(Action(idleAnims[0]))
            addCommand(Action(idleAnims[0]))
            addCommand(Action(idleAnims[0]))
            addCommand(CompleteTask())
        }
    }

    private fun canInteractNow(): Boolean {
        // Grandma may interact only in mode 0, before rain, and while no command is pending.
        return mode == 0 && !raining && pendingCommand == null
    }

    private fun queueSleep() {
        addCommand(Action("bench/bench_sleep_start"))
        // The loop adds a Snore before it checks i == snoreCount, so it queues snoreCount + 1
        // snores, for example a draw of 9 gives 10; a negative draw gives none.
        val snoreCount = lazyKey.nextInt(8, 12)
        var i = 0
        if (snoreCount >= 0) {
            while (true) {
                addCommand(Snore())
                if (i == snoreCount) {
                    break
                }
                i++
            }
        }
        addCommand(Action("bench/bench_sleep_finish"))
    }

    override fun onInit() {
        // Balalaika sessions end after 30 and the others after 180, compared against elapsedTime.
        val dur: Float = if (mode == 2) 30.0f else 180.0f
        if (raining || elapsedTime > dur) {
            when (mode) {
                0 -> addCommand(Action("bench/bench_sleep_finish"))
                1 -> addCommand(Action("guitar/guitar_finish"))
                2 -> addCommand(Action("balalayika/balalayka_finish"))
                3 -> addCommand(Action("reading/book_finish"))
            }
            // The exit order is to get up, route to node 2, and then run DoneAction, HomeInTask
            // and EndAction.
            addCommand(GetUp())
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        when (mode) {
            0 -> {
                // Mode 0 sleeps 20% of the time; otherwise 80% picks a random idle clip and 20%
                // picks the apple, which is 64% and 16% of all calls.
                if (RandomSource.Default.nextDouble() < 0.2f) {
                    queueSleep()
                } else {
                    val anim = if (RandomSource.Default.nextDouble() < 0.8f) RandomUtils.randomElement(idleAnims) as String else "bench/bench_idle_apple"
                    addCommand(Action(anim))
                }
            }
            1 -> {
                // The guitar variant is chosen once per batch and repeated count + 1 times, the
                // same counting as queueSleep.
                val anim = if (RandomSource.Default.nextDouble() < 0.5) "guitar/guitar" else "guitar/guitar2"
                val count = lazyKey.nextInt(2, 5)
                var i = 0
                if (count >= 0) {
                    while (true) {
                        addCommand(Action(anim))
                        if (i == count) {
                            break
                        }
                        i++
                    }
                }
            }
            2 -> {
                val count = lazyKey.nextInt(2, 5)
                var i = 0
                if (count >= 0) {
                    while (true) {
                        addCommand(Action("balalayika/balalayka"))
                        if (i == count) {
                            break
                        }
                        i++
                    }
                }
            }
            3 -> {
                // Each of the count + 1 rounds queues book_idle and a leaf-through, then draws 0
                // to 15: 0 adds fear (1/16), 1 or 2 adds surprise (2/16), 3 or 4 adds another
                // leaf-through clip (2/16), and the other 11 values add nothing.
                val count = lazyKey.nextInt(7, 10)
                var i = 0
                if (count >= 0) {
                    while (true) {
                        addCommand(Action("reading/book_idle"))
                        addCommand(BookLeafThrough())
                        when (lazyKey.nextInt(16)) {
                            0 -> addCommand(BookFear())
                            1, 2 -> addCommand(BookSurprise())
                            3, 4 -> addCommand(Action("reading/leaf_through"))
                        }
                        if (i == count) {
                            break
                        }
                        i++
                    }
                }
            }
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Sit into sit blends in 0.1, any clip into the apple idle cuts with 0, and every other
        // pair uses the base time.
        if (cur == next && cur == "bench/bench_sit") {
            return 0.1f
        }
        return if (next == "bench/bench_idle_apple") 0.0f else super.getTransitionTime(cur, next)
    }

    override fun needsHeadTrack(baseAnim: String): Boolean {
        // Sleep and reading clips, including the sleep reactions, never get a head track.
        return if (ArrayUtil.contains(noWalkAnims, baseAnim)) {
            false
        } else {
            super.needsHeadTrack(baseAnim)
        }
    }

    override fun getFlipAnimation(walkAnim: String, flipped: Boolean): String? {
        return if (walkAnim == "bench/bench_sit") {
            // Only a flipped sit swaps to "rotation/0", and an unflipped sit has no flip clip.
            if (flipped) "rotation/0" else null
        } else {
            super.getFlipAnimation(walkAnim, flipped)
        }
    }

    companion object {
        /**
         * Only indices 0 to 2 are read, in allAnims, interactionAnims and the idle picks.
         */
        private val idleAnims = NameHashes.frameNames("bench/idle_", 3, 1).toTypedArray()
        val sleepReactionAnims = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )
        /**
         * These are the clips that the rain handler removes from the queue.
         */
        private val interactionAnims = arrayOf(
            "bench/bench_sit",
            idleAnims[0],
            idleAnims[1],
            idleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )
        /**
         * The sleep reactions are appended, so they also skip the head track.
         */
        private val noWalkAnims = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought"
        ) + sleepReactionAnims
        /**
         * Returns the shared array itself, so a caller writing into it changes the names used by
         * this class.
         */
        fun getAnims(): Array<String> {
            return sleepReactionAnims
        }
    }
}
