/*
 * Mutable season-row state rebuilt by updateSeasonState: enabled flag, localized name, selected
 * flag.
 */
package app.location.ui

class SeasonOption {
    var enabled: Boolean = false

    var name: String = ""

    var selected: Boolean = false
}
