/*
 * Binds a selectable provider row. After the base title and subtitle, it shows either a provider
 * icon or a flag with a caption. It sets the radio from item.selected and forwards radio or row
 * taps to an external listener as the holder's layout position. Listeners are set again on each
 * bind.
 */
package app.ui3

import android.view.View
import android.widget.RadioButton
import android.widget.ImageView
import android.widget.TextView
import callback.BooleanCallback
import pelbevik.IconResources
import app.analytics.Logger
import ui.ViewUtils
import app.weather.settings.BaseWeatherItem

class ProviderItemViewHolder(itemView: View) : ProviderViewHolder(itemView) {

    /**
     * This field is read at click time, so a listener set after bind still receives later taps.
     */
    private var clickListener: BooleanCallback? = null

    private val iconView: View get() = itemView.findViewById(ViewIds.providerIcon)
    private val radioButton: RadioButton get() = itemView.findViewById(ViewIds.radioButton)
    private val detailsTitleView: TextView get() = itemView.findViewById(ViewIds.detailsTitle)
    private val flagView: ImageView get() = itemView.findViewById(ViewIds.flagImage)

    override fun bindProviderItem(position: Int, item: BaseWeatherItem) {
        super.bindProviderItem(position, item)

        val details = item.details
        val pathToFlag = details?.text
        // Details with blank text hide the icon too, along with the flag and caption, because the
        // icon shows only when details is null.
        val hasFlag = details != null && !pathToFlag.isNullOrBlank()

        ViewUtils.setVisible(iconView, details == null)
        ViewUtils.setVisible(detailsTitleView, hasFlag)
        ViewUtils.setVisible(flagView, hasFlag)

        if (hasFlag && details != null) {
            ViewUtils.setVisible(detailsTitleView, hasFlag)
            detailsTitleView.text = pathToFlag ?: ""
            flagView.setImageResource(IconResources.resourceBase + details.icon)
        }

        radioButton.setOnClickListener {
            // -1 is RecyclerView's no-position value for a holder no longer laid out. Such a radio
            // tap is logged with the item and not forwarded, while the row click below forwards
            // layoutPosition as it is.
            if (layoutPosition == -1) {
                Logger.ErrorLogger.warn("providerListItem", item.toString())
                Logger.ErrorLogger.recordException(RuntimeException("Invalid position index"))
            } else {
                clickListener?.invoke(layoutPosition)
            }
        }
        radioButton.isChecked = item.selected

        itemView.setOnClickListener {
            clickListener?.invoke(layoutPosition)
        }
    }

    fun setClickListener(listener: BooleanCallback?) {
        clickListener = listener
    }
}
