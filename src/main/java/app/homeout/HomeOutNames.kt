package app.homeout

import app.character.AnimationNames

/**
 * The ways out of the house under the home-out scripts' name; the same table as
 * [AnimationNames.homeOutAnimations].
 */
object HomeOutNames {
    fun names(): List<String> = AnimationNames.homeOutAnimations()
}
