/*
 * Shows one share cover row whose content is built by ShareCoverHolder. The adapter inflates a
 * single frame and holder, returns them on every create call, and fills the content only on the
 * first bind or after resetBinding.
 */
package app.serverinfo

import ui.ViewUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds

class ShareCoverAdapter(private val callback: ShareCoverHolder.ViewReadyListener) : RecyclerView.Adapter<ShareCoverHolder>() {
  private var placeholderView: View? = null
  private var holder: ShareCoverHolder? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareCoverHolder {
    // The frame and holder are created once and returned again on later calls, so only one holder
    // instance exists.
    if (placeholderView == null) {
      val layoutResId = LayoutIds.SHARE_COVER_FRAME
      placeholderView = ViewUtils.inflater(parent).inflate(layoutResId, parent, false)
      holder = ShareCoverHolder(checkNotNull(placeholderView), callback).apply {
        // Non-recyclable, so RecyclerView keeps this single holder instead of pooling it.
        setIsRecyclable(false)
      }
    }
    return checkNotNull(holder)
  }

  /**
   * Guards fillContent so that a rebind does not reinflate the content or call the listener again.
   */
  private var bound: Boolean = false

  override fun getItemCount(): Int {
    return 1
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun onBindViewHolder(holder: ShareCoverHolder, position: Int) {
    if (!bound) {
      bound = true
//      The cover is filled only on the first bind call.
      holder.fillContent()
    }
  }

  /**
   * Drops the listener so a recycled holder no longer reports views.
   */
  override fun onViewRecycled(holder: ShareCoverHolder) {
    holder.setCallback(null)
    super.onViewRecycled(holder)
  }

  /**
   * Clearing the flag and notifying row 0 makes the next bind inflate fresh content.
   */
  fun resetBinding() {
    bound = false
    notifyItemChanged(0)
  }
}
