/*
 * Walks a creature by `vx` each tick, eases its speed toward `creature.targetX`, and stops it at
 * this behaviour's own `targetX` limit. ProfileAnimator plays the looping "walk" animation, and
 * its loop events check the limit unless the walk is paused; while paused, every tick checks it
 * instead.
 */
package app.creature3

import app.profile.ProfileAnimator

open class WalkBehavior (man: Creature): CreatureBehavior(man) {
    private val walkController = ProfileAnimator(man, man.getBodyRef())
    /**
     * A world-x limit, separate from `creature.targetX`; NaN means walk without a limit.
     */
    var targetX = Float.NaN
    @JvmField
    var paused = false

    private fun onLoopComplete() {
        creature.controlPoint()
        if (!isRunning) {
            return
        }
        applyLimit()
    }

    private fun clampToLimit() {
        if (java.lang.Float.isNaN(this.targetX)) {
            return;
        }
        // Direction 1 moves toward lower x and 2 toward higher x, matching
        // `applyDirectionToTarget`; passing the limit snaps onto it and finishes.
        if (creature.direction == 1) {
            if (creature.worldX < targetX) {
                creature.worldX= targetX
                finish()
            }
        }
        else if (creature.worldX > targetX) {
            creature.worldX= targetX
            finish()
        }
    }

    private fun applyLimit() {
        if (paused) {
            return
        }
        clampToLimit()
    }

    private fun applyDirectionToTarget() {
        if (!java.lang.Float.isNaN(this.targetX)) {
            creature.direction = if (this.targetX > creature.worldX) 2 else 1
            creature.updateVx()
        }
    }

    private fun applyDirection() {
        applyDirectionToTarget()
    }

    override fun doFinish() {
        // The listener is removed even on cancel, but only a normal finish deactivates the
        // animator.
        walkController.events.remove(::onLoopComplete)
        if (isCancelled) {
            return
        }
        walkController.setActive(false)
    }

    override fun doPlay(z: Boolean) {
        if (creature.isDisposed) {
            return
        }
        walkController.setActive(z)
        if (z) {
            applyDirection()
        }
    }

    override fun doStart() {
        walkController.bindProfile("Profile")
        walkController.setAnimation(0, "walk", true)

        applyDirectionToTarget()
        walkController.setActive(isPlay())

        walkController.events.add(::onLoopComplete)
    }
    override  fun doTick (l: Long) {
        // Movement is held while the creature is pressed, if it is set to hold on press.
        if (creature.toHoldOnPress && creature.isPressed) {
            return
        }
        creature.worldX=creature.worldX + creature.vx * l
        if (!java.lang.Float.isNaN(creature.targetX)) {
            // For example, speed 1, target 2, easeSpeed 0.01 and tick 16 give di 0.16 and dt 0.84,
            // so speed becomes 1.16; a step that would overshoot instead snaps to the target and
            // clears it.
            val di = l.toFloat() * (if (creature.speed < creature.targetX) creature.easeSpeed else -creature.easeSpeed)
            val dt: Float = creature.targetX - (creature.speed + di)
            if (dt * di > 0.0f) {
                creature.speed += di
            } else {
                creature.speed = creature.targetX
                creature.targetX = Float.NaN
            }
            creature.updateVx()
        }
        if (paused) {
            clampToLimit()
        }
    }
}
