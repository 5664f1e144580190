/*
 * Moves a man across an avenue along z, interpolating x linearly from startX toward targetX as z
 * runs from startZ to targetZ. onEnter picks the Back or Front armature, finds the nearest man
 * ahead and the next road segment, and subscribes to loop and avenue events that onExit removes.
 * onUpdate alternates between state 1, walking, and state 2, waiting for a car to pass. The walk
 * ends by clamping z to targetZ and finishing, checked each update when paused and on each
 * animation loop otherwise.
 */
package app.creature

import app.scene.RoadSegment
import app.skeleton.Armature
import app.galvira.Avenue
import app.galvira.StreetLink
import app.galvira.StreetLocation
import util.DirectionUtil
import car.StreetCar
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import kotlin.math.abs

class StreetCrossing(man: Man, private val avenue: Avenue): ManScriptBase(man) {
    override fun onEnter() {
        man.setPrevious(null)
        val name = if (man.direction == 3) "Back" else "Front"
        man.body.setAnimationName("walk")
        armature = man.body.selectArmature(name) ?: throw IllegalStateException("Required value was null.")
        startX = man.worldX
        // An unset targetX falls back to startX, keeping x fixed for the whole crossing.
        if (targetX.isNaN()) {
            targetX = startX
        }
        startZ = man.worldZ

        findLeader()
        findStreetAhead()
        man.body.setActive(false)
        man.body.setActive(isPlay())

        armature.addEventListener("loopComplete", loopListener)
        avenue.actorAddedEvent.add(avenueListenerA)
        avenue.actorRemovedEvent.add(avenueListenerB)
    }

    override fun onExit() {
        man.setPrevious(null)
        armature.removeEventListener("loopComplete", loopListener)
        avenue.actorAddedEvent.remove(avenueListenerA)
        avenue.actorRemovedEvent.remove(avenueListenerB)
    }

    fun onVisibilityChanged(visible: Boolean) {
        if (man.isDisposed) return
        updateWalkAnimation()
    }

    @Suppress("unused")
    fun setTargetX(value:Float) {
        targetX = value
    }

    //target z determines the finish position of the advancement
    fun setTargetZ(value:Float) {
        targetZ = value
    }

    override fun onUpdate(dt: Long) {
        if (state == 1) {
            val dz = man.vz * dt
            val nextZ = man.worldZ + dz
            val myPrev = man.getPrevious()
            // The step is taken only if it does not carry the man past his leader: for direction 3
            // nextZ must not exceed the leader's z, for other directions it must stay above it.
            if (myPrev == null || (nextZ > myPrev.worldZ) != (man.direction == 3)) {
                man.worldZ = nextZ
            }
            checkCrossingZ()
            // With startZ 0, targetZ 100 and worldZ 25, f is 0.25 and x lies a quarter of the way
            // from startX to targetX.
            val f = (man.worldZ - startZ) / (targetZ - startZ)
            man.worldX = startX + (targetX - startX)*f

            // Locations null leaves the inside flag unchanged.
            val lookDistance = 30f * man.getLandscapeVectorScale()
            val locations = avenue.locations
            if (locations != null) {
                val n = locations.size
                var inside = false
                for (i in 0 until n) {
                    val location = locations[i] as StreetLocation
                    // Any placed location within the look distance marks the man as inside.
                    if (location.placed && abs(nextZ - location.positionZ) < lookDistance) inside = true
                }
                man.setInside(inside)
            }

            // Paused crossings check the end here, since checkTarget skips them.
            if (paused) {
                snapToTargetZ()
            }
        } else if (state == 2) {
            // The car check is retried once waitTimer drops below zero; checkCarAhead sets a fresh
            // 500 while a car is still too close.
            waitTimer -= dt
            if (waitTimer < 0) {
                resetWaitTimer()
            }
        }
    }

    private fun checkTarget() {
        if (state == 1 && !paused) {
            snapToTargetZ()
        }
    }

