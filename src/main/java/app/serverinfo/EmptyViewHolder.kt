/*
 * Holder for placeholder rows; binding leaves the inflated view unchanged.
 */
package app.serverinfo

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

  fun bind() {

  }
}
