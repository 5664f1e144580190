package app.landscape.actors

import landscape2.LandscapeView
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.random.Random

/**
 * Snow falling over a small landscape item (a tree): white flakes drift down through a box
 * [FIELD_WIDTH] wide and [FIELD_HEIGHT] high (vector units, scaled by the view) above the actor's
 * position and start again at its top. The flake count and speeds are plain data chosen for the
 * look.
 */
class SnowEffect(view: LandscapeView) : LandscapeActor(view, DisplayObjectContainer()) {
    private val flakes = ArrayList<ColorBox>()
    private val speeds = FloatArray(FLAKE_COUNT)
    private val viewScale = view.getViewScale()

    init {
        val box = content as DisplayObjectContainer
        for (i in 0 until FLAKE_COUNT) {
            val flake = ColorBox()
            val size = (1.5f + Random.nextFloat()) * viewScale
            flake.width = size
            flake.height = size
            flake.color = 0xFFFFFF
            flake.x = (Random.nextFloat() - 0.5f) * FIELD_WIDTH * viewScale
            flake.y = -Random.nextFloat() * FIELD_HEIGHT * viewScale
            speeds[i] = (MIN_SPEED + Random.nextFloat() * (MAX_SPEED - MIN_SPEED)) * viewScale
            box.addChild(flake)
            flakes.add(flake)
        }
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
        // The actor ticks with the timeline's current time; the fall uses the frame's step.
        val seconds = (ticker?.deltaMs ?: 0L) / 1000f
        for (i in flakes.indices) {
            val flake = flakes[i]
            var y = flake.y + speeds[i] * seconds
            // A flake that reaches the ground starts again at the top of the field.
            if (y > 0f) {
                y -= FIELD_HEIGHT * viewScale
                flake.x = (Random.nextFloat() - 0.5f) * FIELD_WIDTH * viewScale
            }
            flake.y = y
        }
    }

    companion object {
        private const val FLAKE_COUNT = 40
        private const val FIELD_WIDTH = 80f
        private const val FIELD_HEIGHT = 160f
        /** Fall speeds in vector units a second. */
        private const val MIN_SPEED = 20f
        private const val MAX_SPEED = 45f
    }
}