    private fun snapToTargetZ() {
        if (targetZ.isNaN()) {
            severe("targetZ is Float.NaN")
            return
        }
        // Direction 4 walks toward lower z, any other direction toward higher z; overshooting
        // targetZ clamps to it and finishes.
        if (man.direction == 4) {
            if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }
        } else {
            if (man.worldZ > targetZ) {
                man.worldZ = targetZ
                finish()
            }
        }
    }


    private fun resetWaitTimer() {
        waitTimer = -1L
        if (waitTimer != -1L) return
        checkCrossingZ()
    }

    private fun checkCrossingZ() {
        val dz = DirectionUtil.sign(man.direction)
        // With a sign of +1, worldZ 10 and stopZ 14 give -4, so the car check runs; while stopZ is
        // NaN the comparison is false and nothing runs.
        val distanceToStop = (man.worldZ - stopZ)*dz
        if (distanceToStop <= 0f) checkCarAhead()
    }

    private fun checkCarAhead() {
        // findStreetAhead sets street and stopZ together, so a reached stop line has a street.
        val street = street ?: throw IllegalStateException("Required value was null.")
        val car = findNearestCar(street)
        if (car != null) {
            // Compares the man's crossing time with the car's arrival: street width 20 plus gap 5
            // over vz 0.05 gives 500, and a car front 30 away at vx 0.1 needs 300, so the man
            // waits.
            val dz = abs(street.endZ - street.startZ)
            val gap = 5f*man.landscapeView.viewScale
            val maxDistance = dz + gap
            val maxTime = abs(maxDistance/man.vz)
            val carDrivingX = DirectionUtil.sign(car.direction)
            val distanceToCar = carDrivingX*(man.worldX - (car.worldX + car.length*carDrivingX/2))
            val timeToCar = abs(distanceToCar/car.vx)
            if (timeToCar < maxTime) {
                setState(2)
                waitTimer = 500L
                return
            }
        }
        // No car arrives in time, so walking resumes and the next street ahead is looked up,
        // skipping this one.
        waitForCar()
    }

    private fun waitForCar() {
        setState(1)
        findStreetAhead()
    }


    /**
     * With direction sign +1, a car at x 100 of length 10 has its front at 105 and rear at 95; a
     * man at x 100 gets distance -5 and minDistance 5, so that car is returned at once. Cars whose
     * rear has also passed are skipped; otherwise the smallest positive distance wins.
     */
    private fun findNearestCar(street: RoadSegment):StreetCar? {
        val actors = street.actors
        val n = actors.size
        var bestDistance = Float.MAX_VALUE
        var car:StreetCar? = null
        for (i in 0 until n) {
            val actor = actors[i] as PhysicsActor
            if (actor !is StreetCar) continue
            val dx = DirectionUtil.sign(actor.direction)
            val zNear = actor.worldX + actor.length*dx/2
            val distance = (man.worldX - zNear)*dx
            if (distance < 0) {
                val minDistance = (man.worldX - (actor.worldX - actor.length*dx/2))*dx
                if (minDistance > 0) return actor
                continue
            }
            if (distance < bestDistance) {
                bestDistance = distance
                car = actor
            }
        }
        return car
    }

    private fun updateWalkAnimation() {
        man.body.setActive(isPlay() && state != 2)
    }


    //if state = 1, walk
    //if state = 2, wait for nearest car
    private fun setState(newState: Int) {
        if (state == newState) return
        state = newState
        updateWalkAnimation()
    }
    private var state = 1



    private lateinit var armature: Armature
    private var street: RoadSegment? = null
    private var stopZ = Float.NaN

    var paused = false


    private var startZ = Float.NaN
    @set:JvmName("setTargetZValue") var targetZ = Float.NaN
    private var startX = Float.NaN
    @set:JvmName("setTargetXValue") var targetX = Float.NaN

    private var waitTimer = -1L

    /**
     * -1 means no slower man is ahead.
     */
    private var yieldZ = -1f

    private val loopListener = LoopCompleteListener(man)
    private val avenueListenerA: ObjectEventListener<Any?> = ObjectEventListener { findLeader() }
    private val avenueListenerB: ObjectEventListener<Any?> = ObjectEventListener { findLeader() }

    private inner class LoopCompleteListener(private val man: Man): ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLoopComplete(event as Event)
        }
        private fun onLoopComplete(e: Event) {
            man.controlPoint()
            // checkTarget may call finish(), so isRunning is checked again after it.
            if (!isRunning) return
            checkTarget()
            if (!isRunning) return
        }
    }

    /**
     * Picks the nearest same-direction man ahead (higher z for direction 3, lower otherwise) as
     * leader, ignoring men at exactly the same z. yieldZ becomes the lowest speed among men ahead
     * whose speed is below man.baseY.
     */
    private fun findLeader() {
        yieldZ = -1f
        var realLeader:Man? = null
        var actors = avenue.actors
        var n = actors.size
        for (i in 0 until n) {
            val next = actors[i] as Man
            if (man === next) continue
            if (man.direction != next.direction) continue
            if (next.worldZ == man.worldZ) continue
            if ((next.worldZ > man.worldZ) == (man.direction == 3)) {
                if (next.speed < man.baseY) {
                    if (yieldZ == -1f || next.speed < yieldZ) {
                        yieldZ = next.speed
                    }
                }
                if (realLeader == null) {
                    realLeader = next
                    continue
                }
                if ((next.worldZ < realLeader.worldZ) == (next.direction == 3)) {
                    realLeader = next
                }
            }
        }
        if (man === realLeader) {
            severe("same man")
        }
        if (realLeader != null) {
            // A leader whose previous chain already holds this man would form a cycle, so it is
            // dropped.
            if (realLeader.findInPreviousMen(man, 0)) {
                severe("myMan prev loop, myMan.z=${man.worldZ}, prev.z=${realLeader.worldZ}")
                realLeader = null
            }
        }
        man.setPrevious(realLeader)
        applyZ()
    }

    /**
     * Chooses the nearest segment other than the current one whose stop line lies ahead: 4 before
     * startZ for direction 3, 4 past endZ otherwise; a walkDistance of 0 still counts. If none
     * matches, street stays null and stopZ NaN.
     */
    private fun findStreetAhead() {
        val myLastStreet = street
        street = null
        var bestDistance = Float.NaN
        stopZ = Float.NaN

        val n = avenue.children.size
        for (i in 0 until n) {
            val link = avenue.children[i] as StreetLink
            if (link.street !is RoadSegment) continue
            val segment = link.street as RoadSegment
            if (myLastStreet === segment) continue
            var stopZ = segment.endZ+ 4
            var walkDistance = actor.worldZ - stopZ
            if (man.direction == 3) {
                stopZ = segment.startZ - 4
                walkDistance = stopZ - actor.worldZ
            }
            if (walkDistance >= 0 && (bestDistance.isNaN() || walkDistance < bestDistance)) {
                this.stopZ = stopZ
                street = segment
                bestDistance = walkDistance
            }
        }
    }

    private fun applyZ() {
        man.speed = man.baseY
        // Speed falls back to man.baseY unless a slower man ahead set yieldZ, and man.updateVz()
        // runs after it.
        if (yieldZ != -1f) man.speed = yieldZ

        man.updateVz()
    }

    companion object
}
