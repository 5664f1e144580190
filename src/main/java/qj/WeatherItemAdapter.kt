/*
 * Binds a fixed list of WeatherItem objects to inflated cells. Selection and the click handler are
 * read from each item at bind time, so a changed isSelected shows only after the adapter is told
 * to rebind.
 */
package qj

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/** The grid of reportable weathers: each cell shows the icon and label; the chosen one is marked. */
class WeatherItemAdapter(private val items: List<WeatherItem>) : RecyclerView.Adapter<WeatherItemAdapter.Holder>() {
    /**
     * Null until a listener is set; clicks before that do nothing.
     */
    private var onItemClick: ((WeatherItem) -> Unit)? = null

    fun setOnItemClickListener(listener: (WeatherItem) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.start_report_weather_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.icon.setImageResource(item.icon)
        holder.label.text = item.title
        holder.itemView.isSelected = item.isSelected
        // Cells that are not chosen are dimmed to 60% opacity, and the chosen one is fully opaque.
        holder.itemView.alpha = if (item.isSelected) 1f else 0.6f
        // The listener captures the item, so each rebind of a recycled cell points it at the
        // cell's new item.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val label: TextView = view.findViewById(R.id.label)
    }
}
