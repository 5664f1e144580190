/*
 * Keeps the activity's support action mode in step with ActionModeState updates. A started state
 * opens the mode or refreshes an open one, and a stopped state finishes it. The menu is inflated
 * when the mode is created. Each prepare pass shows and titles the open, move-below, leave and
 * add-to-category items from the latest state's actions. Clicks are mapped to action ids and
 * passed to listener, which is also told when the mode is destroyed.
 */
package app.ui2

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.organizer.ActionModeState
import yo.app.R
import app.res.ViewIds
import rs.core.print

class ActionModeController(private val activity: AppCompatActivity) {

  var listener: ItemActionCallback? = null

  private var actionMode: ActionMode? = null

  private var currentState: ActionModeState? = null

  private fun finishActionMode() {
    actionMode?.finish()
    actionMode = null
  }

  private fun startActionMode(state: ActionModeState) {
    val TAG = "ActionModeStateUiController"

    print(TAG, "startActionMode")

    activity.startSupportActionMode(object : ActionMode.Callback {
      override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.action_mode_menu, menu)
        // Kept so that later state changes can invalidate or finish this mode.
        actionMode = mode
        return true
      }

      override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val moveBelowItem = menu.findItem(ViewIds.actionMoveBelow)
        val leaveItem = menu.findItem(ViewIds.actionLeave)
        val addToCategoryItem = menu.findItem(ViewIds.actionAddToCategory)
        val openItem = menu.findItem(ViewIds.actionOpen)
        // currentState is assigned before any start, so it normally wins, and state is only the
        // fallback.
        val current = currentState ?: state

        openItem.setVisible(current.actions.hasAction(4096))
        openItem.setTitle(ActionModeState.titleFor(4096))

        moveBelowItem.setVisible(current.actions.hasAction(268435456))
        moveBelowItem.setTitle(ActionModeState.titleFor(268435456))

        leaveItem.setVisible(current.actions.hasAction(1))
        leaveItem.setTitle(ActionModeState.titleFor(1))

        addToCategoryItem.setVisible(current.actions.hasAction(16))
        addToCategoryItem.setTitle(ActionModeState.titleFor(16))

        return false
      }

      override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
        val actionId = MenuItemActions.toActionId(menuItem)

        print(TAG, "onActionItemClicked: $actionId")

        listener?.onItemAction(actionId)

        // Returning true reports the click as handled, and the mode is not finished here.
        return true
      }

      override fun onDestroyActionMode(mode: ActionMode) {
        print(TAG, "onDestroyActionMode")

        // This also runs when the user dismisses the mode, so actionMode is cleared here and a
        // later start opens a new mode.
        if (actionMode === mode) actionMode = null
        listener?.onActionDismissed()
      }
    })
  }

  fun clearListener() {
    listener = null
  }

  fun onActionModeStateChanged(actionModeState: ActionModeState) {
    val TAG = "ActionModeStateUiController"

    print(TAG, "onActionModeStateChanged: myActionMode=" + actionMode + ", state changed to " + actionModeState)

    val myActionMode = actionMode
    currentState = actionModeState

    val started = actionModeState.started
    // A started state with no open mode starts one, and the mode reference is filled in later by
    // onCreateActionMode.
    if (myActionMode == null && started) {
      startActionMode(actionModeState)
    } else if (myActionMode != null && started) {
      // Already open: invalidate reruns onPrepareActionMode, which reads this new state.
      myActionMode.invalidate()
    } else if (!started) {
      // Finishing the mode triggers onDestroyActionMode, so the listener also hears
      // onActionDismissed when the state closes the mode.
      finishActionMode()
    }
  }
}
