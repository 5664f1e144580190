/*
 * Keeps a Car moving between stops. On start it sometimes sets a random stop location from the
 * car's section and then starts the car. Each "poiStop" event from the car arms a 2–10 s timer,
 * and when it expires the behaviour picks a new stop, or none, and starts the car again. A state
 * event of 2 from the car finishes the behaviour, which removes both listeners.
 */
package app.scene

import app.util.DelayRange
import app.galvira.StreetLocation
import car.ActorStateEvent
import kotlin.random.Random
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent

class CarWaitBehavior(car: Car) : CarComponent(car) {
    companion object {
        private val waitRange = DelayRange(2000f, 10000f)
    }

    private var waitTimer = 0f
    private val waitHandler: (ActorEvent) -> Unit = { _ ->
        waitTimer = waitRange.randomValue()
    }
    private val carEventListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val stateEvent = (value as ActorStateEvent)
            if (stateEvent.state == 2) {
                finish()
            }
        }
    }

    private fun pickTargetStop(): StreetLocation? {
        // Only about one pick in five returns a stop, and a section without entries returns none.
        if (Random.nextFloat() < 0.8) return null
        val entries = checkNotNull(car.section).entries ?: return null
        if (entries.isEmpty()) return null
        val index = (Random.nextFloat() * entries.size).toInt()
        val p = entries[index] as StreetLocation
        return p
    }

    private fun pickNewStop() {
        val stop = pickTargetStop()
        car.setStopTarget(stop)
        car.start()
    }

    override fun doFinish() {
        car.stateEvents.remove(carEventListener)
        car.events.disconnectFunction(waitHandler)
    }

    override fun doStart() {
        car.stateEvents.add(carEventListener)
        car.events.connectFunction(waitHandler)
        val stop = pickTargetStop()
        if (stop != null) {
            car.setStopTarget(stop)
        }
        car.start()
    }

    override fun doTick(delta: Long) {
        // -1 marks an idle timer.
        if (waitTimer == -1f) return
        waitTimer -= delta
        if (waitTimer < 0) {
            waitTimer = -1f
            pickNewStop()
        }
    }

}
