package graphics

import color.ColorTransforms

/**
 * Tints this colour transform by [color]: the rgb multipliers become the colour's channels.
 */
fun FloatArray.tint(color: Int): FloatArray = ColorTransforms.tint(this, color)
