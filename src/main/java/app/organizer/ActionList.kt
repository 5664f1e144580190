/*
 * Keeps an ordered list of menu actions that can be added, looked up by id and removed by id.
 * Equality and hash follow the list contents in order, so two lists built from equal actions in
 * the same order compare equal.
 */
package app.organizer

class ActionList {
    private val actions = ArrayList<MenuAction>()

    fun addAction(action: MenuAction) {
        actions.add(action)
    }

    fun hasActions(): Boolean {
        return actions.isNotEmpty()
    }

    fun getActions(): List<MenuAction> {
        return actions
    }

    fun hasAction(id: Int): Boolean {
        return actions.any { it.id == id }
    }

    fun removeAction(id: Int) {
        // Removes every action with this id, because addAction accepts duplicates; an absent id
        // leaves the list unchanged.
        actions.removeAll { matchesId(id, it) }
    }

    private fun matchesId(id: Int, it: MenuAction): Boolean {
        return it.id == id
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ActionList) return false
        // The hash is the backing list's hash, so a mismatch proves the lists differ before the
        // element loop runs.
        if (hashCode() != other.hashCode()) return false
        if (actions.size != other.getActions().size) return false
        return actions.withIndex().find { it.value != other.getActions()[it.index] } == null

    }

    override fun hashCode(): Int {
        var result = actions.hashCode()
        return result
    }

    override fun toString(): String {
        return "menu flags=" + actions.joinToString(separator = ",")
    }
}
