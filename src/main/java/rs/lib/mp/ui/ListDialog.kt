package rs.lib.mp.ui

/**
 * A dialog listing ListMenuItems; itemClickCallback hears the picked item, dismissCallback every
 * close.
 */
abstract class ListDialog {
    var itemClickCallback: ((ListMenuItem) -> Unit)? = null
    var dismissCallback: ((ListDialog) -> Unit)? = null

    abstract fun show()
}
