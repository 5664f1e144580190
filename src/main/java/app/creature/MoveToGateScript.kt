/*
 * Walks a man toward a target Z with the walk animation, moving X linearly so it reaches targetX
 * as Z reaches targetZ. doStart picks the facing armature and records the start point, onUpdate
 * advances Z by vz and interpolates X, and once Z passes targetZ it is snapped onto it and the
 * script finishes.
 */
package app.creature

import app.skeleton.Armature
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.severe

class MoveToGateScript(man: Man) : ManScriptBase(man) {
    /**
     * Captured in doStart; the origin for the X interpolation.
     */
    private var startZ = Float.NaN
    private var targetZ = Float.NaN
    private var startX = Float.NaN
    private var targetX = Float.NaN

    // When set, the man is stopped at targetZ on every update, otherwise only when a walk loop completes
    @JvmField
    var clampOnUpdate: Boolean = false

    private lateinit var armature: Armature
    private val loopListener : LoopListener

    init {
        loopListener = LoopListener(man, this)
    }

    private fun moveTowardTargetZ() {
        if (targetZ.isNaN()) {
            severe("targetZ is Float.NaN")
            return
        }
        // Direction 4 moves toward lower Z, so arrival means dropping below targetZ; for direction
        // 3 it means rising above it. Landing exactly on targetZ does not finish.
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

    /**
     * Runs at each walk loop end; skipped when onUpdate already checks arrival.
     */
    private fun advanceZ() {
        if (!clampOnUpdate) {
            moveTowardTargetZ()
        }
    }

    fun setTargetX(value : Float) {
        targetX = value
    }

    fun setTargetZ(value : Float) {
        this.targetZ = value
    }

    override fun doFinish() {
        armature.removeEventListener("loopComplete", loopListener)
    }

    override fun doPlay(y: Boolean) {
        man.body.setActive(y)
    }

    override fun doStart() {
        // Direction 3 means moving toward higher Z and uses the "Back" armature, direction 4 the
        // "Front" one. A NaN targetZ keeps the man at his current depth.
        if (targetZ.isNaN()) targetZ = man.worldZ
        // Equal Z counts as direction 4.
        man.direction = if (targetZ > man.worldZ) 3 else 4
        val item = if (man.direction == 3) "Back" else "Front"
        man.setPrevious(null)
        armature = checkNotNull(man.body.selectArmature(item))
        man.body.setAnimationName("walk")
        startX = man.worldX
        if (targetX.isNaN()) targetX = startX
        startZ = man.worldZ
        man.body.restartAnimation()
        man.body.setActive(isPlay())
        armature.addEventListener("loopComplete", loopListener)
    }

    override fun onUpdate(dt: Long) {
        // While the actor is held by a press, nothing moves.
        if (actor.toHoldOnPress && actor.isPressed) return
        man.worldZ += man.vz * dt
        // Fraction of Z travelled: startZ 10, targetZ 20, worldZ 15 gives 0.5 and X halfway to
        // targetX; equal start and target Z give 1.
        val f = if (targetZ == startZ) 1f else (man.worldZ - startZ) / (targetZ - startZ)
        man.worldX = startX + (targetX - startX) * f
        if (clampOnUpdate) {
            moveTowardTargetZ()
        }
    }

    private class LoopListener(private val man: Man, private val script: MoveToGateScript) :
        ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onLoopComplete(event as Event)
        }

        fun onLoopComplete(event: Event) {
            man.controlPoint()
            // controlPoint runs on every loop end, even after the script stopped.
            if (!script.isRunning) return
            script.advanceZ()
        }
    }
}
