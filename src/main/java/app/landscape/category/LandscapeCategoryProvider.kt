package app.landscape.category

import app.organizer.CategoryViewItem

/**
 * A source of one organizer category: given the categories composed so far, it returns the list
 * with its own category added.
 */
interface LandscapeCategoryProvider {
    fun composeItemList(list: MutableList<CategoryViewItem>): List<CategoryViewItem>
}
