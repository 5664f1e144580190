/*
 * Tracks a multi-selection of landscape items while an action mode is active. It publishes
 * per-item changes on itemUpdates and mode changes on actionModeState. startActionMode and
 * toggleItemSelection keep pickedItems in step with each item's isSelected flag, and updateMenu
 * fills a fresh ActionModeState with action codes before it is assigned. onMenuAction sends one
 * code to a delete confirmation posted on deleteConfirmState and another to a share request on
 * shareRequest. confirmDelete runs a ScopedTask that asks onDeleteItemCallback about every picked
 * item, then applyDeletion updates the category lists and ends the mode. setCategoryViewItemMap
 * and both lateinit callbacks must be set before selections are cleared or deletions run.
 */
package landscape.organizer

import app.locale.LocaleManager
import app.organizer.ActionModeState
import app.organizer.CategoryViewItem
import app.organizer.LandscapeCategoryState
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import app.analytics.Analytics2
import controller.ControllerArguments
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import runtime.Clock
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.model.StoreConfig

class ActionModeController {
    /**
     * Called from applyDeletion only when a removed item's landscapeId equals highlightedId;
     * reaching that while it is unset throws, because it is lateinit.
     */
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit
    /**
     * Called once per picked item inside the delete task's doRun. Items for which it returns true
     * are removed from their category list; items for which it returns false are only deselected.
     */
    lateinit var onDeleteItemCallback: (LandscapeViewItem) -> Boolean

    /**
     * The JvmName gives this method a JVM name apart from the setter generated for the lateinit
     * property, whose JVM signature would otherwise be the same.
     */
    @JvmName("connectDeleteItemCallback")
    fun setOnDeleteItemCallback(callback: (LandscapeViewItem) -> Boolean) {
        onDeleteItemCallback = callback
    }
    /**
     * Receives the list of removed items after a deletion, and only when that list is not empty.
     */
    val deletedItems = FunctionSignal()
    var itemUpdates = FunctionSignal()
    var highlightedId: String? = null

    /**
     * Keyed by an item's category string. The key "native" is also looked up after each removal. A
     * missing category makes clearSelection and applyDeletion throw.
     */
    private var landscapeCategoryViewItemMap: Map<String, CategoryViewItem> = emptyMap()

    /**
     * ActionModeState(false) marks the mode as not started, which onExitRequest reads through the
     * started flag. Each change assigns a new object so that observers are notified.
     */
    val actionModeState = ObservableValue(ActionModeState(false))

    val deleteConfirmState = ObservableValue<DeniedEvent?>(null)
    /**
     * Set to true by confirmDelete and shareLandscape, and back to false by applyDeletion or
     * resetDeleteState.
     */
    val deletingState = ObservableValue(false)

    /**
     * Kept in selection order. The first element supplies the share target, the single-item delete
     * message and the author check in updateMenu.
     */
    private val pickedItems = mutableListOf<LandscapeViewItem>()

    val shareRequest = FunctionSignal()

    /**
     * Invoked with the action mode state after its menu actions have been updated.
     */
    private var menuConfigurer: ((ActionModeState) -> Unit)? = null

    /**
     * Non-null only between confirmDelete and the task's doFinish, so a second confirmDelete in
     * that window fails its check.
     */
    private var deleteTask: rs.core.task.Task2? = null

    fun dispose() {
        deleteTask?.onFinishSignal?.clear3()
        // Dropping the reference lets a later confirmDelete pass its check even if the old task
        // never finished.
        deleteTask = null
        itemUpdates.clear3()
        deletingState.clear3()
        actionModeState.clear3()
        shareRequest.clear3()
        deleteConfirmState.clear3()
        deletedItems.clear3()
    }

    fun exitActionMode() {
        print("ActionModeController", "exitActionMode")
        actionModeState.value = ActionModeState(false)
    }

    /**
     * Replaces any earlier selection with this one item. The menu is filled before the state is
     * assigned, so observers see the actions. index is the item's position, carried in the update
     * event.
     */
    fun startActionMode(index: Int, pickedItem: LandscapeViewItem) {
        pickedItems.clear()
        pickedItem.isSelected = true
        pickedItems.add(pickedItem)
        print("ActionModeController", "onStartActionMode: picked $pickedItem")
        val actionMode = ActionModeState(true)
        updateMenu(actionMode)
        actionModeState.value = actionMode
        val updateEvent = LandscapeSelectionItem.updateEvent(index, pickedItem)
        itemUpdates.emit(updateEvent)
    }

