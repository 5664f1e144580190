package app.location.ui

/**
 * The properties screen's menu: visible holds the Rename item, enabled the Set as Home item.
 */
class MenuState {
    var enabled = false
    var visible = false
}
