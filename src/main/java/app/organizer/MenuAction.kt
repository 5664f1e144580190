package app.organizer

import app.ui.TitledItem

/**
 * Prints only the title; id and checked are left out of the text.
 */
class MenuAction internal constructor(id: Int, title: String, var checked: Boolean) : TitledItem(id, title) {
    override fun toString(): String {
        return "t=$title"
    }

    /** Equal by id, title and check, so that action lists built alike compare equal (see ActionList.equals). */
    override fun equals(other: Any?): Boolean = other is MenuAction && id == other.id && title == other.title && checked == other.checked

    override fun hashCode(): Int = (id * 31 + title.hashCode()) * 31 + checked.hashCode()
}
