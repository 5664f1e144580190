/*
 * Row holder that shows a widget's preview layout and title and forwards clicks on the preview to
 * its listener.
 */
package widget3

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.layoutInflater
import yo.app.R

/**
 * Displayed in a list; a click on the preview invokes the listener.
 */
class WidgetViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    private var listener: ((WidgetItem) -> Unit)? = null

    private fun onItemClick(widgetItem: WidgetItem, v: View) {
        listener?.invoke(widgetItem)
    }

    fun bind(item: WidgetItem) {
        // Old preview views are removed first, so a rebound holder shows only the new item's
        // layout.
        previewContainer.removeAllViews()
        previewContainer.addView(itemView.layoutInflater.inflate(item.layoutRes, previewContainer, false))
        titleView.text = item.title
        previewContainer.isClickable = true
        // Setting the click listener on each bind replaces the previous one, so clicks always
        // report the item last bound.
        previewContainer.setOnClickListener { v -> onItemClick(item, v) }
    }

    private val previewContainer: ViewGroup
        get() = itemView.findViewById(R.id.preview)
    private val titleView: TextView
        get() = itemView.findViewById(R.id.title)

    /**
     * @param listener - receives the clicked item
     */
    fun setListener(listener: ((WidgetItem) -> Unit)?) {
        this.listener = listener
    }
}
