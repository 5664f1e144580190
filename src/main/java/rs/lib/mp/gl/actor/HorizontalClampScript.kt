/*
 * Script that moves its actor horizontally by vx each tick until it passes a bound, then clamps it
 * there and finishes. The optional sound effect's pan and volume track the actor's screen
 * position. doStart must run before ticking, because it computes the world bounds that doTick
 * uses.
 */
package rs.lib.mp.gl.actor

import app.task.SoundInstance

open class HorizontalClampScript(actor: PhysicsActor) : Actor2dScript(actor) {

    @JvmField var fadeDistance = 0f
    @JvmField var startX = 0f
    @JvmField var endX = 100f
    @JvmField var stageWidth = Float.NaN
    @JvmField var effect: SoundInstance? = null
    @JvmField var maxStrength = 1f

    private var minX = 0f
    private var maxX = 0f

    private fun updateEffect() {
        var dx = actor.screenX - startX
        if (dx > fadeDistance) dx = endX - actor.screenX
        // With startX 0, endX 100 and fadeDistance 20, screenX 10 gives strength 0.5, and screenX
        // 90 gives dx 10 and also 0.5.
        val strength = if (dx <= 0f) 0f else if (dx < fadeDistance) dx / fadeDistance else 1f
        // Maps screenX from 0..stageWidth onto -1..1, and stays centered at 0 while stageWidth is
        // unset (NaN).
        var pan = if (!stageWidth.isNaN()) actor.screenX / stageWidth * 2 - 1 else 0f
        val vol = strength * maxStrength
        if (effect != null) effect!!.pan = pan
        if (effect != null) effect!!.volume = vol
    }

    protected fun getMinX(): Float {
        return minX
    }

    protected fun getMaxX(): Float {
        return maxX
    }

    override fun doDispose() {
        val current = effect
        current?.onReleased()
        current?.paused = true
        effect = null
    }

    override fun doPlay(value: Boolean) {
        super.doPlay(value)
        val current = effect
        current?.paused = !value
    }

    override fun doStart() {
        val projector = actor.projector
        minX = startX
        maxX = endX
        if (projector != null) {
            minX = projector.unprojectX(startX, actor.worldZ)
            maxX = projector.unprojectX(endX, actor.worldZ)
        }
        // Bounds widen by half the actor width on each side, so width 40 turns 0..100 into
        // -20..120.
        minX -= actor.width / 2
        maxX += actor.width / 2
        if (effect != null) {
            effect!!.paused = !isPlay()
            effect!!.onStopped()
        }
    }

    override fun doTick(dt3: Long) {
        val dt = dt3.toFloat()
        // For example, dt 16 and vx 250 give dx 4.
        val dx = dt * actor.vx / 1000
        val x = actor.worldX + dx
        // A dx of zero takes the else branch and is checked against minX.
        if (dx > 0) {
            if (x > maxX) {
                actor.worldX = maxX
                finish()
                return
            }
        } else {
            if (x < minX) {
                actor.worldX = minX
                finish()
                return
            }
        }
        actor.worldX = x
        if (effect != null) updateEffect()
    }
}
