/*
 * Base type for footer rows; each subclass fills its own view in bind().
 */
package app.serverinfo

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
