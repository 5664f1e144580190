/*
 * Strings of at least maxLength characters are cut to that prefix plus " ..."; shorter strings are
 * returned unchanged.
 */
package app.image2

fun String.truncateDefault() = truncate(10)

fun String.truncate(maxLength: Int): String {
    if (length < maxLength) {
        return this
    }
    return substring(0, maxLength) + " ..."
}
