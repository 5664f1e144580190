package app.ui

/**
 * One change in a shown list: the row at [position] holding [item] has changed, or has been
 * removed.
 */
open class ListChangeEvent(val position: Int, open val item: Any?, var changed: Boolean = false, var removed: Boolean = false) {

    override fun toString(): String = "position=$position, changed=$changed, removed=$removed, item=$item"

    companion object {
        fun changed(position: Int, item: Any?) = ListChangeEvent(position, item, true, false)

        fun removed(position: Int, item: Any?) = ListChangeEvent(position, item, false, true)
    }
}
