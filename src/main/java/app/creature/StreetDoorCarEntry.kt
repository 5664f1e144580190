/*
 * Scripts a man moving between a street door and a car that stops there, then restarts the car and
 * finishes. With entryMode 1 the script starts at the car: the car is created at once, and the man
 * appears at its depth, walks back to the door and goes in through a door script. With any other
 * mode the script starts at the door: after short random delays the man comes out through the door
 * script and the car is called. Once both are done he walks to the car's depth and is removed.
 * phase drives onUpdate: 1 is waiting on timers, 2 is walking and 4 is the wait before the car
 * restarts.
 */
package app.creature

import app.scene.Car
import random.RandomSource
import script.Script
import app.galvira.StreetDoorLocation
import app.galvira.DoorScript as StreetDoorScript
import app.galvira.WelriVex
import app.galvira.StreetLocation
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import app.galvira.StreetBase
import app.galvira.StreetPlacement
import app.scene.RoadSegment
import rs.core.event.FunctionSignal

class StreetDoorCarEntry(private var man: Man, private val doorLocation: StreetDoorLocation, private val entryMode: Int) : Script() {
    private var phase = 0
    private lateinit var car: Car
    /**
     * Guards onDispose, since car is lateinit and reading it before startCar has run would throw.
     */
    private var carListenerAttached = false
    private var walkReady = false
    private var doorReady = false
    /**
     * These delays are counted down in milliseconds by onUpdate; 0 or below means the timer is
     * idle.
     */
    private var walkDelayMs = 0f
    private var fallbackDelayMs = 0f
    private var carDelayMs = 0f
    private var exitDelayMs = 0f
    /**
     * baseWorldY and startScale apply at startWorldZ, while startWorldY and endScale apply at
     * targetWorldZ; phase 2 interpolates between the two ends.
     */
    private var startWorldZ = 0f
    private var targetWorldZ = 0f
    private var baseWorldY = 0f
    private var startWorldY = 0f
    private var startScale = 0f
    private var endScale = 0f
    /**
     * Captured once, so exitListener is added to and removed from the same events object.
     */
    private val welriVex: WelriVex = man.welriVex



    /**
     * Only valid while the man is still a child of WelriVex; the exception guards against
     * disposing a man already removed.
     */
    private fun removeManFromStreet() {
        if (!man.welriVex.checkActorParent(man)) {
            throw RuntimeException("Man doesn't belong to WelriVex")
        }
        man.welriVex.removeActor(man)
        man.dispose()
        phase = 4
        exitDelayMs = randomDelay()
    }

    private fun onActorCreated() {
        // Runs on the car's event: mode 1 places the man at the car, and any other mode marks the
        // car side ready.
        if (entryMode == 1) {
            removeCarEntry()
            return
        }
        doorReady = true
        startWalkIfReady()
    }

    private fun randomDelay(): Float {
        // The delay is (2f + 0.5) seconds in ms: f = 0.25 gives 1000, and a float in [0,1) gives
        // 500 up to under 2500.
        return ((2 * RandomSource.nextFloat() + 0.5) * 1000).toFloat()
    }

    private fun startCar() {
        val carManager = man.welriVex.carManager!!
        val newCar = carManager.factory.createCar()
        car = newCar
        carListenerAttached = true
        val start = StreetLocation()
        // The car starts on the first lane of the door's road, heading in direction 1, and is told
        // to stop at the door location.
        start.setLane(checkNotNull(doorLocation.road).getLanes()[0])
        start.direction = 1
        newCar.adjustScreenX(start)
        newCar.setStopTarget(doorLocation)
        // The car's event reaches onActorCreated through actorFactory.
        newCar.events.addFunction(actorFactory)
        newCar.start()
    }

    private fun placeManAtDoor() {
        phase = 2
        startWorldZ = man.getWorldZ()
        // The walk ends at the car's depth plus 0.1.
        targetWorldZ = car.getWorldZ() + 0.1f
        man.getVisual().setAnimation("walk")
        man.getVisual().play()
        man.getVisual().setLooping(true)
        man.setWalkReady(true)
        man.setInside(false)
        startScale = man.getScale()
    }

    private fun enterDoor() {
        // Both modes report back through carEventListener. Mode 1 keeps the man's current depth as
        // the door walk target; the other mode puts him at the door and walks him to entrance z
        // minus 1.
        val doorScript = StreetDoorScript(doorLocation, man)
        if (entryMode == 1) {
            man.direction = 3
            doorScript.walkScript.targetZ = man.getWorldZ()
            doorScript.onFinish.add(carEventListener)
            runSubScript(doorScript)
            return
        }
        man.setLocation(doorLocation)
        man.direction = 4
        doorScript.walkScript.targetZ = checkNotNull(doorLocation.entrance).z - 1
        doorScript.onFinish.add(carEventListener)
        runSubScript(doorScript)
    }

    private fun removeCarEntry() {
        phase = 2
        startScale = man.getScale()
        // The walk runs from the car (targetWorldZ, endScale, startWorldY) toward startWorldZ at
        // entrance z minus 1; the man is re-added to WelriVex if he is not already its child.
        startWorldZ = checkNotNull(doorLocation.entrance).z - 1f
        targetWorldZ = car.getWorldZ() + 0.1f
        man.resetState()
        man.setWorldX(doorLocation.x)
        man.setWorldZ(targetWorldZ)
        man.setWorldY(startWorldY)
        man.setScale(endScale)
        man.direction = 3
        man.getVisual().setFacing("Back")
        man.getVisual().setAnimation("walk")
        man.getVisual().play()
        man.getVisual().setLooping(true)
        if (!man.welriVex.checkActorParent(man)) {
            man.welriVex.addActor(man)
        }
    }

