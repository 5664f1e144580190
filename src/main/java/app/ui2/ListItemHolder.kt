/*
 * A base RecyclerView holder that requires each subclass to report a span count.
 */
package app.ui2

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun getSpanCount(): Int

}