    fun finishActionMode() {
        onExitRequest(1)
    }

    /**
     * Only the two listed codes are accepted; any other code throws Error.
     */
    fun onMenuAction(action: Int) {
        when (action) {
            4096 -> showDeleteConfirmation()
            16 -> shareLandscape()
            else -> throw Error("Unexpected action")
        }
    }

    fun toggleItemSelection(index: Int, item: LandscapeViewItem) {
        // Items without action-mode support change nothing and emit no event.
        if (!item.supportsActionMode) return

        item.isSelected = !item.isSelected
        index.let {
            if (item.isSelected) pickedItems.add(item)
            else pickedItems.remove(item)
        }
        print("ActionModeController", "onActionModeSelectItem: picked ${pickedItems.size}")
        if (pickedItems.isNotEmpty()) {
            // On the add and remove paths a fresh state object is filled by updateMenu and then
            // assigned, so that observers see the change.
            val actionMode = ActionModeState(true)
            updateMenu(actionMode)
            actionModeState.value = actionMode
        }
        val updateEvent = LandscapeSelectionItem.updateEvent(index, item)
        itemUpdates.emit(updateEvent)
        // When the last item is deselected, the menu is not rebuilt and the mode ends after the
        // item's update event. For example, with one picked item, toggling it empties the list and
        // emits the event, then ends the mode.
        if (pickedItems.isEmpty()) {
            actionModeState.value = ActionModeState(false)
        } else {
            if (!actionModeState.value.actions.hasActions()) exitActionMode()
        }
    }

    private fun onExitRequest(action: Int) {
        // Does nothing outside action mode. finishActionMode passes 1, which exits here.
        if (!actionModeState.value.started) return
        if (action == 1) exitActionMode()
    }

    private fun showDeleteConfirmation() {
        print("ActionModeController", "onDeleteItemClick")
        // Two or more picked items give a generic question. Exactly one gives a question formatted
        // with its title, where a null title becomes empty. An empty list throws at
        // pickedItems[0].
        val message = if (pickedItems.size > 1) {
            LocaleManager.getString("Delete landscapes?")
        } else {
            val key = "Delete landscape \"{0}\"?"
            LocaleManager.formatString(key, pickedItems[0].title.orEmpty())
        }
        val deniedEvent = DeniedEvent(true)
        deniedEvent.message = message
        deleteConfirmState.value = deniedEvent
    }

    fun confirmDelete() {
        print("ActionModeController", "onDeleteConfirmed")
        // deletingState is set before the check, so a rejected second call still leaves it true.
        deletingState.value = true
        check(deleteTask == null)
        val context = Clock.coroutineContextBase
        // doRun fills the two lists and doFinish consumes them; a doFinish without a prior doRun
        // would throw on the null checks.
        val task = object : ScopedTask(context) {
            private var deleted: MutableList<LandscapeViewItem>? = null
            private var kept: MutableList<LandscapeViewItem>? = null

            override fun doFinish(e: TaskEvent) {
                applyDeletion(kept ?: throw IllegalStateException("Required value was null."), deleted ?: throw IllegalStateException("Required value was null."))
                deleteTask = null
            }

            override fun doRun() {
                print("ActionModeController", "doRun: delete ${pickedItems.size} items")
                val deleted = ArrayList<LandscapeViewItem>(pickedItems.size)
                val kept = mutableListOf<LandscapeViewItem>()
                splitPickedItems(deleted, kept)
                this.deleted = deleted
                this.kept = kept
            }
        }
        task.start()
        this.deleteTask = task
    }

    /**
     * Items whose index in their category is -1 are deselected without an event. Afterwards the
     * list is emptied and the mode ends.
     */
    fun clearSelection() {
        for (selectedItem in pickedItems) {
            selectedItem.isSelected = false
            val categoryViewItem = landscapeCategoryViewItemMap[selectedItem.category] ?: throw IllegalStateException("Required value was null.")
            val nativeItemIndex = categoryViewItem.items.indexOf(selectedItem)
            if (nativeItemIndex > -1) {
                val selectionEvent = LandscapeSelectionItem.updateEvent(nativeItemIndex, selectedItem)
                itemUpdates.emit(selectionEvent)
            }
        }
        pickedItems.clear()
        actionModeState.value = ActionModeState(false)
    }

