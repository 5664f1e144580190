/*
 * Carries the outcome of a landscape edit: whether to reload, and optionally the landscape id and
 * name.
 */
package app.organizer

class LandscapeEditorResult(var reloadLandscape: Boolean, var landscapeId: String? = null, var name: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeEditorResult) return false

        if (reloadLandscape != other.reloadLandscape) return false
        if (landscapeId != other.landscapeId) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // A 31-multiplier hash over all three fields; with reloadLandscape true and both strings
        // null, it is 1231 times 961, which is 1182991.
        var result = reloadLandscape.hashCode()
        result = 31 * result + (landscapeId?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LandscapeEditorResult(reloadLandscape=$reloadLandscape, landscapeId=$landscapeId, name=$name)"
    }
}
