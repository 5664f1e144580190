/*
 * Holds a primary and a secondary color. A secondary color of -1, the default, means no stripe.
 */
package cat2

class ColorPair(private var primaryColor: Int, private var secondaryColor: Int = -1) {
    fun getPrimaryColor(): Int {
        return primaryColor
    }

    fun getSecondaryColor(): Int {
        return secondaryColor
    }
}
