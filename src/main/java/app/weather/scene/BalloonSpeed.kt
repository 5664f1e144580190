/*
 * Supplies balloon spawn x positions, in view-scaled units, drawn from two ranges that leave out
 * 350 to 650.
 */
package app.weather.scene

import app.landscape.balloon.BalloonController
import landscape2.LandscapeView
import random.RandomSource
import app.layers.RandomUtils.randomFloat

class BalloonSpeed(controller: BalloonController, private val view: LandscapeView) : BalloonController.SpawnPointProvider(controller) {
    override fun getSpawnX(): Float {
        val x: Float
        val scale: Float
        // About 40% of draws fall in 0 to 350 and the rest in 650 to 1280; an x of 700 at scale 2
        // returns 1400.
        if (RandomSource.nextDouble() < 0.4) {
            x = randomFloat(0f, 350f)
            scale = view.viewScale
        } else {
            x = randomFloat(650f, 1280f)
            scale = view.viewScale
        }
        return x * scale
    }
}
