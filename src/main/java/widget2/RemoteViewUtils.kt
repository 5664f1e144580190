/*
 * Wraps RemoteViews calls that set color, alpha, margins, text size and visibility on views shown
 * in another process. RemoteViews records each call by method name and later applies it to the
 * target view by reflection. The named method must therefore exist on that view's class and take
 * an int.
 */
package widget2

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewUtils {
	@JvmStatic
	fun setViewBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
		setRemoteInt(rv, viewId, "setBackgroundColor", color)
	}

	@JvmStatic
	fun setViewColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
		setRemoteInt(rv, viewId, "setColorFilter", color)
	}

	@JvmStatic
	fun setViewOpaqueColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
		// OR-ing in 0xFF000000 forces full alpha, e.g. 0x80336699 becomes 0xFF336699; toInt is
		// needed because that literal does not fit in Int.
		setRemoteInt(rv, viewId, "setColorFilter", color or 0xFF000000.toInt())
	}

	@JvmStatic
	fun setViewMargins(remoteViews: RemoteViews, viewId: Int, margin: Float) {
		// Sets only the left and right margins, in raw pixels; setViewLayoutMargin requires API
		// level 31.
		remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
		remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
	}

	@JvmStatic
	fun setViewImageAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
		rv.setInt(viewId, "setImageAlpha", alpha)
	}

	@JvmStatic
	private fun setRemoteInt(rv: RemoteViews, viewId: Int, methodName: String, value: Int) {
		rv.setInt(viewId, methodName, value)
	}

	@JvmStatic
	fun setTextSizePx(rv: RemoteViews, viewId: Int, px: Int) {
		rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, px.toFloat())
	}

	@JvmStatic
	fun setTextSizeDip(rv: RemoteViews, viewId: Int, dip: Int) {
		rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, dip.toFloat())
	}

	@JvmStatic
	fun setViewVisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
		// Hidden views use GONE and give up their layout space, unlike setViewInvisible.
		remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
	}

	// Hides the view with INVISIBLE, so it keeps its place in the layout
	@JvmStatic
	fun setViewInvisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
		remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.INVISIBLE)
	}
}
