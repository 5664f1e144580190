/*
 * Sets up a non-interactive Spine actor from the chicken skeleton, flipped, starting in the walk
 * animation at a tenth of its scale, walking at 45 and running at 300.
 */
package app.village.chicken

import spine.actor.SpineActor
import landscape2.LandscapeView

class Chicken(landscapeView: LandscapeView) : SpineActor(landscapeView) {
    init {
        name = "chicken"
        assetName = "chicken"
        assetDir = "chicken"
        assetFiles = arrayOf("chicken.skel")
        setAnimationName("walk")
        setFlipState(1)
        scale = .1f
        isInteractive = false
        turnSpeed = 1f
        walkSpeed = 45f
        runSpeed = 300f
        stepLength = 1f
        idleSpeed = 1f
        backSpeed = 1f
    }
}
