package cat

import app.animal.action.WaitAction
import spine.actor.SpineActor
import app.events.EventBus
import grandma.GrandmaActor
import graphics.math.Vec2
import renlatec.PetCatScript
import app.time.TimeUtils
import app.village.ScriptBase2

class CatProfileBehavior(actor: SpineActor) : CatBehavior(actor), EventBus.Listener<Any> {
    private var interactionTarget: ScriptBase2? = null
    private var interactionResult = 0

    companion object {
	    private val attachOffset = Vec2(135f, 90f)
        val defaultOffset = Vec2(270f, 0f)

        /** Where the cat's skeleton sits in grandma's "cat" slot, relative to her. */
        fun slotOffset(): SlotOffset = SlotOffset(attachOffset)
    }

    /** A slot placement: its position relative to the host. */
    class SlotOffset(private val position: Vec2) {
        fun getPosition(): Vec2 = position
    }

    init {
        isAppearOnLoad = false
    }

    private fun scheduleYawn() {
        // nextInt excludes the upper bound, so the wait is a whole number of seconds from 2 to 9
        // (2000..9000 ms).
        val delayMs = (lazyKey.nextInt(2, 10) * 1000L).toInt()
        addCommand(WaitAction(delayMs))
    }

    private val hostScene: GrandmaActor
        get() = gameContext.grandmaActor

    // Asks other scripts whether they want to interact; a response of 1 starts the petting script.
    private fun handleInteractionRequest(): Boolean {
        // Cleared before dispatch so that a 1 left over from an earlier request cannot start the
        // petting script again.
        interactionResult = 0
        val event = EventBus.Event("interaction_request", this, getEventTarget())
        // Responses arrive through onInteractionResponse while this dispatch runs, so
        // interactionResult is only meaningful after it returns.
        eventBus.post(event)

        if (interactionResult == 1) {
            val target = checkNotNull(interactionTarget)
            val script = PetCatScript(this, target)
            runScript(script)
        }

        // True only when a sub-script is running; onInit then skips the yawn animation.
        return parent != null || pendingCommand != null
    }

    override
    fun onInterrupt() {
        if (isStarted) finish()
    }

    override
    fun onInit() {
        val maxFrame = elapsedTime
        // Once 60 or more time units have elapsed the behavior ends instead of yawning again.
        if (maxFrame >= 60f) {
            if (isStarted) finish()
            return
        }

        if (handleInteractionRequest()) return

        playAnimation("idle/yawns_in_profile")
        scheduleYawn()
    }

    override
    fun onDispose() {
        val profile = getScene().getProfile()
        profile.setTimestamp(TimeUtils.getCurrentTime())
    }

    override
    fun onStop() {
        eventBus.unsubscribe("interaction_response", this)
    }

    override
    fun onStart() {
        eventBus.subscribe("interaction_response", this)
    }

    override fun onEvent(obj: Any) {
	    onInteractionResponse(obj as EventBus.Event)
	}
    

    fun attachCatToSlot() {
        // Ratio of the cat's screen scale to the host's, so the slot offsets below follow the
        // cat's on-screen size. With scale 2.0, dx = (135 + 10) * 2 = 290.
        val scale = actor.screenScale / (hostScene.screenScale)
        val dx = (attachOffset.values[0] + 10f) * scale
        val dy = (attachOffset.values[1] + 28f) * scale

        hostScene.spineObject.attachSkeletonToSlot(
            "cat",
            "cat",
            0f,
            -scale,
            0f,
			0f,
			0f,
            dx,
            dy,
            0f,
            true,
            getView().spineObject
        )

        // The skeleton is now drawn through the host's slot, so the cat's own view is hidden to
        // avoid drawing it twice; detachCatFromSlot reverses both steps.
        getView().setVisible(false)
    }

    fun detachCatFromSlot() {
        hostScene.spineObject.removeSkeletonFromSlot("cat")
        getView().setVisible(true)
    }

    fun isCatHidden(): Boolean = !getView().isVisible

    fun onInteractionResponse(event: EventBus.Event) {
        landscape.renderer.threadController.checkThread()
        // Only "interaction_response" events set the result; the priority field carries the
        // answer, and 1 means start petting.
        if (event.type == "interaction_response") {
            interactionResult = event.priority
            interactionTarget = event.sender
        }
    }

    /** The request's priority field carries the asker's layers. */
    private fun getEventTarget(): Int = layerMask.toInt()

    /**
     * Runs the paired [script]: it takes over the thinking of the cat and its partner until one
     * of them ends, and ends with this behaviour at the latest.
     */
    private fun runScript(script: renlatec.TwoActorScript) {
        pendingCommand = script
        script.start()
    }

    /** The landscape the cat's profile time is kept in. */
    private fun getScene(): landscape2.Landscape = villageLandscape

    private fun landscape2.Landscape.getProfile() = requireInfo()
}
