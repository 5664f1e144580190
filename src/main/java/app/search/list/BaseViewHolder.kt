/*
 * Common base for list rows: SwipeCallback reads swipeable and isPinned() to pick a row's
 * gestures.
 */
package app.search.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import locationmenu.AdSource

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var swipeable = false
    var bound = false
    abstract fun bind(position: Int, item: AdSource)
    abstract fun isPinned(): Boolean
    abstract fun setPinned(pinned: Boolean)
}
