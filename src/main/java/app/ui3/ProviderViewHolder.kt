/*
 * Row holder for provider lists. bind accepts any TaggedItem but check throws
 * IllegalStateException unless it is a BaseWeatherItem. bindProviderItem then fills the title and
 * subtitle, and subclasses extend it after calling super.
 */
package app.ui3

import android.view.View
import android.widget.TextView
import ui.ViewUtils
import app.weather.settings.BaseWeatherItem
import app.weather.settings.TaggedItem

abstract class ProviderViewHolder(itemView: View) : ListItemViewHolder(itemView) {

    override fun bind(position: Int, item: TaggedItem) {
        check(item is BaseWeatherItem)
        bindProviderItem(position, item)
    }

    open fun bindProviderItem(position: Int, item: BaseWeatherItem) {
        titleView.text = item.displayName

        val subtitle = item.subtitle
        // A null or empty subtitle hides the description view. Its text is still reset, to an
        // empty string when null.
        val hasSubtitle = (subtitle?.isNotEmpty() == true)
        ViewUtils.setVisible(descriptionView, hasSubtitle)
        descriptionView.text = item.subtitle ?: ""
    }

    protected val titleView: TextView get() = itemView.findViewById(ViewIds.title)
    protected val descriptionView: TextView get() = itemView.findViewById(ViewIds.subtitle)
}
