package app.organizer

import app.ui.ListChangeEvent

/**
 * The cast in category holds because every constructor path passes a LandscapeViewItem.
 */
class LandscapeSelectionItem(id: Int, override val item: LandscapeViewItem, highlighted: Boolean, selected: Boolean) : ListChangeEvent(id, item, highlighted, selected) {
    val category: String
        get() = (item as LandscapeViewItem).category

    /** The row of the item in its category. */
    val index: Int
        get() = position

    /** The item was changed in place (the constructor's highlighted flag). */
    val updated: Boolean
        get() = changed

    /** The item was replaced in place (an update event): the category's list takes the new item. */
    val selected: Boolean
        get() = changed

    companion object {
        fun createUpdate(index: Int, item: LandscapeViewItem) = LandscapeSelectionItem(index, item, true, false)

        fun create(index: Int, item: LandscapeViewItem) = createUpdate(index, item)

        fun updateEvent(index: Int, item: LandscapeViewItem) = LandscapeSelectionItem(index, item, true, false)

        fun removeEvent(index: Int, item: LandscapeViewItem) = LandscapeSelectionItem(index, item, false, true)

        fun ofSelected(index: Int, item: LandscapeViewItem): LandscapeSelectionItem {
            // Sets selected both through the constructor and directly; a selected item is never
            // highlighted here.
            val result = LandscapeSelectionItem(index, item, false, true)
            result.removed = true
            return result
        }

        fun ofHighlighted(index: Int, item: LandscapeViewItem): LandscapeSelectionItem {
            // Mirror of ofSelected: highlighted on, selected off.
            val result = LandscapeSelectionItem(index, item, true, false)
            result.changed = true
            return result
        }
    }
}
