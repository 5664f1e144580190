package app.ui

/**
 * A list or menu entry: its id and the title shown for it.
 */
open class TitledItem(val id: Int, val title: String)
