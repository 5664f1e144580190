/*
 * Membership test by equality over an array, callable statically from Java.
 */
package util

object ArrayUtil {
    @JvmStatic
    fun <T> contains(array: Array<T>, value: T): Boolean = array.contains(value)
}
