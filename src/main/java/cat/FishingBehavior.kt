/*
 * Runs the cat's fishing scene and talks to a bucket station over the event bus. It subscribes to
 * three event types in onStart and unsubscribes in onStop and standUpAndFinish. onEnter sits the
 * cat and only then sets bucketReady; from that point handleInteraction accepts responses and
 * success events, except while the fishing flag is raised around the steal and eat clips. onInit
 * picks the path: stand up and end when no fishing event is active, otherwise either try the
 * bucket, run the full fishing sequence or just sit and wait.
 */
package cat

import app.animal.action.EndAction
import app.animal.action.PlayAnimationAction
import app.events.EventBus
import app.walk.MapTarget
import app.time.TimeUtils
import util.DirectionUtil
import app.village.ScriptBase2
import kotlin.random.Random
import renlatec.FishingSleepScript
import renlatec.afterCue
import rs.core.print
import spine.actor.SpineActor

class FishingBehavior(actor: SpineActor) : CatBehavior(actor), EventBus.Listener<Any> {
    companion object {
    }

    private var bucketReady = false
    private var fishing = false
    /**
     * Filled in by handleInteraction from the response's priority; 1 means the bucket accepted.
     */
    private var interactionResult = 0
    private var bucketStation: ScriptBase2? = null

    init {
        isAppearOnLoad = false
    }

    override fun onExit() {
        gameContext.catActor.pose = CatPose.STAND
    }

    override fun onInit() {
        if (!eventBus.hasEvent("fishing")) {
            standUpAndFinish()
            return
        }

        if (eventBus.hasEvent("fishing_sleep")) {
            val now = TimeUtils.now()
            // The sleeping branch is used only once more than 60000 ms (one minute) have passed
            // since lastSceneTime, which startFishing resets; then the bucket and fishing paths
            // have even odds.
            if (now - gameContext.catActor.lastSceneTime > 60000L) {
                if (Random.nextFloat() < 0.5f) {
                    tryInteractWithBucket()
                    return
                }
                startFishing()
                return
            }
        }
        playAnimation("sit/default")
        waitTime(1000L)
    }

    private fun startFishing() {
        // These two callbacks surround the steal and eat clips, so handleInteraction ignores
        // events between them, and the timestamp restarts the one-minute gate.
        enqueueCallback {
            fishing = true
            gameContext.catActor.lastSceneTime = TimeUtils.now()
        }
        playAnimation("scene/fisher/to_bucket")
        playAnimation("scene/fisher/fishing_steal")
        playAnimation("scene/fisher/eat_fish")
        enqueueCallback {
            // After eating, the cat turns to face the opposite way and stands.
            directionIndex = DirectionUtil.opposite(directionIndex)
            gameContext.catActor.pose = CatPose.STAND
            fishing = false
        }
        val sitRandomBehavior = SitRandomBehavior(spineActor)
        // Turned off so the following sit-random step goes straight to sitting or lying instead of
        // idling on its feet.
        sitRandomBehavior.setRandomisePose(false)
        afterCue(sitRandomBehavior)
        addCommand(MapTarget.Arrival(directionIndex).apply {
            setStopAtEnd(true)
        })
        addCommand(ChangePoseBehavior(CatPose.SIT))
    }

    private fun tryInteractWithBucket(): Boolean {
        // the response is delivered through onEvent while the request is posted
        interactionResult = 0
        eventBus.post(
            EventBus.Event("interaction_request", this, this@FishingBehavior.layerMask.toInt())
        )
        val result = interactionResult
        if (result == 1) {
            // An accepted response also sets bucketStation, and checkNotNull throws if it did not.
            val bucket = checkNotNull(bucketStation)
            playAnimation("scene/fisher/to_bucket")
            enqueueCallback {
                // The sleep script is handed over only after the walk-to-bucket clip has been
                // queued.
                pendingCommand = FishingSleepScript(this, bucket)
            }
            return true
        }
        return false
    }

    override fun onEvent(event: Any) {
        // Throws ClassCastException for anything other than an EventBus.Event.
        handleInteraction(event as EventBus.Event)
    }

    fun handleInteraction(event: EventBus.Event) {
        // Events are dropped until the sit pose from onEnter has been reached and while the
        // fishing sequence runs.
        if (!bucketReady || fishing) {
            return
        }
        // Subscribed "fishing" events match no branch here and change nothing.
        when (event.type) {
            "interaction_response" -> {
                interactionResult = event.priority
                bucketStation = event.sender
            }

            "fishing_success" -> {
                print("cat, event: ${event.type}")
                // The current command is removed and the success clip is set as the state, queued.
                removeCmd()
                val action = PlayAnimationAction("scene/fisher/fishing_success").apply {
                    isQueued = true
                }
                setState(action)
            }
        }
    }

    private fun standUpAndFinish() {
        // The listener is unsubscribed before the stand and end commands are added, so no bus
        // event reaches the behaviour while they run.
        eventBus.unsubscribeFromAll(this)
        addCommand(ChangePoseBehavior(CatPose.STAND))
        addCommand(EndAction())
    }

    override fun onStop() {
        eventBus.unsubscribeFromAll(this)
    }

    override fun onStart() {
        eventBus.subscribe("interaction_response", this)
        eventBus.subscribe("fishing", this)
        eventBus.subscribe("fishing_success", this)
    }

    override fun onEnter() {
        addCommand(ChangePoseBehavior(CatPose.SIT))
        enqueueCallback {
            bucketReady = true
        }
    }

}
