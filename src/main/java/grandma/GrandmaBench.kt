/*
 * Runs grandma's bench routine. doStart puts the actor at its bench seat, either by spawning there
 * or by walking out from home, and queues the start animation. It also subscribes to events and
 * posts a sticky "grandma_bench" event. onInit then queues the idle animation for variant 0, or a
 * leaving sequence once it has rained or more than 180 seconds have passed. When the idle
 * animation starts, it posts an interaction request. A priority-1 reply from a GrandpaBench sets
 * pendingCommand to a random joint wake or sleep script, which the next onInit finishes and
 * clears.
 */
package grandma

import app.animal.action.Action
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.animal.action.MoveAction2
import app.animal.action.RouteToNodeCommand
import app.animal.action.SetModeCommand
import app.behavior.InteractionAction
import app.events.EventBus.Event
import app.events.EventBus.Listener
import app.grandpa.GrandpaArtist
import app.grandpa.GrandpaBench
import app.village.Character
import app.village.HumanSpineController
import app.village.ScriptBase2
import cat.CatProfileBehavior
import graphics.math.Vec2
import debug.DebugFlags
import renlatec.BenchSleepScript
import renlatec.BenchWakeScript
import renlatec.TwoActorScript
import rs.core.print
import rs.lib.mp.gl.actor.PhysicsActor
import spine.actor.SpineActor

class GrandmaBench(actor: SpineActor, private val variant: Int, index: Int = 0) : DanceScriptBase("grandma_bench", actor, index), Listener<Event> {
    /**
     * Head tracking is turned off for these animations, including the wake_up_grandpa set from the
     * companion.
     */
    private val blockedAnimations = arrayOf("bench/start", "bench/end", "bench/idle", *benchAnimations, "monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")
    /**
     * Goes up once for each accepted GrandpaBench reply. Idle starts post requests only while this
     * is below 2.
     */
    private var interactionCount = 0
    /**
     * The "rain" event sets this and nothing here clears it. It sends onInit down the leaving
     * branch and makes isReadyToIdle return false.
     */
    private var raining = false

    // Free to answer an interaction request: default variant, not leaving for rain, no joint script running
    private fun isReadyToIdle(): Boolean {
        return variant == 0 && !raining && pendingCommand == null
    }

