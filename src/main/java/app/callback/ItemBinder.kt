package app.callback

import android.view.View
import app.weather.settings.TaggedItem

/**
 * Fills a list row's [view] with the item at [position].
 */
fun interface ItemBinder {
    fun bind(position: Int, item: TaggedItem, view: View)
}
