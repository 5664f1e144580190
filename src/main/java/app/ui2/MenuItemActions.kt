package app.ui2

import android.view.MenuItem
import app.res.ViewIds

/**
 * The action flag of each item of the action mode menu, the same flags that show the items.
 */
object MenuItemActions {
    fun toActionId(menuItem: MenuItem): Int {
        return when (menuItem.itemId) {
            ViewIds.actionOpen -> 4096
            ViewIds.actionMoveBelow -> 268435456
            ViewIds.actionLeave -> 1
            ViewIds.actionAddToCategory -> 16
            else -> 0
        }
    }
}