    private fun shareLandscape() {
        print("ActionModeController", "onShareItemClick")
        deletingState.value = true
        // Only the first picked item is shared, and its info must be non-null. The
        // ActivityResultEvent carries request code 1 with the landscapeId argument.
        val selectedItem = pickedItems[0]
        val info = selectedItem.info ?: throw IllegalStateException("Required value was null.")
        val result = ControllerArguments()
        result.putString("landscapeId", info.id)
        val placement = ActivityResultEvent(1, result)
        shareRequest.emit(placement)
    }

    private fun splitPickedItems(deleted: MutableList<LandscapeViewItem>, kept: MutableList<LandscapeViewItem>) {
        Analytics2.checkThread()

        for (pickedItem in pickedItems) {
            val deleted1 = onDeleteItemCallback(pickedItem)
            print("ActionModeController", "deletePickedItems ${pickedItem.landscapeId} deleted $deleted1")
            if (deleted1) {
                deleted.add(pickedItem)
            } else {
                kept.add(pickedItem)
            }
        }
    }

    /**
     * doFinish passes the items whose callback returned false as deletedViewItems, which are only
     * deselected, and the items whose callback returned true as fileItems, which are removed.
     */
    private fun applyDeletion(deletedViewItems: MutableList<LandscapeViewItem>, fileItems: MutableList<LandscapeViewItem>) {
        deletingState.value = false
        for (deletedViewItem in deletedViewItems) {
            deletedViewItem.isSelected = false
            val categoryViewItem = landscapeCategoryViewItemMap.get(deletedViewItem.category) ?: throw IllegalStateException("Required value was null.")
            // indexOf yields -1 for an item absent from its category, and that value is passed on
            // as is.
            val selectionEvent = LandscapeSelectionItem.updateEvent(categoryViewItem.items.indexOf(deletedViewItem), deletedViewItem)
            itemUpdates.emit(selectionEvent)
        }
        for (fileItem in fileItems) {
            val categoryViewItem = landscapeCategoryViewItemMap.get(fileItem.category) ?: throw IllegalStateException("Required value was null.")
            fileItem.isSelected = false
            // The index is read before removal, so the remove event carries the item's former
            // position.
            val indexToRemove = categoryViewItem.items.indexOf(fileItem)
            val deletionEvent = LandscapeSelectionItem.removeEvent(indexToRemove, fileItem)
            categoryViewItem.items.remove(fileItem)
            itemUpdates.emit(deletionEvent)

            // After each removal, the first "native" item that is updating and has the same
            // landscapeId is refreshed with an update event.
            landscapeCategoryViewItemMap.get("native")?.let { stockItem ->
                val index = stockItem.items.indexOfFirst { it.isUpdating && it.landscapeId == fileItem.landscapeId }
                if (index != -1) {
                    val stockItemValue = stockItem.items[index]
                    itemUpdates.emit(LandscapeSelectionItem.updateEvent(index, stockItemValue))
                }
            }
            if (fileItem.landscapeId == highlightedId) {
                val landscapeCategoryState = LandscapeCategoryState(categoryViewItem.categoryId)
                landscapeCategoryState.selected = true
                onCategoryStateChanged(landscapeCategoryState)
            }
        }

        // The mode ends before deletedItems fires, so listeners of that signal see the mode
        // already ended.
        exitActionMode()
        if (fileItems.isNotEmpty()) deletedItems.emit(fileItems)
    }

    /**
     * Example: a single non-author item in a non-store build gets 4096, then 268435456 and 1 from
     * the author check. A single author item in a store build gets 4096 and 16 only. The filled
     * state is then passed to menuConfigurer if one is set.
     */
    private fun updateMenu(actionMode: ActionModeState) {
        val authorSelected = pickedItems.isNotEmpty() && "author" == pickedItems[0].category

        if (pickedItems.isNotEmpty()) {
            actionMode.addAction(4096)
        }
        if (pickedItems.size == 1) {
            if (StoreConfig.isStoreBuild()) {
                actionMode.addAction(16)
            }
        } else {
            actionMode.addAction(268435456)
            actionMode.addAction(1)
            actionMode.addAction(16)
        }

        if (!authorSelected) {
            actionMode.addAction(268435456)
            actionMode.addAction(1)
        }

        menuConfigurer?.invoke(actionMode)
    }

    /**
     * Clears the busy flag and ends the mode without touching pickedItems or item flags.
     */
    fun resetDeleteState() {
        deletingState.value = false
        actionModeState.value = ActionModeState(false)
    }

    /**
     * Stores the given map as passed; it is not copied here.
     */
    fun setCategoryViewItemMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        this.landscapeCategoryViewItemMap = landscapeCategoryViewItemMap
    }

    companion object {
        const val TAG = "ActionModeController"
    }
}
