/*
 * Fills the adapter's frame with either the landscape or the portrait share cover layout and
 * passes the result to a listener. The listener can be swapped or cleared with setCallback, as the
 * adapter does on recycle.
 */
package app.serverinfo

import ui.ViewUtils
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutIds
import app.system.SystemContext
import device.DeviceInfo

class ShareCoverHolder(view: View, private var callback: ViewReadyListener?) : RecyclerView.ViewHolder(view) {
  /**
   * Orientation is read from the application context's resources.
   */
  private val context = SystemContext.getInstance().appContext

  /**
   * True on tablets, large screens, or when the configuration reports landscape orientation.
   */
  private fun isLandscapeLayout(): Boolean {
    return DeviceInfo.isTablet() || DeviceInfo.isLargeScreen() || context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
  }

  fun fillContent() {
    val frame = itemView as ViewGroup
    // Removes earlier content so that repeated calls replace the layout rather than stack it.
    frame.removeAllViews()
    // With attachToRoot true, inflate returns the frame itself, so the listener receives the frame
    // that holds the new layout.
    ViewUtils.inflater(frame).inflate(if (isLandscapeLayout()) LayoutIds.SHARE_COVER_LANDSCAPE else LayoutIds.SHARE_COVER_PORTRAIT, frame, true).also {
      callback?.onViewReady(it)
    }
  }

  fun setCallback(callback: ViewReadyListener?) {
    this.callback = callback
  }

  interface ViewReadyListener {
    fun onViewReady(view: View)
  }
}
