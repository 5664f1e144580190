package app.track

/**
 * How a text field draws a copy of its glyphs behind the text: in this color and alpha, moved by
 * the shadow width to the right and down (a drop shadow).
 */
class TextFormat(private val color: Int, private val alpha: Float) {
    var outlineWidth = 0f
    var shadowWidth = 0f

    val offsetX: Float
        get() = shadowWidth

    val offsetY: Float
        get() = shadowWidth

    fun color(): Int = color

    fun alpha(): Float = alpha
}
