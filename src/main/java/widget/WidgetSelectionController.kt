package widget

/**
 * The widgets' shared selection (displayed moment and location) is home.HomeViewModel.
 */
typealias WidgetSelectionController = home.HomeViewModel
