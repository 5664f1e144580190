package cardview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds
import ui.ViewUtils

/**
 * One row: the landscape card's header. refresh() binds it again.
 */
class HeaderViewAdapter(private val listener: HeaderView.Listener) : RecyclerView.Adapter<HeaderView>() {
    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = HEADER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderView {
        val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutIds.landscape_card_header, parent, false)
        return HeaderView(view)
    }

    override fun onBindViewHolder(holder: HeaderView, position: Int) {
        listener.onBind(holder.itemView)
    }

    fun refresh() {
        notifyItemChanged(0)
    }

    companion object {
        private const val HEADER_ID = -1L
    }
}
