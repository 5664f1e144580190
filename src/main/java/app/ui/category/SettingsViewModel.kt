package app.ui.category

import app.organizer.LandscapeViewItem

/**
 * What the organizer's random-landscape row reports to its list: a tap on the row, with the row's
 * position and the category's first landscape item.
 */
internal interface SettingsViewModel {
    fun onRandomLandscapeClick(position: Int, item: LandscapeViewItem)
}
