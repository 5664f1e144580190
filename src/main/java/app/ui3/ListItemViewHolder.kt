/*
 * Base RecyclerView holder whose bind comes from subclasses or, via Factory.create, from an
 * ItemBinder. The binder gets the position, the item and this holder's itemView on every bind.
 */
package app.ui3

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.callback.ItemBinder
import app.weather.settings.TaggedItem

abstract class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(position: Int, item: TaggedItem)

    companion object Factory {
        fun create(
            itemView: View,
            onBind: ItemBinder
        ): ListItemViewHolder {
            return object : ListItemViewHolder(itemView) {
                override fun bind(position: Int, item: TaggedItem) {
                    onBind.bind(position, item, itemView)
                }
            }
        }
    }
}
