package graphics

import color.ColorTransforms

/**
 * Tints this colour transform by [color]: the rgb multipliers become the colour's channels.
 */
fun FloatArray.tint(color: Int): FloatArray = ColorTransforms.tint(this, color)

/**
 * Tints this colour transform by the rgb of [color] (the coal and sand loads pass 0x00rrggbb): its
 * alpha byte is left out, so the load stays opaque.
 */
fun FloatArray.tintSoft(color: Int): FloatArray = ColorTransforms.tint(this, color and 0xffffff)
