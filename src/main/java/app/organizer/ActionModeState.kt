/*
 * Holds whether action mode is started, together with the actions it offers, and builds each
 * action with a localized title looked up from its id. addAction appends to the shared ActionList,
 * and findAction reads it back.
 */
package app.organizer

import app.locale.LocaleManager

class ActionModeState(var started: Boolean) {
    var actions = ActionList()

    /**
     * Throws Error rather than an Exception when no action has this id, so a catch of Exception
     * does not stop it.
     */
    fun findAction(id: Int): MenuAction {
        return actions.getActions().firstOrNull { it.id == id }
            ?: throw Error("Action id=$id not found")
    }

    fun addAction(id: Int, checked: Boolean = false): MenuAction {
        val action = MenuAction(id, titleFor(id), checked)
        actions.addAction(action)
        return action
    }


    override fun equals(other: Any?): Boolean {
        if (other !is ActionModeState) return false
        if (hashCode() != other.hashCode()) return false
        if (started != other.started) return false
        if (actions != other.actions) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash covers only actions, so states that differ only in started share a hash and are
        // told apart by equals.
        var result = actions.hashCode()
        return result
    }

    override fun toString(): String {
        return "ActionModeState: started=$started, $actions"
    }

    companion object {
        // Action ids are single-bit flags
        fun titleFor(id: Int): String {
            // For example, titleFor(16) gives the localized Share title, while an unlisted id such
            // as 4 gives the plain text Unknown.
            return when (id) {
                1 -> LocaleManager.getString("Properties")
                2 -> LocaleManager.getString("Surprises")
                16 -> LocaleManager.getString("Share")
                256 -> LocaleManager.getString("Comments")
                4096 -> LocaleManager.getString("Delete")
                65536 -> LocaleManager.getString("Pan and Crop")
                1048576 -> LocaleManager.getString("Horizon Level")
                16777216 -> LocaleManager.getString("Sky edge")
                268435456 -> LocaleManager.getString("Erase the sky")
                else -> "Unknown"
            }
        }
    }
}
