package app.organizer

import app.ui.TitledItem

/**
 * Prints only the title; id and checked are left out of the text.
 */
class MenuAction internal constructor(id: Int, title: String, var checked: Boolean) : TitledItem(id, title) {
    override fun toString(): String {
        return "t=$title"
    }
}
