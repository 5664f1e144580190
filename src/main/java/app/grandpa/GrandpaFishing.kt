/*
 * Runs the grandpa fisherman through a fishing session. onStart brings him to node 18 and queues
 * the first fishing command. onInit then picks each next command by chance until elapsedTime
 * passes 180, when he packs up and walks home. Events on eventBus ("fishing", "fishing_sleep",
 * "fishing_success") carry the current state between these calls, and a FishingBehavior sender can
 * ask for an interaction response while he naps. Catches and failed catches swap Spine attachments
 * on the fish, glare and junk slots and set their alpha, and resetVisuals hides them again. A
 * smaller winter scene below reuses the same walk and finish steps.
 */
package app.grandpa

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.PlayAnimationAction
import cat.FishingBehavior
import color.ColorTransforms
import color.ColorUtils2
import debug.DebugFlags
import app.events.EventBus
import spine.actor.SpineActor
import graphics.math.CurveMath
import graphics.math.Mat2
import app.village.HumanSpineController
import app.village.ScriptBase2
import kotlin.random.Random

class GrandpaFishing constructor(actor: SpineActor, dayMeters: Int) : BaseScene("grandpa_fishing", actor, dayMeters), EventBus.Listener<Any> {

    /**
     * Names used by the catch and fail actions. junkItems are slot names, while bucketItems and
     * fishItems are attachment names put into those slots.
     */
    companion object {
        val junkItems: List<String> = listOf("garbage", "garbage2")
        val bucketItems: List<String> = listOf("banka", "boot", "cola")
        val fishItems: List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * Last alpha written by setFishAlpha and setBucketAlpha, kept alongside the slot colour
     * transforms they set.
     */
    private var fishAlpha = 1f
    private var bucketAlpha = 1f
    /**
     * Attachment chosen for the "fish" slot in FishingSuccessAction.start. The golden shading in
     * update only runs when it equals "gold_fish".
     */
    private var fishName = ""

    /**
     * He starts facing direction 2 with the "fisherman" skeleton and flip state 2.
     * StartFishingAction and StopFishingAction set direction 2 again before their clips play.
     */
    init {
        directionIndex = 2
        owner.setSkeletonName("fisherman")
        actor.setFlipState(2)
    }

    /**
     * Always refuses, so this scene gives a false answer for any base animation.
     */
    override fun canPlayAnim(baseAnim: String): Boolean = false

    /**
     * Blend times between clips. Any move into "fishing_start" takes 0.9 s, "fishing_finish" to
     * "walk_normal" also takes 0.9 s, and "fishing_fail" cuts in at once. Other pairs use the base
     * timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float =
        when {
            next == "fishing_start" -> 0.9f
            cur == "fishing_finish" && next == "walk_normal" -> 0.9f
            next == "fishing_fail" -> 0f
            else -> super.getTransitionTime(cur, next)
        }

    /**
     * Walk speed is simply the debug speed multiplier, so with a multiplier of 1 he walks at speed
     * 1.
     */
    override fun getMoveSpeed(): Float = DebugFlags.speedMultiplier() * 1f

    /**
     * When this is "goldenFish", onStart spawns him straight at the spot and opens with a catch.
     * The first FishingSuccessAction then lands the gold fish.
     */
    var fishType: String? = null
    /**
     * Guards the gold fish so it is forced at most once per scene instance.
     */
    private var fishCaught: Boolean = false
    /**
     * Set by handleInteraction. While true, a sleeping fisherman always keeps sleeping in onInit
     * instead of taking the 80% roll.
     */
    private var interactionRequested: Boolean = false

    override fun onInit() {
        // After 180 s the "fishing" event is dropped and the finish sequence is queued, with
        // nothing else added.
        if (elapsedTime > 180f) {
            eventBus.removeSticky("fishing")
            queueStopFishing()
            return
        } else if (eventBus.hasEvent("fishing_sleep")) {
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                addCommand(FishingSleepIdleAction())
                return
            } else {
                playSleepEnd()
            }

        }

        // Each branch draws a fresh number, so the chances multiply. Idle is 0.7, nap start
        // 0.3×0.4 = 0.12, fail 0.3×0.6×0.3 = 0.054 (of which 30% is the cola fail), and success
        // 0.3×0.6×0.7 = 0.126.
        with(Random) {
            if (nextFloat() < 0.7f) {
                addCommand(PlayAnimationAction("fishing_idle"))
            } else if (nextFloat() < 0.4f) {
                playSleepStart()
            } else if (nextFloat() < 0.3f) {
                if (nextFloat() < 0.3f) {
                    addCommand(FishingFailAction("fishing_fail_cola"))
                } else {
                    addCommand(FishingFailAction("fishing_fail"))
                }
            } else {
                addCommand(FishingSuccessAction())
            }
        }
    }

