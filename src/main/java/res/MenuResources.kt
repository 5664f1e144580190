package res

import yo.app.R

/**
 * The option menus the screens inflate.
 */
object MenuResources {
    @JvmField
    val mainMenu = R.menu.main_menu

    @JvmField
    val confirm = R.menu.confirm_menu

    @JvmField
    val empty = R.menu.empty_menu
}
