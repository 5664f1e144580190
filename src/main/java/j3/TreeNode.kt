/*
 * Shows one item with child groups under it as a single group: the node's own item is row 0, and
 * the children's rows follow only while expanded. The node observes its own item and each child,
 * and passes any change up to its own parent observer, so a change deep in the tree reaches the
 * adapter.
 */
package j3

/**
 * An item with child groups under it; the children's rows show only while the node is expanded.
 */
open class TreeNode(val parentItem: TreeItem) : Group, GroupObserver {
    private val children = ArrayList<Group>()
    override var parentObserver: GroupObserver? = null

    var expanded = false
        /**
         * The JVM name keeps this setter apart from setExpanded; it reports a change even when the
         * value is the same.
         */
        @JvmName("setExpandedValue") set(value) {
            field = value
            parentObserver?.onGroupChanged(this)
        }

    init {
        // Lets the item's notifyChanged reach this node, which forwards it upward.
        parentItem.parentObserver = this
    }

    fun setExpanded(value: Boolean) {
        expanded = value
    }

    fun addChild(group: Group) {
        add(group)
    }

    fun add(group: Group) {
        group.parentObserver = this
        children.add(group)
        // Forwards the change to this node's own observer.
        onGroupChanged(this)
    }

    fun add(index: Int, group: Group) {
        group.parentObserver = this
        children.add(index, group)
        onGroupChanged(this)
    }

    fun remove(group: Group) {
        if (children.remove(group)) {
            group.parentObserver = null
            onGroupChanged(this)
        }
    }

    /** The number of child groups. */
    fun getGroupCount(): Int = children.size

    fun getSize(): Int = children.size

    fun getGroup(index: Int): Group = children[index]

    /** The position of [group] in this node, one-based as the node's own item is 0, or -1. */
    fun getGroupPosition(group: Group): Int = children.indexOf(group).let { if (it < 0) it else it + 1 }

    /**
     * A collapsed node counts only its own item.
     */
    override fun getItemCount(): Int {
        if (!expanded) return 1
        return 1 + children.sumOf { it.getItemCount() }
    }

    /**
     * With expanded children of 2 and 1 rows, position 3 gives p = 2, skips the first child (p =
     * 0) and returns the second child's row 0.
     */
    override fun getItem(position: Int): TreeItem {
        if (position == 0) return parentItem
        var p = position - 1
        for (child in children) {
            val n = child.getItemCount()
            if (p < n) return child.getItem(p)
            p -= n
        }
        throw IndexOutOfBoundsException("position=$position, count=${getItemCount()}")
    }

    override fun getPosition(item: TreeItem): Int {
        if (item === parentItem) return 0
        // Children's rows are not shown while collapsed, so none of them has a position.
        if (!expanded) return -1
        var offset = 1
        for (child in children) {
            val p = child.getPosition(item)
            if (p >= 0) return offset + p
            offset += child.getItemCount()
        }
        return -1
    }

    override fun onGroupChanged(group: Group) {
        parentObserver?.onGroupChanged(this)
    }
}
