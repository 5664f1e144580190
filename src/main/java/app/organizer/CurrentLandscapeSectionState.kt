/*
 * Pairs the landscape currently shown in the section with its action-mode state. Equality needs
 * the same item, or null on both sides, and equal action states.
 */
package app.organizer

class CurrentLandscapeSectionState {
    var currentLandscape: LandscapeViewItem? = null
    var actionModeState = ActionModeState(false)

    override fun equals(other: Any?): Boolean {
        if (other !is CurrentLandscapeSectionState) return false
        if (hashCode() != other.hashCode()) return false
        if ((currentLandscape == null) != (other.currentLandscape == null)) return false
        if (currentLandscape != null && currentLandscape != other.currentLandscape) return false
        if (actionModeState != other.actionModeState) return false
        return true
    }

    override fun hashCode(): Int {
        // A null landscape hashes to 1; otherwise the hash is the item's, which is its landscapeId
        // hash.
        var result = currentLandscape?.hashCode() ?: 1
        return result
    }

    override fun toString(): String {
        return "CurrentLandscapeSectionState: item=$currentLandscape, actions=$actionModeState"
    }


}
