package cardview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The landscape card's header row (toolbar, cover, buttons, switches, info); the listener binds
 * its views when the row gets a view (see HeaderViewAdapter).
 */
class HeaderView(itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onBind(view: View)
    }
}