    /**
     * Finish sequence in order: the fishing_finish clip, a walk to node 2, DoneAction, then
     * HomeInTask. homeInThreshold is set to 4 before HomeInTask is queued.
     */
    private fun queueStopFishing() {
        addCommand(StopFishingAction())
        addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
        addCommand(DoneAction())
        homeInThreshold = 4f
        addCommand(HomeInTask())
        addCommand(EndAction())
    }

    /**
     * Nap loop that plays snore.ogg each time it starts.
     */
    inner class FishingSleepIdleAction : PlayAnimationAction("fishing_sleep_idle") {
        private val actionId = "fishing_sleep_idle"
        override fun describe(): String = actionId
        override fun start() {
            playSound("snore.ogg")
            super.start()
        }
    }

    /**
     * Removes "fishing_sleep" first, so the next onInit no longer treats him as asleep.
     */
    private fun playSleepEnd() {
        eventBus.removeSticky("fishing_sleep")
        playAnimation("fishing_sleep_end")
    }

    inner class StartFishingAction : PlayAnimationAction("fishing_start") {
        private val actionId = "startFishing"
        override fun describe(): String = actionId
        override fun start() {
            this@GrandpaFishing.directionIndex = 2
            super.start()
        }
    }

    inner class StopFishingAction : PlayAnimationAction("fishing_finish") {
        private val actionId: String = "stopFishing"

        override fun describe(): String = actionId
        /**
         * Waits on track 0; the block passed to waitTrack turns him to direction 1 for the walk to
         * node 2.
         */
        override fun update(delta: Float) {
            val scene = this@GrandpaFishing
            waitTrack(0, delta) {
                scene.directionIndex = 1
            }
        }

        override fun start() {
            directionIndex = 2
            super.start()
        }
    }

