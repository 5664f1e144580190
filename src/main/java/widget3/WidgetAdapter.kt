/*
 * RecyclerView adapter that inflates one preview row per WidgetItem and hands each new holder the
 * current click listener.
 */
package widget3

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.layoutInflater
import yo.app.R

/**
 * Displays widget previews in a list.
 */
class WidgetAdapter(private val items: List<WidgetItem>) : RecyclerView.Adapter<WidgetViewHolder>() {

    private var listener: ((WidgetItem) -> Unit)? = null

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each position is its own view type, so a recycled holder is only reused for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetViewHolder {
        val v = parent.layoutInflater.inflate(R.layout.widget_preview_list_item, parent, false)
        val holder = WidgetViewHolder(v)
        // The listener is copied when the holder is created, so setListener must run before
        // holders exist; later calls do not reach existing holders.
        holder.setListener(listener)
        return holder
    }

    /**
     * @param listener - receives the clicked item
     */
    fun setListener(listener: ((WidgetItem) -> Unit)?) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
