package rs.lib.mp.ui

/**
 * Item in a list dialog.
 */
class ListMenuItem(/**
 * Item title.
 */
 private val name: String, /**
 * Item id.
 */
 @JvmField var id: String) {

    /**
     * Returns the item title.
     */
    override fun toString(): String {
        return name
    }
}
