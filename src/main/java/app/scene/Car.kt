/*
 * Runs a street car's traffic behaviour. In state 0 each tick accelerates it toward its cruising
 * speed, and it brakes to stop at a chosen street location or behind the nearest same-direction
 * car ahead. In state 1 timers count down and restart it. start() picks that lead car and
 * subscribes to its state events, so a lead car going back to state 0 schedules this car to follow
 * after a random delay; the next start() and doDispose unsubscribe. A tap makes a moving car pull
 * over for a while, or restarts a stopped one when there is room. Passing a stop target dispatches
 * "poiStop" on events. The class also places the shadow, runs the stage hooks in order and colours
 * the cabin, flasher and beacon.
 */
package app.scene

import color.ColorTransforms
import app.util.DelayRange
import util.DirectionUtil
import app.layers.RandomUtils
import app.math.LampView
import app.galvira.WelriVex
import app.galvira.StreetLocation
import car.ActorStateEvent
import car.StreetCar
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent

abstract class Car(welriVex: WelriVex, symbolName: String) : StreetCar(welriVex, symbolName, 0.85f) {
    companion object {
        /**
         * Milliseconds a tapped car stays stopped, drawn in doTap and loaded into stopTimer once
         * the car has halted.
         */
        private val stopDelayRange = DelayRange(60000f, 90000f)

        // Free space between the bodies of the two cars, measured along car1's direction.
        private fun computeGap(car1: Car, car2: Car): Float {
            val x1: Float
            val x2: Float
            if (car1.direction == 2) {
                x1 = car1.screenX
                x2 = car2.screenX
            } else {
                x1 = car2.screenX
                x2 = car1.screenX
            }
            // Called as computeGap(lead, follower): with direction 2 the lead has the larger x,
            // otherwise the smaller, so the result stays positive while there is free space; e.g.
            // lead at 500, follower at 300, lengths 100 and 80 give 500 - 300 - 50 - 40 = 110.
            return x1 - x2 - car1.length / 2 - car2.length / 2
        }
    }

    /**
     * Set by a tap while driving; tick then aims for speed 0 and, once stopped, loads nextStopTime
     * into stopTimer.
     */
    private var waiting = false
    private var pendingStopPoint: StreetLocation? = null
    /**
     * Nearest same-direction car ahead as of the last start(); carListener sits on its stateEvents
     * and has to be removed before this reference changes or the car is disposed.
     */
    private var leadCar: Car? = null
    private var beaconVisible = false
    @JvmField
    protected var beaconLight: LampView? = null
    @JvmField
    var events = FunctionSignal()
    /**
     * Millisecond countdown run in state 1; -1 means off, and dropping below zero calls start().
     */
    private var stopTimer = -1L
    private var nextStopTime = -1L
    /**
     * X coordinate of the pending stop; NaN means none.
     */
    private var targetX = Float.NaN
    /**
     * Countdown in state 1 that clears soundName when it runs out; -1 means off.
     */
    private var idleTimer = -1L
    /**
     * Scratch list reused by adjustScreenX and cleared at the start of each call.
     */
    private val sortedCars = mutableListOf<Car>()
    // -1 means the flasher lamp uses the plain light transform
    @JvmField
    protected var lampColor = -1
    /**
     * Space kept to the car ahead, fixed in init at 20–100 times the landscape vector scale; e.g.
     * a random 0.5 and scale 2 give (20 + 40) * 2 = 120.
     */
    private var minGap = 0f
    /**
     * adjustScreenX uses this car's value against cars ahead of it and the other car's value
     * against cars behind it.
     */
    private var safetyGap = 0f
    private var tapCount = 0
    private var shadowOffset = 0f

    /**
     * NaN until cruiseSpeed first reads it or the speed setter fills it.
     */
    private var cruise = Float.NaN

    /**
     * Speed the car accelerates to while it drives (state 0), picked once from the car's speed
     * range.
     */
    protected val cruiseSpeed: Float
        get() {
            if (cruise.isNaN()) {
                cruise = RandomUtils.randomFloatInRange(sizeRange)
            }
            return cruise
        }

