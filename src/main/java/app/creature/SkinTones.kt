package app.creature

import color.ColorUtils2

/**
 * Placeholder colours: the shade laid over a skin colour for the legs and shadowed skin. The real
 * table is not in the tree; this is one plain translucent dark tone (0xAARRGGBB).
 */
object SkinTones {
    private const val SHADE = 0x33000000

    fun shade(): Int = SHADE
}

/** A translucent 0xAARRGGBB shade laid over an 0xRRGGBB colour by the shade's alpha. */
fun ColorUtils2.blend(shade: Int, color: Int): Int = overlay(color, shade)
