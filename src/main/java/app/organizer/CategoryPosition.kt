/*
 * Holds a category's position plus layout flags; toString prints the position as x.
 */
package app.organizer

class CategoryPosition(var categoryId: String, var position: Int) {
    var middle = false
    var vertical = true
    var highlighted = false

    override fun toString(): String {
        return "cat=$categoryId, x=$position, vertical=$vertical, middle=$middle"
    }
}