    /**
     * The car's current sound; a new name plays it once, null clears it.
     */
    var soundName: String? = null
        set(value) {
            field = value
            if (value != null) {
                spawnEffect(value, 1f)
            }
        }

    /**
     * The symbol drawn under the car as its shadow, or null for none.
     */
    var shadowTexture: String? = null

    /**
     * 0 or 1, picked once per car: selects between a car's two sounds or drivers.
     */
    protected val variant = if (Random.nextFloat() < 0.5f) 1 else 0

    /**
     * These properties and the protected getters below forward to state held by the base car
     * class; accentColor and colorIndex2 share rearColorIndex.
     */
    var bodyColor: Int
        get() = colorIndex
        set(value) {
            colorIndex = value
        }

    var accentColor: Int
        get() = rearColorIndex
        set(value) {
            rearColorIndex = value
        }

    var colorIndex2: Int
        get() = rearColorIndex
        set(value) {
            rearColorIndex = value
        }

    var entertainerNames: Array<String>?
        get() = symbolNames
        set(value) {
            symbolNames = value
        }

    protected val tintTransform: FloatArray
        get() = tint

    protected val highlightTransform: FloatArray
        get() = lightTransform

    protected val myWelriVex: WelriVex
        get() = welriVex

    protected val isNight: Boolean
        get() = lightsOn
    /**
     * Registered on the lead car: when the lead reports state 0 while this car is in state 1,
     * stopTimer is armed so this car restarts too, at once with a 20% chance, otherwise within 2
     * s, and in 1% of those cases after 5–15 s instead.
     */
    private val carListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            val stateEvent = (value as ActorStateEvent)
            if (stateEvent.state == 0 && state == 1) {
                if (Random.nextFloat() < 0.2) {
                    stopTimer = 0L
                } else {
                    stopTimer = (2000 * Random.nextFloat()).toLong()
                    if (Random.nextFloat() < 0.01) {
                        stopTimer = ((5 + 10 * Random.nextFloat()) * 1000).toLong()
                    }
                }
            }
        }
    }

    init {
        val vectorScale = landscapeVectorScale
        minGap = (20 + 80 * Random.nextFloat()) * vectorScale
        safetyGap = (50 + 50 * Random.nextFloat()) * vectorScale
        setHeadLightOffset(35f, 12f)
    }

    /**
     * Returns the closest car on the same street and in the same direction that is ahead of this
     * one (larger worldX for direction 2, smaller otherwise), or null; section must be set.
     */
    private fun findLeadCar(): Car? {
        val street = checkNotNull(section).street
        var leadCar: Car? = null
        var minDistance = Float.MAX_VALUE
        for (actor in street.actors) {
            if (actor is Car && this !== actor && direction == actor.direction) {
                val isPositiveDirection = direction == 2
                var dx: Float
                if (actor.worldX > worldX == isPositiveDirection) {
                    dx = abs(actor.worldX - worldX)
                    if (leadCar == null || dx < minDistance) {
                        leadCar = actor
                        minDistance = dx
                    }
                }
            }
        }
        return leadCar
    }

    private fun dispatchPoiStop() {
        val event = ActorEvent("poiStop", this)
        events.dispatch(event)
    }

    /**
     * Clears the tap wait and the restart timer before the base reset; tick relies on this by
     * assigning stopTimer only after it calls resetState.
     */
    override fun resetState() {
        waiting = false
        stopTimer = -1L
        super.resetState()
    }

    /**
     * Moves a proposed x back so this car stays clear of other same-direction cars on the street.
     */
    override fun adjustScreenX(screenX: Float): Float {
        sortedCars.clear()
        val street = checkNotNull(section).street
        var i = 0
        val n2 = street.actors.size
        while (i < n2) {
            val actor = street.actors[i]
            if (actor is Car && this !== actor && direction == actor.direction) {
                val car = actor
                // Keep the list ordered along the direction of travel
                var inserted = false
                val n = sortedCars.size
                for (j in 0 until n) {
                    val sortedCar = sortedCars[j]
                    val isPositiveDirection = car.direction == 2
                    // Each car goes in before the first listed car it is ahead of, so the list
                    // runs from the frontmost car backwards.
                    if (car.worldX > sortedCar.worldX == isPositiveDirection) {
                        sortedCars.add(j, car)
                        inserted = true
                        break
                    }
                }
                if (!inserted) {
                    sortedCars.add(car)
                }
            }
            i++
        }
        val tx = DirectionUtil.directionSign(direction)
        var result = screenX
        var k = 0
        val n = sortedCars.size
        while (k < n) {
            val c = sortedCars[k]
            // gapA > 0 means c is far enough ahead and gapB > 0 means it is far enough behind;
            // otherwise x moves to just behind c. Because the list runs front to back, the moved x
            // is then checked against the cars after it. E.g. tx 1, c at 500, both lengths 100,
            // safetyGap 60 and x 450 give gapA -110 and gapB -210, so x becomes 340.
            val gapA = (c.worldX - result) * tx - (c.length / 2 + length / 2 + safetyGap)
            if (gapA > 0) {
                k++
                continue
            }
            val gapB = (result - c.worldX) * tx - (c.length / 2 + length / 2 + c.safetyGap)
            if (gapB > 0) {
                k++
                continue
            }
            result = c.worldX - tx * (c.length / 2 + length / 2 + safetyGap)
            k++
        }
        return result
    }

    override fun doAdded() {
        super.doAdded()
        // Re-applies the stored beacon flag to the lamp, if one exists yet.
        updateBeaconVisibility()
    }

    /** The car's hooks run as it comes on stage, before the stage add colours the variant's parts they pick. */
    override fun doStageAdded() {
        // The shadow goes in first, at child index 0, so it draws beneath the body that the hooks
        // and base add set up.
        addShadow()
        onDobLoaded(container)
        applyVariant()
        updateEggColors()
        updateLayout()
        super.doStageAdded()
    }

    private fun addShadow() {
        // A missing texture, an existing "shadow" child or a failed sprite lookup each skip the
        // step, so repeated stage adds don't stack shadows.
        val name = shadowTexture ?: return
        if (container.getChildByNameOrNull("shadow") != null) {
            return
        }
        val shadow = welriVex.actorsSpriteTree.createDisplayObject(name) ?: return
        shadow.name = "shadow"
        shadow.y = shadowOffset * landscapeView.getPixelScale() * baseScale
        container.addChildAt(shadow, 0)
    }

    /**
     * Hooks run each time the car comes on stage, in this order.
     */
    protected open fun onDobLoaded(dob: DisplayObject) {}

    protected open fun applyVariant() {}

    protected open fun updateEggColors() {}

    protected open fun updateLayout() {}

    /**
     * The setters below are aliases for the base car's headlight, length, size, size-range and
     * beacon setters.
     */
    protected fun getTapCount(): Int = tapCount

    protected fun setOffset(x: Float, y: Float) = addHeadLight(x, y)

    protected fun setPosition(x: Float, y: Float) = addHeadLight(x, y)

    protected fun setLightOffset(x: Float, y: Float) = addHeadLight(x, y)

    protected fun setTailLightOffset(x: Float, y: Float) = setHeadLightOffset(x, y)

    protected fun setCarWidth(value: Float) = setLength(value)

    protected fun setSpeed(value: Float) = setSize(value)

    protected fun setAcceleration(min: Float, max: Float) = setSizeRange(min, max)

    protected fun setEmergency(value: Boolean) = setBeaconVisible(value)

    protected fun setShadowOffset(value: Float) {
        shadowOffset = value
    }

    /**
     * The car's own sound for a tap: the current sound name, if any.
     */
    protected open fun playSound() {
        val name = soundName ?: return
        spawnEffect(name, 1f)
    }

    protected fun playSound(name: String, volume: Float = 1f) = spawnEffect(name, volume)

    protected fun playSoundWithVolume(name: String, volume: Float) = spawnEffect(name, volume)

    protected fun playSoundFile(name: String) = spawnEffect(name, 1f)

    protected fun playVoice(name: String, volume: Float) = spawnEffect(name, volume)

    override fun doDispose() {
        if (leadCar != null) {
            // Unsubscribing keeps the lead car from calling back into a disposed car.
            leadCar!!.stateEvents.remove(carListener)
        }
        super.doDispose()
    }

    override fun onTapped() {
        super.onTapped()
        playSound()
    }

    override fun doTap(e: InputEvent) {
        tapCount++
        super.doTap(e)
        // A moving car pulls over: tick aims for speed 0 and, once the car is stopped, keeps it
        // stopped for 60–90 s.
        if (state == 0) {
            waiting = true
            nextStopTime = RandomUtils.randomFloatInRange(stopDelayRange).toLong()
        }
        if (state == 1) {
            val leadCar = leadCar
            // A stopped car restarts on a tap unless its lead is also stopped within minGap.
            if (leadCar != null && leadCar.state == 1 && computeGap(leadCar, this) <= minGap) {
                return
            }
            start()
        }
    }

    protected open fun applyLightTransform(dob: DisplayObject) {
        dob.setColorTransform(lightTransform)
    }

    fun setBeaconVisible(visible: Boolean) {
        // An unchanged flag returns early, so the lamp isn't refreshed for nothing.
        if (this.beaconVisible == visible) {
            return
        }
        this.beaconVisible = visible
        updateBeaconVisibility()
    }

    fun setStopTarget(x: StreetLocation?) {
        val scale = landscapeView.getScale()
        // Any earlier target is dropped first, so null or a location that is too close both leave
        // no target.
        pendingStopPoint = null
        targetX = Float.NaN
        if (x == null) {
            return
        }
        val directionSign = directionSign
        // Only locations beyond a point 50 scaled units ahead are accepted; e.g. sign 1, screenX
        // 100 and scale 1 put the anchor at 150, so a location at 200 becomes the target and one
        // at 120 leaves none.
        val anchorX = screenX + 50.0f * scale * directionSign
        val deltaX = x.coordinate - anchorX
        if (deltaX * directionSign > 0) {
            pendingStopPoint = x
            targetX = x.coordinate
        }
    }

    protected fun updateBeaconColor() {
        val beacon = beaconLight
        if (beacon != null) {
            ColorTransforms.copy(lightTransform, beacon.rayColorTransform)
            beacon.refresh()
        }
    }

    protected fun updateBeaconVisibility() {
        if (beaconLight == null) {
            return
        }
        beaconLight!!.setVisible(beaconVisible)
        if (beaconVisible) {
            updateBeaconColor()
        }
    }

    override fun start() {
        super.start()
        // The listener moves from the old lead to the new one, so only the current lead's state
        // changes arm stopTimer.
        if (leadCar != null) {
            leadCar!!.stateEvents.remove(carListener)
        }
        leadCar = findLeadCar()
        if (leadCar != null) {
            leadCar!!.stateEvents.add(carListener)
        }
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        var waitingForLead = false
        val vectorScale = landscapeVectorScale
        var targetSpeed: Float
        var acceleration: Float
        when (state) {
            0 -> {
                targetSpeed = cruiseSpeed
                acceleration = stepSize
                val dir = directionSign
                val curX = screenX
                if (waiting) {
                    targetSpeed = 0f
                }
                if (!java.lang.Float.isNaN(targetX)) {
                    val distance = (targetX - curX) * dir
                    // Once past the target the car resets, drops the target and fires poiStop,
                    // which CarWaitBehavior listens for.
                    if (distance < 0.0f) {
                        resetState()
                        pendingStopPoint = null
                        targetX = Float.NaN
                        dispatchPoiStop()
                        return
                    }
                    // v²/2d is the deceleration that stops exactly at the target. It takes over
                    // when stopping at the normal rate needs more than the distance left; e.g. vx
                    // 2, acceleration 0.1 and distance 10 need 20 units, so the car brakes at 0.2
                    // toward a creeping speed.
                    val requiredAccel = (vx * vx / distance / 2)
                    if (distance < vx * vx / acceleration / 2) {
                        targetSpeed = min(targetSpeed, 0.01f * vectorScale)
                        acceleration = requiredAccel
                    }
                }
                val leadCar = leadCar
                if (leadCar != null) {
                    val gap = computeGap(leadCar, this)
                    val relVel = vx - leadCar.vx
                    val relVelSq = relVel * relVel
                    // Distance needed to cancel the closing speed at the current rate; added to
                    // minGap, it decides when to follow the lead.
                    val brakingDist = (relVelSq / acceleration / 2)
                    // Close enough to the car ahead that we have to follow its speed
                    if (gap <= minGap + brakingDist) {
                        targetSpeed = min(targetSpeed, leadCar.vx)
                        val available = gap - minGap
                        if (relVel > 0 && brakingDist > available) {
                            // If that distance exceeds the space left, braking is raised to close
                            // the gap in exactly that space; e.g. relVel 1, minGap 30, gap 33 and
                            // acceleration 0.1 give brakingDist 5 > 3, so acceleration becomes
                            // about 0.17. With no space left, relVel itself is used.
                            acceleration = if (available > 0) relVelSq / available / 2 else relVel
                        }
                        // Marks a slowdown caused by a lead car that has itself stopped.
                        if (targetSpeed <= vx && leadCar.state == 1) {
                            waitingForLead = true
                        }
                    }
                }
                accelerateTowards(deltaMs.toFloat(), targetSpeed, acceleration)
                move(deltaMs.toFloat())
                // Once practically at rest the car resets. A tap wait loads its delay after
                // resetState, which sets stopTimer to -1, while a stop behind a stopped lead arms
                // idleTimer instead.
                if (abs(vx) < 0.0001f * vectorScale) {
                    if (waiting) {
                        resetState()
                        stopTimer = nextStopTime
                    } else if (waitingForLead) {
                        idleTimer = ((1000 + 5 * Random.nextFloat()) * vectorScale).toLong()
                        resetState()
                    }
                }
            }
            1 -> {
                // In state 1 the two countdowns run independently, and either may be -1.
                if (idleTimer != -1L) {
                    idleTimer -= deltaMs
                    if (idleTimer < 0L) {
                        idleTimer = -1L
                        soundName = null
                    }
                }
                if (stopTimer != -1L) {
                    stopTimer -= deltaMs
                    if (stopTimer < 0) {
                        stopTimer = -1L
                        start()
                    }
                }
            }
            else -> {}
        }
        // The beacon animates only while it is visible.
        if (beaconLight != null) {
            if (beaconLight!!.isVisible()) {
                beaconLight!!.tick(deltaMs)
            }
        }
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()
        // The cabin is coloured through applyLightTransform, which subclasses can override.
        var cabin = container.getChildByNameOrNull("cabin")
        if (cabin != null) {
            applyLightTransform(cabin)
        }
        var flasher = container.getChildByNameOrNull("flasher")
        if (flasher != null && flasher.isVisible()) {
            var flasherBG: DisplayObject? = null
            var flasherLight: DisplayObject? = null
            // A flasher that isn't a container, or has no "body" child, is coloured as a whole; a
            // "lamp" child gets its own transform.
            if (flasher is DisplayObjectContainer) {
                flasherBG = flasher.getChildByNameOrNull("body")
                flasherLight = flasher.getChildByNameOrNull("lamp")
            }
            (flasherBG ?: flasher).setColorTransform(bodyTransform)
            if (flasherLight != null) {
                var cf = lightTransform
                // With lampColor set, tint is overwritten with that colour and multiplied by the
                // body transform, and cf then refers to that same tint array.
                if (lampColor != -1) {
                    cf = tint
                    ColorTransforms.setColor(cf, lampColor)
                    ColorTransforms.multiply(tint, bodyTransform)
                }
                flasherLight.setColorTransform(cf)
            }
        }
        if (beaconLight != null) {
            updateBeaconColor()
        }
    }

    /**
     * The speed the car cruises at while it drives (state 0); setting it replaces the one picked
     * from its speed range.
     */
    var speed: Float
        /**
         * JvmName keeps these accessors from clashing with the protected setSpeed(Float), which
         * has the same JVM signature but sets size.
         */
        @JvmName("getCruisingSpeed") get() = cruiseSpeed
        @JvmName("setCruisingSpeed") set(value) {
            cruise = value
        }
}
