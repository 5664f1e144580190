/*
 * Slides the host's flag sprite on every ticker frame from scaledHeight toward scaledBaseY. It
 * then removes its own tick listener. start sets the sprite's start position and registers the
 * listener; stopIfRunning detaches early.
 */
package map.flags

import rs.core.event.ObjectEventListener

/**
 * Slides the flag sprite up to its base position.
 */
class FlagAnimator(private val host: FlagMapItem) {
    private var currentY = 0f
    private var running = false

    private val frameListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            val frame = host.context2.engine.ticker.deltaMs
            val sprite = host.getFlagSprite() ?: error("Required value was null.")
            // Speed is 50 per second times viewScale; e.g. a 16 ms frame at viewScale 2 moves 1.6.
            val delta = frame / 1000f * 50f * host.viewScale
            currentY -= delta
            var stopAnimating = false
            // Clamped so the sprite stops exactly at the base and never overshoots.
            if (currentY < host.scaledBaseY) {
                currentY = host.scaledBaseY.toFloat()
                stopAnimating = true
            }
            sprite.setY(currentY)
            if (stopAnimating) unregister()
        }
    }

    private fun unregister() {
        running = false
        host.context2.engine.ticker.onTick.remove(frameListener)
    }

    fun stopIfRunning() {
        if (running) unregister()
    }

    fun start() {
        running = true
        currentY = host.scaledHeight.toFloat()
        val sprite = host.getFlagSprite() ?: error("Required value was null.")
        sprite.setY(host.scaledHeight.toFloat())
        host.context2.engine.ticker.onTick.add(frameListener)
    }

    companion object
}
