/*
 * Shows a popup menu of up to four fixed slots, filling each slot whose position matches a
 * LocationMenuItem id and hiding the rest. Choosing an entry invokes dismissSignal with its slot
 * index. Dismissal clears dismissSignal, resets the shown state and then fires menuEvents.
 * dismissSignal handlers must be added again before each showMenu call, because every dismissal
 * drops them.
 */
package locationmenu

import android.app.Activity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import app.resources.DrawableIds
import yo.app.R
import app.resources.ViewIds
import app.analytics.Logger
import pelbevik.IconResources
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal

/**
 * Controls a location menu.
 */
class LocationMenuController() {

    /**
     * Invoked with the chosen slot index (0–3); cleared on every dismissal and by resetSignal.
     */
    val dismissSignal = FunctionSignal()
    /**
     * itemIndex is both the entry's position in the inflated menu and the LocationMenuItem id
     * matched against it.
     */
    private val menuSlots: List<MenuSlot> = listOf(
        MenuSlot(0, IconResources.firstMenuIcon),
        MenuSlot(1, IconResources.secondMenuIcon),
        MenuSlot(2, DrawableIds.imageSky),
        MenuSlot(3, DrawableIds.imageAlt)
    )
    /**
     * Non-null only from a successful show until dismissal, which makes a repeated showMenu a
     * no-op.
     */
    private var menu: MenuPopupHelper? = null
    private var shown = false

    private class MenuSlot(val itemIndex: Int, val iconRes: Int)

    /**
     * Results line up with the menuSlots positions; any other id throws, so each new menu entry
     * needs its own branch here.
     */
    private fun toSlotIndex(itemId: Int): Int {
        return when (itemId) {
            ViewIds.firstMenuItem -> 0
            ViewIds.secondMenuItem -> 1
            ViewIds.thirdMenuItem -> 2
            ViewIds.fourthMenuItem -> 3
            else -> throw IllegalArgumentException("Invalid arg $itemId")
        }
    }

    /**
     * Returning true marks the click as handled.
     */
    private fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        val item = toSlotIndex(menuItem.itemId)

        dismissSignal(item)
        return true
    }

    private val menuEvents = ActionSignal()

    /**
     *  Runs when the menu is dismissed
     */
    private fun onMenuDismissed() {
        Logger.debug("LocationMenuController","onDismiss")

        // Handlers for this showing are dropped before menuEvents fires, so a handler added from
        // menuEvents survives.
        dismissSignal.clear()
        shown = false
        menu = null
        menuEvents()
    }

    /**
     *  Hide the menu
     */
    fun hideMenu() {
        // Does nothing when no menu is open; cleanup runs through the dismiss listener.
        menu?.dismiss()
    }

    fun resetSignal() {
        dismissSignal.clear()
    }

    fun getMenuEvents(): ActionSignal {
        return menuEvents
    }

    /**
     *  Show the menu
     */
    fun showMenu(activity: Activity, anchor: View, menuViewModel: List<LocationMenuItem>) {
        if (menu != null) return
        if (shown) throw IllegalStateException("Already shown")

        val popupMenu = PopupMenu(activity, anchor)
        popupMenu.inflate(R.menu.location_menu)


        val menu = popupMenu.menu

        for (menuSlot in menuSlots) {
            // Example: ids 0 and 2 show the first and third entries and hide the other two; with
            // duplicate ids the first match wins.
            val item = menuViewModel.firstOrNull { i -> i.id == menuSlot.itemIndex }
            val slot = menu.getItem(menuSlot.itemIndex)
            slot.setVisible(item != null)
            if (item != null) {
                slot.setTitle(item.name)
                slot.icon = ContextCompat.getDrawable(activity, menuSlot.iconRes)
            }
        }

        // An empty list shows nothing and leaves the state untouched, so a later call can still
        // show the menu.
        if (menuViewModel.isEmpty()) return

        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected)

        // Shown through MenuPopupHelper so setForceShowIcon can display the slot icons; the cast
        // relies on PopupMenu's menu being a MenuBuilder.
        val menuHelper = MenuPopupHelper(activity, menu as MenuBuilder, anchor)
        menuHelper.setForceShowIcon(true)
        menuHelper.setOnDismissListener(this::onMenuDismissed)

        menuHelper.show()

        this.menu = menuHelper
        shown = true
    }
}