    private fun tryOpenDoor() {
        // A busy door is retried 5 s later through fallbackDelayMs while in phase 1.
        if (!doorLocation.isBusy) {
            enterDoor()
            return
        }
        fallbackDelayMs = 5000f
    }

    private fun startWalkIfReady() {
        // Both the door script and the car must report before the man walks to the car; whichever
        // reports second starts the walk.
        if (walkReady && doorReady) {
            placeManAtDoor()
        }
    }

    fun getEntryMode(): Int {
        return entryMode
    }

    /**
     * Tolerates any phase: the car listener and the man's WelriVex membership are checked before
     * removal.
     */
    protected override fun onDispose() {
        welriVex.events.remove(exitListener)
        if (carListenerAttached) {
            car.events.removeFunction(actorFactory)
            carListenerAttached = false
        }
        if (man.welriVex.checkActorParent(man)) {
            man.welriVex.removeActor(man)
        }
        if (!man.isDisposed()) {
            man.dispose()
        }
    }

    protected override fun onStart() {
        welriVex.events.add(exitListener)
        val landscapeVectorScale = man.getLandscapeVectorScale()
        phase = 1
        baseWorldY = 0f
        startWorldY = (20 * landscapeVectorScale).toFloat()
        endScale = man.getScale() * 0.7f
        if (entryMode == 1) {
            startCar()
            return
        }
        walkDelayMs = 1 * RandomSource.nextFloat() * 1000f
        carDelayMs = 1 * RandomSource.nextFloat() * 1000f
    }

    protected override fun onUpdate(l: Long) {
        val i = phase
        // In mode 1 only fallbackDelayMs can be active here, because walkDelayMs and carDelayMs
        // stay 0.
        if (i == 1) {
            if (walkDelayMs > 0f) {
                walkDelayMs -= l
                if (walkDelayMs <= 0f) {
                    tryOpenDoor()
                }
            }
            if (carDelayMs > 0f) {
                carDelayMs -= l
                if (carDelayMs <= 0f) {
                    startCar()
                }
            }
            if (fallbackDelayMs > 0f) {
                fallbackDelayMs -= l
                if (fallbackDelayMs <= 0f) {
                    tryOpenDoor()
                }
            }
            return
        }
        if (i == 2) {
            // step is man.vz times the elapsed ms. Direction 3 stops at startWorldZ and returns to
            // phase 1 to open the door; direction 4 stops at targetWorldZ and removes the man.
            val step = man.vz * l
            var newWorldZ = man.getWorldZ() + step
            if (man.direction == 3) {
                if (newWorldZ >= startWorldZ) {
                    phase = 1
                    tryOpenDoor()
                    newWorldZ = startWorldZ
                }
            } else if (man.direction == 4) {
                if (newWorldZ <= targetWorldZ) {
                    phase = 3
                    man.getVisual().stop()
                    removeManFromStreet()
                    return
                }
            }
            val worldZ = man.getWorldZ()
            val fromZ = startWorldZ
            // Progress is 0 at startWorldZ and 1 at targetWorldZ, taken from the z before this
            // step: going from 10 to 4 with worldZ 7 gives 0.5, which puts worldY halfway to
            // startWorldY and scale halfway to endScale.
            val progress = (worldZ - fromZ) / (targetWorldZ - fromZ)
            val fromY = baseWorldY
            man.setWorldY(fromY + (startWorldY - fromY) * progress)
            val fromScale = startScale
            man.setScale(fromScale + (endScale - fromScale) * progress)
            man.setWorldZ(newWorldZ)
        }
        // This check follows the phase 2 block, but removeManFromStreet is followed by a return,
        // so the wait starts on the next update.
        if (phase == 4) {
            exitDelayMs = exitDelayMs - l
            if (exitDelayMs <= 0f) {
                phase = 1
                // The car may already be disposed by this point.
                if (!car.isDisposed()) {
                    car.start()
                }
                finish()
            }
        }
    }

    /**
     * Any WelriVex event cancels this script.
     */
    private val exitListener = object : ObjectEventListener<Any> {
        override fun onEvent(o: Any) {
            this@StreetDoorCarEntry.cancel()
        }
    }
    private val carEventListener = object : ObjectEventListener<Any> {
        // A cancelled door script is ignored. Otherwise mode 1 goes straight to the exit wait, and
        // any other mode marks the door side ready.
        private fun onDoorScriptEvent(value: Script.ScriptEvent) {
            val doorScript = value.script as StreetDoorScript
            if (doorScript.isCancelled) {
                return
            }
            if (getEntryMode() == 1) {
                phase = 4
                exitDelayMs = randomDelay()
                return
            }
            walkReady = true
            startWalkIfReady()
        }

        override fun onEvent(o: Any) {
            onDoorScriptEvent(o as Script.ScriptEvent)
        }
    }
    /**
     * Held in a field so that removeFunction disconnects the same function object that addFunction
     * connected.
     */
    private val actorFactory: (ActorEvent) -> Unit = { _ -> onActorCreated() }

    companion object
}

/** The car lanes of a road; the streets doors stand on are road segments. */
private fun StreetBase.getLanes(): Array<StreetPlacement> = (this as RoadSegment).lanes

private fun <T> FunctionSignal.addFunction(f: (T) -> Unit) {
    connectFunction(f)
}

private fun <T> FunctionSignal.removeFunction(f: (T) -> Unit) = disconnectFunction(f)

/**
 * Puts the car on the location's lane (StreetCar.setLocation), its x kept clear of the cars there;
 * a location with no x and no edge makes it drive in at the lane's edge.
 */
private fun Car.adjustScreenX(location: StreetLocation) {
    if (location.positionX.isNaN() && location.anchor == -1) location.anchor = 1
    setLocation(location)
}
