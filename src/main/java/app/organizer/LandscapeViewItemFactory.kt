/*
 * Builds a placeholder landscape item, marked isStub, for the given category.
 */
package app.organizer

fun createStub(category: String, id: String): LandscapeViewItem {
    val result = LandscapeViewItem(category, id)
    result.isStub = true
    return result
}
