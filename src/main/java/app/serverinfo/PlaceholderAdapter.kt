/*
 * Shows a settable number of identical placeholder cover rows in a RecyclerView; the rows carry no
 * data and binding does nothing.
 */
package app.serverinfo

import ui.ViewUtils
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds

class PlaceholderAdapter : RecyclerView.Adapter<EmptyViewHolder>() {

  /**
   * Starts with one placeholder row.
   */
  private var itemCount = 1;

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
    val layoutResId = LayoutIds.COVER_PLACEHOLDER
    val placeholderView = ViewUtils.inflater(parent).inflate(layoutResId, parent, false)
    return EmptyViewHolder(placeholderView)
  }

  override fun getItemCount(): Int {
    return itemCount
  }

  /**
   * The position serves as the id because the rows have no identity of their own.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
    holder.bind()
  }

  fun setItemCount(value: Int) {
    itemCount = value
    // Does a full refresh because every row is identical and only the count changes.
    notifyDataSetChanged()
  }
}
