/*
 * Keeps an ordered list of top-level groups and flattens their rows into one list: a row position
 * is found by walking the groups and subtracting each group's row count until the position falls
 * inside one. Each added group gets the adapter as its parent observer, so a change anywhere below
 * comes back through onGroupChanged and redraws the whole list. Binding links a holder and its
 * item both ways, and unbind cuts that link before a holder is reused or recycled.
 */
package j3

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter over groups of rows: items and expandable nodes. Each item makes and fills its
 * own row view; any change in a group redraws the list.
 */
open class TreeAdapter : RecyclerView.Adapter<TreeItem.ViewHolder>(), GroupObserver {
    private val groups = ArrayList<Group>()

    /**
     * Setting the observer first means later changes in this group reach onGroupChanged.
     */
    fun add(group: Group) {
        group.parentObserver = this
        groups.add(group)
        notifyDataSetChanged()
    }

    fun add(index: Int, group: Group) {
        group.parentObserver = this
        groups.add(index, group)
        notifyDataSetChanged()
    }

    fun removeGroup(group: Group) {
        if (groups.remove(group)) {
            group.parentObserver = null
            notifyDataSetChanged()
        }
    }

    fun clear() {
        for (group in groups) group.parentObserver = null
        groups.clear()
        notifyDataSetChanged()
    }

    fun getGroupCount(): Int = groups.size

    /** The top-level group that holds the row at [position]. */
    fun getGroupAtAdapterPosition(position: Int): Group {
        // With groups of 1 and 3 rows, position 2 skips the first group (p becomes 1) and lands in
        // the second.
        var p = position
        for (group in groups) {
            val n = group.getItemCount()
            if (p < n) return group
            p -= n
        }
        throw IndexOutOfBoundsException("position=$position, count=$itemCount")
    }

    fun getItem(position: Int): TreeItem {
        var p = position
        for (group in groups) {
            val n = group.getItemCount()
            if (p < n) return group.getItem(p)
            p -= n
        }
        throw IndexOutOfBoundsException("position=$position, count=$itemCount")
    }

    fun getItemAt(position: Int): TreeItem = getItem(position)

    override fun getItemCount(): Int = groups.sumOf { it.getItemCount() }

    override fun getItemViewType(position: Int): Int = getItem(position).getLayout()

    /**
     * Finds the first row with this layout and lets that item build the view; getItem throws if no
     * row has it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TreeItem.ViewHolder {
        var position = 0
        while (getItem(position).getLayout() != viewType) position++
        return TreeItem.ViewHolder(getItem(position).createView(parent))
    }

    override fun onBindViewHolder(holder: TreeItem.ViewHolder, position: Int) {
        val item = getItem(position)
        // Clears the holder's previous item so that item no longer points at a holder now showing
        // another row.
        unbind(holder)
        holder.item = item
        item.viewHolder = holder
        item.bind(holder.itemView, position)
    }

    override fun onViewRecycled(holder: TreeItem.ViewHolder) {
        unbind(holder)
    }

    private fun unbind(holder: TreeItem.ViewHolder) {
        val old = holder.item ?: return
        // Only cleared when the old item still points here, since it may already be bound to
        // another holder.
        if (old.viewHolder === holder) old.viewHolder = null
        holder.item = null
    }

    override fun onGroupChanged(group: Group) {
        notifyDataSetChanged()
    }
}
