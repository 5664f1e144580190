package app.res

import yo.app.R

/**
 * The debug menu's layouts: the dialog, a list with the id list, and its row, a text with the id
 * text.
 */
object DisplayContainer {
    @JvmField
    val choose = R.layout.dialog_list

    @JvmField
    val resourceId = R.layout.list_item
}
