package j3

/**
 * A run of rows in a [TreeAdapter]: one item, or a node with the rows of its children.
 */
interface Group {
    fun getItemCount(): Int

    /** The item at [position] among this group's rows. */
    fun getItem(position: Int): TreeItem

    /** The row of [item] among this group's rows, or -1. */
    fun getPosition(item: TreeItem): Int

    /** Told when the rows change; set by the node or adapter that holds the group. */
    var parentObserver: GroupObserver?
}

fun interface GroupObserver {
    fun onGroupChanged(group: Group)
}
