package app.text

/**
 * A font face and its size in pixels. Font managers keep one metrics object per style, so two
 * styles with the same face and size are equal.
 */
data class FontStyle(val fontName: String, val fontSize: Int) {
    val size: Int
        get() = fontSize

    /** The name the style is registered under ("small", "medium" ...); not part of equality. */
    var name: String? = null
}
