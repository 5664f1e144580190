/*
 * Tells whether a character is whitespace, by Java's Character.isWhitespace rule.
 */
package app.chars

object CharTypeUtils {
    @JvmStatic
    fun isWhitespace(c: Char): Boolean = Character.isWhitespace(c)
}
