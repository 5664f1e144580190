package j3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a [TreeAdapter]; it makes its view from [getLayout] and fills it in [bind].
 */
abstract class TreeItem : Group {
    override var parentObserver: GroupObserver? = null

    /** The holder that shows this row now, null while the row is not bound. */
    var viewHolder: ViewHolder? = null

    abstract fun getLayout(): Int

    abstract fun bind(view: View, position: Int)

    open fun createView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(getLayout(), parent, false)

    override fun getItemCount(): Int = 1

    override fun getItem(position: Int): TreeItem {
        if (position != 0) throw IndexOutOfBoundsException("position=$position")
        return this
    }

    override fun getPosition(item: TreeItem): Int = if (item === this) 0 else -1

    /** Asks the adapter to show this row again. */
    fun notifyChanged() {
        parentObserver?.onGroupChanged(this)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /** The row bound to this holder. */
        var item: TreeItem? = null
    }
}
