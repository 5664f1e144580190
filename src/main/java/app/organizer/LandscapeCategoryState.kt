/*
 * Tracks per-category expanded and selected flags; index starts at -1 until it is set.
 */
package app.organizer

class LandscapeCategoryState(var categoryId: String) {
    var expanded = false
    var selected = false
    var index = -1

    override fun toString(): String {
        return "LandscapeCategoryState: $categoryId"
    }
}
