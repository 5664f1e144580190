/*
 * Runs one motor vessel that crosses its sea lane and sounds a horn now and then. doAttachDob
 * clones the vessel symbol into the lane's layer inside a BoatActor. launchVessel sets depth,
 * direction and speed, and builds a HorizontalClampScript mover that the stage ticker advances
 * each frame. A schedule timer plays the horn and rearms itself while the landscape plays, and the
 * name "seasideMotorVesselHorn" plays it on demand. Stage or light updates retint the body by
 * depth and show the light child only at night.
 */
package seaside.objects

import app.layers.RandomUtils
import app.time.DelayTimer
import app.time2.NameHashes
import landscape4.UpdateDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.HorizontalClampScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script.Script

class MotorVesselPart(private val index: Int) : LandscapePart() {
    private val moverListener: Script.Listener = VesselMoverListener()
    private val timeListener: ObjectEventListener<Any?> = MotorVesselTimeListener()
    private val scheduleListener: ObjectEventListener<Any?> = VesselScheduleListener()
    private var boat: BoatActor? = null
    private var mover: HorizontalClampScript? = null
    /**
     * Set by the first horn; from then on waits are drawn from the longer range.
     */
    private var hornPending: Boolean = false
    /**
     * The initial 1000 ms delay is replaced by scheduleNextHorn before every start.
     */
    private val scheduleTimer = DelayTimer(10 * 100L, 1)

    private inner class VesselScheduleListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTick(value as DelayTimer)
        }

        private fun onTick(timer: DelayTimer) {
            playHorn()
            scheduleNextHorn()
        }
    }

    private inner class VesselMoverListener : Script.Listener {
        override fun onFinish(script: Script) {
            val mover = mover ?: error("Required value was null.")
            // Only onDetach cancels the private mover, so only a crossing that ends by itself
            // reaches the parent.
            if (mover.cancelled) return
            (parent as SeagullsPart).removeSeagull(this@MotorVesselPart)
        }
    }

    private inner class MotorVesselTimeListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTick((value as Number).toLong())
        }

        private fun onTick(time: Long) {
            val tt = context.stage.ticker.time
            // A tick before launchVessel has set the mover throws.
            mover?.tick(context.stage.ticker.deltaMs) ?: error("Required value was null.")
        }
    }

    companion object {
    }

    private fun randomOffset(): Float {
        var x = RandomUtils.randomFloat(2f, 4f)
        if (RandomSource.nextFloat() < 0.5) x = -x
        return x
    }

    private fun playHorn() {
        hornPending = true
        val stageWidth = view.stageWidth()
        val sounds = (parent as SeagullsPart).soundPool
        val boat = checkNotNull(boat)
        // Pan runs from -1 at the left edge to 1 at the right: on an 800 wide stage, screenX 200
        // gives 200 / 800 * 2 - 1 = -0.5.
        val xx = boat.screenX / stageWidth * 2f - 1
        sounds.startSound("core/motor_vessel_horn-01", 1f, xx, 0)
    }

    private fun updateSnowAndLight() {
        val boat = checkNotNull(boat)
        val dob = container
        val dobMc = dob.getChildByName("dob") as DisplayObjectContainer
        val body = dobMc.getChildByName("body")
        applyColorTransform3(body, boat.worldZ, "snow")
        val lightHash = NameHashes.hash("light")
        // Vessels without a light child keep only the body tint; otherwise the light shows,
        // tinted, only at night.
        val light = dobMc.children.firstOrNull { it.nameHash == lightHash } ?: return
        val needLight = context.light.isNightTime()
        light.isVisible = needLight
        if (!needLight) return
        applyColorTransform3(light, boat.worldZ, "light")
    }

    private fun scheduleNextHorn() {
        val needed = isLandscapePlaying()
        // Stopping first leaves no timer running while the landscape is paused.
        scheduleTimer.stop()
        if (!needed) return
        // Before any horn the wait is 0 to 120 s, after one 120 to 300 s; a 2% chance overrides
        // either with 1 s. A 150.5 s draw becomes 150500 ms.
        val delayS = if (hornPending) {
            RandomUtils.randomFloat(120f, 300f)
        } else {
            RandomUtils.randomFloat(0f, 120f)
        }

        var d = (delayS * 1000).toLong()
        if ((RandomSource.nextFloat() < 0.02f)) d = 1000L
        scheduleTimer.delay = d
        scheduleTimer.cancel()
        scheduleTimer.start()
    }

    fun launchVessel(random: Boolean = false) {
        val vs = viewScale
        val lane = Sea.channels[index]
        val x : Float
        val z: Float = RandomUtils.randomFloat(lane.minZ, lane.maxZ)
        val boat = checkNotNull(boat)
        boat.worldZ = z
        boat.reflectZ()
        // An offset of 2 to 4 with a random sign gives a vx of 40 to 80 times viewScale in either
        // direction.
        boat.setSpeedFactor(randomOffset() * vs)
        updateSnowAndLight()
        // A random launch places the boat anywhere in the lane; otherwise it starts half its width
        // beyond the edge it moves away from, e.g. minX 0 and width 100 put a right-moving boat at
        // -50 at scale 1.
        if (random) {
            x = RandomUtils.randomFloat(lane.minX, lane.maxX) * vs
        } else if (boat.vx > 0) {
            x = lane.minX * vs - boat.width / 2
        } else {
            x = lane.maxX * vs + boat.width / 2
        }
        boat.screenX = x
        boat.worldY = Sea.beaconY * vs
        val mover = HorizontalClampScript(boat).also { this.mover = it }
        mover.startX = lane.minX * vs
        mover.endX = lane.maxX * vs
        mover.onFinishCallback = moverListener
        mover.setPlay(isLandscapePlaying())
        mover.start()
        boat.isVisible = true
    }

    override fun doAttachDob() {
        val seaPart = (parent as SeagullsPart).sea
        val boatLayer = seaPart.channelSprites[index]
        // A copy: the tree's vessel stays for the next seagull, as a removed seagull takes its dob along.
        val objectDob = DisplayUtil.cloneDisplayObject(this.requireDob("MotorVessel"))
        objectDob.name = "dob"
        val vessel = BoatActor(objectDob)
        boatLayer.addChild(vessel)
        vessel.setScale(2f)
        vessel.setProjector(seaPart.physics)
        fallbackDob = vessel
        dob = vessel
        boat = vessel
    }

    override fun onDetach() {
        val timeListener = timeListener
        context.stage.ticker.onTick.remove(timeListener)
        mover?.cancel()
        mover = null
        scheduleTimer.tickEvent.remove(scheduleListener)
        scheduleTimer.stop()
    }

    override fun onUpdate(delta: UpdateDelta) {
        if ((delta.stageChanged || delta.lightChanged)) {
            updateSnowAndLight()
        }
    }

    override fun onVisibleChanged(v: Boolean) {
        mover?.setPlay(v)
    }

    override fun matchesName(name: String?): Boolean {
        // This name sounds the horn at once; any other name is reported as unmatched.
        if (name == "seasideMotorVesselHorn") {
            playHorn()
            return true
        }
        return false
    }

    override fun onAttachShallow() {
        scheduleTimer.tickEvent.add(scheduleListener)
        scheduleNextHorn()
        context.stage.ticker.onTick.add(timeListener)
    }

}
