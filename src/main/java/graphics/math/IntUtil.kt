/*
 * Compares two ints for plain equality.
 */
package graphics.math

object IntUtil {
    @JvmStatic
    fun isEqual(a: Int, b: Int): Boolean = a == b
}
