/*
 * Builds action-bar menu items from an ActionModeState. Each item gets the matching action's title
 * and an icon from ActionIconMapper, tinted through DrawableUtils. When the state's action list
 * lacks the id, the item is still added but hidden.
 */
package app.actions

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import app.organizer.ActionModeState
import app.util.DrawableUtils
import yo.app.R

object ActionMenuItemFactory {
    /**
     * The item uses group 0, order 1 and the action id as its item id. It differs from
     * createTintedMenuItem only in the tint value and the show-as-action flag.
     */
    fun createMenuItem(
        context: Context,
        menu: Menu,
        actionModeState: ActionModeState,
        actionId: Int
    ): MenuItem {
        val action = actionModeState.findAction(actionId)
        val menuItem = menu.add(0, actionId, 1, action.title)
        val iconId = ActionIconMapper.getActionIcon(actionId)

        menuItem.setIcon(DrawableUtils.getTintedDrawable(context, iconId, -0x1))
        menuItem.setVisible(actionModeState.actions.hasAction(actionId))
        menuItem.setShowAsAction(2)
        return menuItem
    }

    fun createTintedMenuItem(
        context: Context,
        menu: Menu,
        actionModeState: ActionModeState,
        actionId: Int
    ): MenuItem {
        val action = actionModeState.findAction(actionId)
        val menuItem = menu.add(0, actionId, 1, action.title)
        val iconId = ActionIconMapper.getActionIcon(actionId)

        menuItem.setIcon(DrawableUtils.getTintedDrawable(context, iconId, ContextCompat.getColor(context, R.color.menu_icon_tint)))
        menuItem.setVisible(actionModeState.actions.hasAction(actionId))
        menuItem.setShowAsAction(0)
        return menuItem
    }

    fun showOptionalIcons(menu: Menu) {
        // Only appcompat's MenuBuilder has setOptionalIconsVisible, so any other Menu is left
        // unchanged.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }
}