    inner class FishingSuccessAction : Action() {
        private val actionId = "fishingSuccess"

        /**
         * Clears the "fishing_success" event that start posted.
         */
        override fun queueThinking() {
            super.queueThinking()
            eventBus.removeSticky("fishing_success")
        }

        override fun describe(): String = actionId

        /**
         * Timings are frame counts at 30 fps. The catch moment is 293/30 ≈ 9.77 s into the track,
         * and the ground glow pulses between 192/30 = 6.4 s and 449/30 ≈ 14.97 s.
         */
        override fun update(delta: Float) {
            val scene = this@GrandpaFishing
            val fps = 30
            val goldenFishCatchInterval = 293 / fps.toFloat()
            val goldenFishAlphaFadeDurationStart = 192 / fps.toFloat()
            val goldenFishAlphaFadeDurationEnd = 449 / fps.toFloat()
            if (scene.fishName == "gold_fish") {
                val trackEntry = checkNotNull(spineActor.trackEntries[0])
                val elapsed = scene.elapsedTime

                // a0 is a ramp on the scene's elapsedTime that scales both the fish fill alpha and
                // the ground glow.
                val a0 = ColorUtils2.ramp(elapsed, 60f, 0.5f)
                val groundFillColor = ColorTransforms.fromArray(spineObject.requestColorTransform())
                scene.landscape.context.findColorTransform(groundFillColor, scene.spineActor.getDistanceMeters(), "light")
                val goldenFishFillColor = ColorTransforms.multiply(groundFillColor, Mat2(1f, 1f, 1f, a0))
                val t = trackEntry.trackTime
                // Before the catch moment the fish and its glare (at 75% alpha) show on the line,
                // and the bucket copies get tints 0 and -1. Afterwards the bucket fish takes the
                // fill, and glare_in_bucket alpha follows a1 × 0.75.
                if (t < goldenFishCatchInterval) {
                    val maxShineFillColor = ColorTransforms.multiply(goldenFishFillColor, Mat2(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", goldenFishFillColor, true)
                    spineObject.setSlotColorTransform("glare", maxShineFillColor, true)
                    spineObject.setSlotColorTransform("glare_in_bucket", ColorTransforms.tint(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", ColorTransforms.tint(-1f))
                } else {
                    val a1 = CurveMath.inverseLerpClamped(t, trackEntry.trackDuration, goldenFishCatchInterval)
                    val maxShineFillColor = ColorTransforms.multiply(goldenFishFillColor, Mat2(1f, 1f, 1f, a1 * 0.75f))
                    spineObject.setSlotColorTransform("fish_in_bucket", goldenFishFillColor, true)
                    spineObject.setSlotColorTransform("glare", ColorTransforms.tint(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", maxShineFillColor, true)
                    setFishAlpha(-1f)
                }
                // Adds gold to the ground colour, weighted by alpha. For example, with a0 = 1 and
                // a2 = 1 the alpha is 0.5, so 0.5, 0.45 and 0.15 are added to the first three
                // entries before applyColorTransform.
                if (!DebugFlags.skipShading) {
                    val a2 = CurveMath.sinePulse(goldenFishAlphaFadeDurationStart, goldenFishAlphaFadeDurationEnd, t)
                    val groundColorTransform = spineObject.requestColorTransform()
                    val maxRemainedGoldFillColor = Mat2(1f, 0.9f, 0.3f, a0 * a2 * 0.5f)
                    scene.landscape.context.findColorTransform(groundColorTransform, scene.spineActor.getDistanceMeters(), "ground")
                    // add the gold color, weighted by its alpha
                    groundColorTransform[0] += maxRemainedGoldFillColor.values[0] * maxRemainedGoldFillColor.values[3]
                    groundColorTransform[1] += maxRemainedGoldFillColor.values[1] * maxRemainedGoldFillColor.values[3]
                    groundColorTransform[2] += maxRemainedGoldFillColor.values[2] * maxRemainedGoldFillColor.values[3]
                    spineObject.applyColorTransform()
                }
            } else {
                spineObject.setSlotColorTransform("glare", ColorTransforms.tint(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorTransforms.tint(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorTransforms.tint(-1f))
            }
            waitTrack(0, delta)
        }

        /**
         * Posts "fishing_success", starts the clip on track 0 and picks a random fish. A pending
         * golden fish replaces that pick once, sets fishCaught, and skips the track to 110/30 ≈
         * 3.67 s.
         */
        override fun start() {
            val scene = this@GrandpaFishing
            scene.eventBus.post(scene.TypedAction("fishing_success"))
            val trackEntry = scene.playAnimation(0, "fishing_success", false, false)
            scene.fishName = fishItems.random(Random)
            if (scene.fishType == "goldenFish" && !scene.fishCaught) {
                scene.fishName = "gold_fish"
                scene.fishCaught = true
                checkNotNull(trackEntry).trackTime = 110 / 30f
            }
            spineObject.setAttachment("fish", scene.fishName)
            // Only the gold fish gets the glare attachment; other fish clear both glare slots with
            // an empty name.
            if (scene.fishName == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1f)
            setFishAlpha(-1f)
        }
    }

    /**
     * Writes an RGBA multiplier of (1, 1, 1, alpha) with zero offsets into the "fish" slot.
     */
    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    /**
     * Applies the same (1, 1, 1, alpha) transform to every slot in junkItems.
     */
    private fun setBucketAlpha(alpha: Float) {
        bucketAlpha = alpha
        for (name in junkItems) {
            spineObject.setSlotColorTransform(name, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        }
    }

    /**
     * Posts the event that the next onInit reads to keep him asleep.
     */
    private fun playSleepStart() {
        eventBus.post(TypedAction("fishing_sleep"))
        playAnimation("fishing_sleep_start")
    }

    inner class FishingFailAction(private val failAnimation: String) : PlayAnimationAction(failAnimation) {
        private val actionId = "fishingFail"
        override fun describe(): String = actionId
        /**
         * The cola fail always shows "cola". Any other fail shows a random bucketItems entry, put
         * into every junkItems slot.
         */
        override fun start() {
            super.start()
            val item = if (failAnimation == "fishing_fail_cola") "cola" else bucketItems.random(Random)
            for (name in junkItems) {
                spineObject.setAttachment(name, item)
            }
            setBucketAlpha(1f)
            setBucketAlpha(-1f)
        }
    }

    /**
     * Hides the fish and junk slots and clears both glare attachments, then lets the base class
     * reset.
     */
    override fun resetVisuals(v: Action) {
        setFishAlpha(0f)
        setBucketAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        super.resetVisuals(v)
    }

    /**
     * Only reacts to "interaction_request" from a FishingBehavior. checkNotNull throws on a null
     * sender, and check throws IllegalStateException unless "fishing_sleep" is present. The reply
     * is "interaction_response" with value 1.
     */
    fun handleInteraction(e: EventBus.Event) {
        if (e.type == "interaction_request") {
            val sender = checkNotNull(e.sender)
            if (sender is FishingBehavior) {
                interactionRequested = true
                check(eventBus.hasEvent("fishing_sleep"))
                eventBus.post(EventBus.Event("interaction_response", this@GrandpaFishing, 1))
            }
        }
    }

    /**
     * Subscribes when the scene is entered and drops every subscription on exit, so requests are
     * only handled in between.
     */
    override fun onEnter() {
        eventBus.subscribe("interaction_request", this@GrandpaFishing)
    }

    override fun onExit() {
        eventBus.unsubscribeFromAll(this@GrandpaFishing)
    }

    /**
     * Every event is cast to EventBus.Event, so any other object throws ClassCastException.
     */
    override fun onEvent(obj: Any) {
        handleInteraction(obj as EventBus.Event)
    }

    override fun onStart() {
        eventBus.post(TypedAction("fishing"))
        // With flag 1 or a golden fish he appears at node 18 directly. Otherwise he comes out of
        // the house and walks via node 3 to node 18.
        if (hasFlag(1) || fishType == "goldenFish") {
            spawn(18)
        } else {
            addHomeOutSpawn()
            addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
            addCommand(MoveAction2(18, MoveAction2.MoveType.MOVE))
        }

        if (fishType == "goldenFish") {
            addCommand(FishingSuccessAction())
        } else {
            addCommand(StartFishingAction())
        }
    }
}

/**
 * Winter fishing (catalog id grandpa_winter_fishing), written after [GrandpaFishing] because the
 * original scene is not in the tree: the fisherman comes out, walks to the fishing spot (node 18,
 * on the ice in winter) and fishes with the fishing clips; after 180 s he packs up, walks to node 2
 * and goes in. The catches, the nap and the cat of the summer scene are not part of it.
 */
class GrandpaWinterFishing(actor: SpineActor, dayMeters: Int = 0) : BaseScene("grandpa_winter_fishing", actor, dayMeters) {

    init {
        directionIndex = 2
        owner.setSkeletonName("fisherman")
        actor.setFlipState(2)
    }

    /**
     * Past 180 s he plays the finish clip, walks to node 2 and homes in with threshold 4. Until
     * then he only idles.
     */
    override fun onInit() {
        if (elapsedTime > 180f) {
            addCommand(PlayAnimationAction("fishing_finish"))
            addCommand(MoveAction2(2, MoveAction2.MoveType.MOVE))
            addCommand(DoneAction())
            homeInThreshold = 4f
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        addCommand(PlayAnimationAction("fishing_idle"))
    }

    /**
     * Uses the same arrival as the summer scene, but only flag 1 chooses the direct spawn, and he
     * always opens with the fishing_start clip.
     */
    override fun onStart() {
        if (hasFlag(1)) {
            spawn(18)
        } else {
            addHomeOutSpawn()
            addCommand(MoveAction2(3, MoveAction2.MoveType.MOVE))
            addCommand(MoveAction2(18, MoveAction2.MoveType.MOVE))
        }
        addCommand(PlayAnimationAction("fishing_start"))
    }
}

