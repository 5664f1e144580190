/*
 * Builds a row of square thumbnail views. On construction it inflates five thumbnail items into
 * the row's container and sets each image's layout width and height to size.
 */
package app.ui2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.res.LayoutIds
import app.res.ViewIds
import math.MathUtils

class ThumbnailRowHolder(itemView: View, size: Int) : ListItemHolder(itemView) {

  private val container: ViewGroup

  init {
    container = itemView.findViewById(ViewIds.thumbnailRow)

    for (i in 0 until 5) {
      container.addView(ViewFactory.createItemView(size, itemView as ViewGroup))
    }
  }

  override fun getSpanCount(): Int {
    return 4
  }

  companion object ViewFactory {

    fun createItemView(size: Int, parent: ViewGroup): View {
      val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      // With attachToRoot false, the parent supplies layout params without adding the view, and
      // the constructor adds the view to container itself.
      val view = inflater.inflate(LayoutIds.thumbnailItem, parent, false /* attachToRoot */)

      val thumbnailImageView = view.findViewById<View>(ViewIds.thumbnailImage)
      val lp = thumbnailImageView.layoutParams
      lp.width = MathUtils.floorFloatToInt(size.toFloat())
      lp.height = MathUtils.floorFloatToInt(size.toFloat())
      // The image's own params object is also assigned to the inflated root, so both share the
      // same width and height.
      view.setLayoutParams(lp)

      return view
    }
  }

}
