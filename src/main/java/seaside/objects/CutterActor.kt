/*
 * Runs one cutter boat that crosses a sea lane once and then asks SeaPart to release it.
 * Attachment clones the cutter sprite into the lane's layer, wraps it in a BoatActor and hooks the
 * stage ticker. launchCutter then sets depth, speed and height, and builds a HorizontalClampScript
 * mover with the motor loop as its effect. Each ticker frame advances the mover by the frame
 * delta, visibility pauses or resumes it, and stage or light updates reapply the snow tint by
 * depth.
 */
package seaside.objects

import app.layers.RandomUtils
import app.task.SoundInstance
import app.task.SoundPool2
import landscape4.UpdateDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.HorizontalClampScript
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureDisplayObject
import script.Script

class CutterActor(private val index: Int) : LandscapePart() {
    private val moverListener: Script.Listener = object : Script.Listener {
        override fun onFinish(script: Script) {
            val mover = mover ?: error("Required value was null.")
            // The mover is private and only onDetach cancels it, so only a crossing that ends by
            // itself releases the cutter.
            if (mover.cancelled) return
            (parent as SeaPart).releaseCutter(this@CutterActor)
        }
    }
    private val timeListener: ObjectEventListener<Any?> = CutterTimeListener()
    private var mover: Script? = null
    lateinit var boat: BoatActor
        private set
    private lateinit var motorSoundLoop: SoundInstance

    private inner class CutterTimeListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onTick((value as Number).toLong())
        }

        private fun onTick(time: Long) {
            val tt = context.stage.ticker.time
            // launchCutter must have set the mover before the first frame; a tick without one
            // throws.
            mover?.tick(context.stage.ticker.deltaMs) ?: error("Required value was null.")
        }
    }

    companion object {
    }

    private fun randomSway(): Float {
        var result = RandomUtils.randomFloat(5f, 10f)
        // Half the time the sign flips, giving -10..-5 or 5..10; at viewScale 1 a sway of 7
        // becomes vx 140, moving right.
        if (RandomSource.nextFloat() < 0.5) result = -result
        return result
    }

    private fun updateSnow() {
        val target = checkNotNull(dob)
        applyColorTransform3(target, boat.worldZ, "snow")
    }

    override fun onDetach() {
        motorSoundLoop.play2()
        context.stage.ticker.onTick.remove(timeListener)
        mover?.cancel()
        mover = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        if ((delta.stageChanged || delta.lightChanged)) {
            updateSnow()
        }
    }

    override fun onVisibleChanged(v: Boolean) {
        mover?.setPlay(v)
    }

    fun launchCutter(random: Boolean = false) {
        val vs = viewScale
        val lane = Sea.channels[index]
        val z = RandomUtils.randomFloat(lane.minZ, lane.maxZ)
        boat.worldZ = z
        boat.reflectZ()
        boat.setSpeedFactor(randomSway() * vs)
        updateSnow()
        boat.worldY = Sea.beaconY * vs
        val stageW = vs * 100
        val mover = HorizontalClampScript(boat)
        this.mover = mover
        mover.setPlay(isLandscapePlaying())
        // The path runs from 100 scaled units before the lane's left end to the same distance past
        // its right end, and the fade spans that margin.
        mover.startX = lane.minX * vs - stageW
        mover.endX = lane.maxX * vs + stageW
        mover.stageWidth = view.stageWidth().toFloat()
        mover.fadeDistance = stageW
        val zMin = Sea.channels[0].minZ
        // Strength falls with the square of depth relative to the first lane's minimum; with zMin
        // 10 and z 20 it is 100 / 400 * 0.5 = 0.125.
        mover.maxStrength = zMin * zMin / (z * z) * 0.5f
        mover.effect = motorSoundLoop
        // A random launch starts anywhere on the path; otherwise the boat enters from the end it
        // travels away from.
        val x = when {
            random -> RandomUtils.randomFloat(mover.startX, mover.endX)
            boat.vx > 0 -> mover.startX
            else -> mover.endX
        }
        boat.screenX = x
        mover.onFinishCallback = moverListener
        mover.start()
    }

    override fun doAttachDob() {
        motorSoundLoop = SoundPool2.create(renderSettings, "core/cutter_loop.ogg")
        val seaStream = (parent as SeaPart).getSea()
        val layer = seaStream.channelSprites[index]
        // Missing sprite leaves dob null, which SeaPart detects and removes the cutter.
        // Each cutter sails its own copy of the "Cutter" symbol; two are out from the start.
        val sprite = DisplayUtil.cloneDisplayObject(findDob("Cutter") as TextureDisplayObject? ?: return) as TextureDisplayObject
        val boat = BoatActor(sprite)
        this.boat = boat
        boat.setScale(3.5f)
        boat.setProjector(seaStream.physics)
        layer.addChild(boat)
        fallbackDob = boat
        dob = boat
        context.stage.ticker.onTick.add(timeListener)
    }
}
