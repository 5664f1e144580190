/*
 * Holds a colour plus highlight and shadow shades, each falling back to the colour when passed -1.
 */
package app.scene

class ColorStyle(
    val color: Int,
    highlightColor: Int = -1,
    shadowColor: Int = -1
) {
    val highlightColor: Int = if (highlightColor == -1) color else highlightColor
    val shadowColor: Int = if (shadowColor != -1) shadowColor else color
}
