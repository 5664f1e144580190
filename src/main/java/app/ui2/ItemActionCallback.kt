package app.ui2

/**
 * Receives what the landscape list's action mode does: an action picked from its menu (the
 * action flag of the item) and the mode being closed.
 */
interface ItemActionCallback {
    fun onItemAction(position: Int)

    fun onActionDismissed()
}
