package cardview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds
import ui.ViewUtils

/**
 * One row: the landscape card's header. Its view goes to the listener once; the list-wide rebind
 * that any other row's change brings (the footer's load state) skips it, refresh() hands it on again.
 */
class HeaderViewAdapter(private val listener: HeaderView.Listener) : RecyclerView.Adapter<HeaderView>() {
    private var boundView: View? = null

    override fun getItemCount(): Int = 1

    override fun getItemId(position: Int): Long = HEADER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderView {
        val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutIds.landscape_card_header, parent, false)
        return HeaderView(view)
    }

    override fun onBindViewHolder(holder: HeaderView, position: Int) {
        if (holder.itemView === boundView) return
        boundView = holder.itemView
        listener.onBind(holder.itemView)
    }

    fun refresh() {
        boundView = null
        notifyItemChanged(0)
    }

    companion object {
        private const val HEADER_ID = -1L
    }
}
