package app.landscape.animals

import app.layers.RandomUtils
import app.time.DelayTimer
import app.util.DelayRange
import landscape2.LandscapePart
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.ColorBox

/**
 * Sends an animal now and then across the far field while the landscape plays: it enters at the
 * left or right screen edge, at a height drawn from [yRange] (view units, times the view scale)
 * and a depth drawn from [zRange], and walks to the other edge, smaller and slower the farther it
 * is. It is put in its parent's container among the parts by depth.
 */
class AnimalSpawner : LandscapePart() {
    var yRange = DelayRange(0f, 0f)
    var zRange = DelayRange(0f, 0f)

    private class Walker(val body: ColorBox, var x: Float, val speed: Float)

    private val walkers = ArrayList<Walker>()
    private val spawnTimer = DelayTimer(1000, 1)
    private val frameTimer = DelayTimer(FRAME_MS, 0)

    private val spawnListener = ObjectEventListener<Any?> {
        spawnAnimal()
        scheduleSpawn()
    }

    private val frameListener = ObjectEventListener<Any?> {
        updateWalkers(FRAME_MS)
    }

    override fun onAttachShallow() {
        spawnTimer.tickEvent.addListener(spawnListener)
        frameTimer.tickEvent.addListener(frameListener)
        updatePlay()
    }

    override fun onDetach() {
        spawnTimer.tickEvent.removeListener(spawnListener)
        frameTimer.tickEvent.removeListener(frameListener)
        spawnTimer.stop()
        frameTimer.stop()
        for (walker in ArrayList(walkers)) removeWalker(walker)
    }

    override fun onPlay(isPlay: Boolean) {
        updatePlay()
    }

    override fun onVisibleChanged(value: Boolean) {
        updatePlay()
    }

    private fun updatePlay() {
        if (!isLandscapePlaying()) {
            spawnTimer.stop()
            frameTimer.stop()
            return
        }
        if (!frameTimer.isRunning()) frameTimer.start()
        if (!spawnTimer.isRunning()) scheduleSpawn()
    }

    private fun scheduleSpawn() {
        spawnTimer.setDelay(SPAWN_DELAY.nextValue().toLong())
        spawnTimer.cancel()
        spawnTimer.start()
    }

    private fun spawnAnimal() {
        val container = getContainer()
        val viewScale = getVectorScale()
        val z = zRange.nextValue()
        // Perspective: full size at NEAR_Z, 0.6 of it at 2000.
        val perspective = NEAR_Z / z
        val body = ColorBox()
        body.setSize(BODY_WIDTH * perspective * viewScale, BODY_HEIGHT * perspective * viewScale)
        for (v in 0 until 4) body.setVertexColor(v, BODY_COLOR)
        val fromLeft = RandomUtils.interpolate(0f, 1f) < 0.5f
        val left = getSideX(1)
        val right = getSideX(2)
        val x = if (fromLeft) left - body.width else right
        body.x = x
        // The body's bottom stands on the drawn height.
        body.y = yRange.nextValue() * viewScale - body.height
        body.pseudoZ = z
        val scaleFactor = if (view.hasProjector()) view.projector.scaleFactor else 1f
        getLandscape().addChildSortedByDistance(container, body, z / scaleFactor)
        val speed = WALK_SPEED * perspective * viewScale * if (fromLeft) 1f else -1f
        walkers.add(Walker(body, x, speed))
    }

    private fun updateWalkers(dt: Long) {
        if (walkers.isEmpty()) return
        val left = getSideX(1)
        val right = getSideX(2)
        for (walker in ArrayList(walkers)) {
            walker.x += walker.speed * dt / 1000f
            walker.body.x = walker.x
            val gone = if (walker.speed > 0) walker.x > right else walker.x + walker.body.width < left
            if (gone) removeWalker(walker)
        }
    }

    private fun removeWalker(walker: Walker) {
        walkers.remove(walker)
        walker.body.parent?.removeChild(walker.body)
    }

    companion object {
        private const val FRAME_MS = 33L
        /** Placeholder data: the original animals' sizes, speed and timing are not in the tree. */
        private const val NEAR_Z = 1200f
        private const val BODY_WIDTH = 14f
        private const val BODY_HEIGHT = 8f
        private const val BODY_COLOR = 0x3a2e26
        /** Walk speed at NEAR_Z, in view units per second. */
        private const val WALK_SPEED = 30f
        /** An animal comes every 30 to 120 seconds. */
        private val SPAWN_DELAY = DelayRange(30f * 1000, 120f * 1000)
    }
}
