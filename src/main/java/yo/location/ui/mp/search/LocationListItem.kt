package yo.location.ui.mp.search

/**
 * A row of the location search list: the search fragment's name for LocationSearchItem.
 */
typealias LocationListItem = LocationSearchItem
