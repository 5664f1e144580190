/*
 * A dog behavior that sits, lies down and then keeps asking over the event bus whether anything
 * will interact with it. When an answer comes back, it starts a petting script with the human;
 * once elapsedTime reaches 30 it stands up and ends instead. onAttach and onDetach pair the
 * subscription to interaction responses. handleFetchEvent stores each response in shared fields
 * that tryInteraction reads right after posting its request.
 */
package app.behavior

import spine.actor.SpineActor
import app.animal.action.EndAction
import app.animal.action.WaitAction
import app.events.EventBus
import app.time.TimeUtils
import app.village.Character
import app.village.ScriptBase2
import renlatec.DogPetScript

class InteractionAction(val human: Character, dogActor: SpineActor): DogBehavior(dogActor), EventBus.Listener<Any> {
    companion object {
    }

    init {
        isAppearOnLoad = false
    }

    private var eventResult = 0
    private var responseAction: ScriptBase2? = null

    private fun scheduleRandomWait() {
        // Waits a random whole number of seconds converted to ms; for example, a draw of 15 gives
        // a 15000 ms wait.
        addCommand(WaitAction((lazyKey.nextInt(10, 20) * 1000L).toInt()))
    }

    private fun tryInteraction(): Boolean {
        // Reset first so a result from an earlier request cannot start the script; only a response
        // handled before post returns is seen by the check below.
        eventResult = 0
        eventBus.post(EventBus.Event("interaction_request", this, layerMask.toInt()))
        if (eventResult == 1) {
            // A result of 1 needs a stored sender; checkNotNull throws if none was recorded.
            pendingCommand = DogPetScript(this, checkNotNull(responseAction), human)
        }
        // Also true when a pending command was already set before this call.
        if (pendingCommand != null) {
            return true
        }
        return false
    }

    override fun handleFetchEvent(event: EventBus.Event) {
        val threadController = landscape.renderer.threadController
        threadController.checkThread()
        if (event.type == "interaction_response") {
            // The response's priority carries the result code, and its sender is the script to
            // run.
            eventResult = event.priority
            responseAction = event.sender
        }
    }

    override fun onEvent(_event: Any) {
        handleFetchEvent(_event as EventBus.Event)
    }

    override fun onStart() {
        playAnimation("sit/start")
        playAnimation("idle/lie_down")
        val delayS = 0 + lazyKey.nextInt(0,5)
        waitTime((delayS * 1000).toLong())
    }

    override fun onInit() {
        if (elapsedTime >= 30f) {
            playAnimation("idle/getting_up_lie")
            playAnimation("sit/end")
            addCommand(EndAction())
        }
        else {
            if (tryInteraction()) {
                // Pending petting action has been set
                return
            }
            // Nothing interesting for you here, try again later
            scheduleRandomWait()
        }
    }

    override fun onStop() {
        // Records when the dog left, using the same clock as TimeUtils.
        dogActor.lastBenchTime = TimeUtils.getCurrentTime()
    }

    override fun onDetach() {
        eventBus.unsubscribe("interaction_response", this)
    }

    override fun onExtractAI() {
        scheduleRandomWait()
    }

    override fun onAttach() {
        eventBus.subscribe("interaction_response", this)
    }

}