    override fun needsHeadTrack(baseAnim: String): Boolean {
        if (baseAnim in blockedAnimations) return false
        return super.needsHeadTrack(baseAnim)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Blends out of the end animation in 0.25 s instead of the base time.
        if (cur == "bench/end") {
            return 0.25f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun onEvent(event: Event) {
        // Logs only when debug flags are on and the script is either verbose or has an enabled
        // spine actor.
        if (DebugFlags.enabled && (verbose || this.spineActor.isEnabled)) {
            print("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        when (event.type) {
            "rain" -> {
                raining = true
                // Drops any queued idle action so the run mode command added next does not wait
                // behind it.
                removeCmd { it is GrandmaBenchAction && it.actionName == "bench/idle" }
                addCommand(SetModeCommand("run"))
            }
            "interaction_request" -> {
                val sender = checkNotNull(event.sender)
                // An artist grandpa always gets a reply of 1. A grandma InteractionAction or a
                // CatProfileBehavior gets 1 only when isReadyToIdle is true, and 0 otherwise. Any
                // other sender gets no reply.
                when {
                    sender.actor == gameContext.grandpaActor && gameContext.grandpaActor.script is GrandpaArtist -> eventBus.post(Event("interaction_response", this, 1))
                    sender is InteractionAction && sender.human == Character.GRANDMA -> eventBus.post(Event("interaction_response", this, if (isReadyToIdle()) 1 else 0))
                    else -> if (sender is CatProfileBehavior) eventBus.post(Event("interaction_response", this, if (isReadyToIdle()) 1 else 0))
                }
            }
            "interaction_response" -> {
                val sender2 = checkNotNull(event.sender)
                // This script's own replies have itself as sender and are ignored. Only a
                // GrandpaBench reply with priority 1 counts, and it picks BenchWakeScript or
                // BenchSleepScript with equal odds.
                if (sender2 is GrandpaBench && event.priority == 1) {
                    interactionCount++
                    pendingCommand = if (lazyKey.nextInt(2) == 0) BenchWakeScript(sender2, this, TwoActorScript.StartState.BOTH) else BenchSleepScript(sender2, this, TwoActorScript.StartState.BOTH)
                }
            }
            "beware_road", "dog_bark" -> checkNotNull(event.sender?.actor).also { approachTargetActor(it) }
            "appear" -> {
                val script = checkNotNull(event.sender)
                // When a tractor appears, the head turns to target it.
                if (script.actor.name == "tractor") {
                    setHeadVariation(HumanSpineController.HeadVariation.TARGET, script.actor)
                }
            }
            "disappear" -> {
                val script = checkNotNull(event.sender)
                // The head goes back to random only if the tractor that left was the current
                // target, so any other target is kept.
                if (script.actor.name == "tractor" && getTargetActor() == script.actor) {
                    setHeadVariation(HumanSpineController.HeadVariation.RANDOM)
                }
            }
            else -> return
        }
    }

    /**
     * Aims the head at the given actor, with 8000 passed along. This happens only while track 0
     * plays bench/start or bench/idle. Called for dog_bark and beware_road senders and when
     * grandpa comes near.
     */
    private fun approachTargetActor(actor: PhysicsActor) {
        if (listOf("bench/start", "bench/idle").contains(spineActor.trackNames[0])) {
            setHeadVariation(HumanSpineController.HeadVariation.TARGET, actor, 8000)
        }
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        // The bench start and end animations skip the base flip. They use "rotation/0" when z is
        // true and no animation when it is false.
        return if (walkAnim != "bench/start" && walkAnim != "bench/end") super.getFlipAnimation(walkAnim, z) else if (z) "rotation/0" else null
    }

    override fun onInit() {
        // Ends a joint script that is still running, then clears it so isReadyToIdle can return
        // true again.
        pendingCommand?.takeIf { !it.isFinished }?.finish()
        pendingCommand = null
        // Example: with elapsedTime at 181 and no rain, the actor still leaves. It plays the end
        // animation, routes to node 2, and then runs the done, home-in and end steps.
        if (raining || elapsedTime > 180f) {
            addCommand(GrandmaBenchAction("bench/end"))
            addCommand(RouteToNodeCommand(2))
            addCommand(DoneAction())
            addCommand(HomeInTask())
            addCommand(EndAction())
            return
        }
        // Other variants queue nothing here.
        if (variant == 0) {
            addCommand(GrandmaBenchAction("bench/idle"))
        }
    }

    override fun doFinish() {
        super.doFinish()
        eventBus.unsubscribeFromAll(this)
        // Removes the sticky event that doStart posted.
        eventBus.removeSticky("grandma_bench")
    }

    override fun doStart() {
        directionIndex = 1
        val offset = Vec2(gameContext.benchController.getSeatX(actor), 65f)
        // Flag 1 spawns the actor straight at the seat offset. Otherwise it leaves home spawn 2
        // and moves to exactly that offset.
        if (hasFlag(1)) {
            spawn(34, offset)
        } else {
            addHomeOutSpawn(2)
            addCommand(MoveAction2(34, MoveAction2.MoveType.MOVE_OFFSET_EXACT).also { it.offset = offset })
        }
        addCommand(GrandmaBenchAction("bench/start"))
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)
        // Grandpa coming within 100 triggers onApproach.
        addApproaches(ScriptBase2.ApproachData(actorName = "grandpa", dist = 100f))
        // The event is sticky, so listeners that subscribe later still receive it.
        eventBus.post(Event("grandma_bench", this, sticky = true))
    }

    override fun onApproach(data: ScriptBase2.ApproachData) {
        // The approach callback needs the cached actor to be set and throws if it is null.
        val target = checkNotNull(data.cachedActor)
        if (target.name == "grandpa") {
            approachTargetActor(target)
        }
    }

    /**
     * Plays one animation on track 0 without looping. update waits on that track while keeping
     * apart from nearby actors.
     */
    inner class GrandmaBenchAction(val actionName: String) : Action() {
        private val type2 = "action"

        override fun describe(): String {
            return type2
        }

        override fun update(f: Float) {
            separateFromNearbyActors(f)
            waitTrack(0, f)
        }

        override fun start() {
            playAnimation(0, actionName, false)
            if (actionName == "bench/idle" && interactionCount < 2) {
                // The request's sender is the outer script, so replies reach GrandmaBench. The
                // action's priority is converted to Int.
                eventBus.post(Event("interaction_request", this@GrandmaBench, priority.toInt()))
            }
        }
    }

    companion object GrandmaBenchCompanion {
        val benchAnimations = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
    }

    init {
        gravityEnabled = false
        // Grandpa is added to the actors that separateFromNearbyActors keeps apart from.
        nearbyActors.add(gameContext.grandpaActor)
    }
}
