package rs.lib.mp.pixi

import color.ColorTransforms

/**
 * Scratch buffers shared on the render thread, so a color update needs no new array each time.
 * A display object copies a color transform it is given, so the buffer may be reused at once.
 */
class SharedBuffers {
    private val colorTransform = ColorTransforms.create()

    /** The shared color transform, reset to identity for each user. */
    fun tempColorTransform(): FloatArray = ColorTransforms.identity(colorTransform)

    companion object {
        @JvmField
        val instance = SharedBuffers()
    }
}
