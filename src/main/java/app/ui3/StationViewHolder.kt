/*
 * Binds one station row. It builds a text line from subtitle, description and distance, shows an
 * optional details line with logo, checks the radio button from the item's selected flag, and
 * picks an icon and badge from item flags. Each view is looked up by id on every property read.
 * The text is rebuilt in one reused builder that format clears first. Row taps and radio-button
 * taps both report the current adapter position to the one callback set through setOnClick.
 */
package app.ui3

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.core.UnitSystemManager
import app.weather.settings.StationItem
import app.weather.settings.TaggedItem
import pelbevik.IconResources
import androidx.core.content.ContextCompat
import ui.ViewUtils
import yo.lib.mp.model.YoModel

class StationViewHolder(itemView: View) : ProviderViewHolder(itemView) {
    /**
     * The lookup runs on every access; nothing is cached.
     */
    private val iconView: ImageView
        get() {
            return itemView.findViewById(ViewIds.g)
        }

    private val newBadge: View
        get() {
            return itemView.findViewById(ViewIds.l)
        }
    private val divider: View
        get() {
            return itemView.findViewById(ViewIds.o)
        }
    private val radioButton: RadioButton
        get() {
            return itemView.findViewById(ViewIds.t)
        }
    private val titleView3: TextView
        get() {
            return itemView.findViewById(ViewIds.y)
        }
    private val logoView: ImageView
        get() {
            return itemView.findViewById(ViewIds.E)
        }

    /**
     * Returns a drawable resource id from IconResources for either the highlighted or the plain
     * state.
     */
    private fun pickIconColor(highlight: Boolean): Int {
        if (highlight) {
            return IconResources.h
        } else {
            return IconResources.d
        }
    }

    private var onClick: ((position: Int) -> Unit)? = null
    /**
     * Reused across binds; cleared before each rebuild.
     */
    private val text = SpannableStringBuilder()


    override fun bind(position: Int, item: TaggedItem) {
        super.bind(position, item)
        val stationItem = item as StationItem
        bindText(stationItem)
        // If there is no subtitle, no description and no valid distance, the description view is
        // hidden and keeps its old text.
        val hasText = !text.isEmpty()
        ViewUtils.setVisible(descriptionView, hasText)
        if (hasText) {
            descriptionView.setText(text)
        }

        // Details with null or blank text count as absent, which hides both the details title and
        // the logo.
        val hasInfoStation = stationItem.details?.let { !it.text.isNullOrBlank() } ?: false
        // The divider follows stationInfo alone, independently of details.
        ViewUtils.setVisible(divider, stationItem.stationInfo == null)
        ViewUtils.setVisible(titleView3, hasInfoStation)
        ViewUtils.setVisible(logoView, hasInfoStation)

        stationItem.details?.let {
            titleView3.text = it.text
            // The logo id is IconResources' base id offset by details.icon; text and logo are set
            // even when blank text keeps them hidden.
            logoView.setImageResource(IconResources.getBaseResId() + it.icon)
        }
        radioButton.isChecked = item.selected
        // Touches on the radio button are consumed; the click is reported on release
        radioButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // bindingAdapterPosition is read at tap time, so it reflects any moves since the
                // bind.
                onClick?.invoke(bindingAdapterPosition)
            }
            // Returning true consumes every touch, so the radio button never toggles itself;
            // isChecked changes only on a rebind.
            true
        }
        itemView.setOnClickListener { view ->
            onClick?.invoke(bindingAdapterPosition)
        }
        // Badge shows only when isAerisSupported() is true and the license is not unlimited.
        val showNewBadge = stationItem.isAerisSupported() && !YoModel.licenseManager.isUnlimited
        ViewUtils.setVisible(newBadge, showNewBadge)
        // The highlighted icon is used when isSelected2 is false.
        val d = pickIconColor(!stationItem.isSelected2).let { ContextCompat.getDrawable(itemView.context, it) }
        iconView.setImageDrawable(d)
    }

    private fun bindText(item: StationItem) {
        text.clear()
        format(text, item)
    }

    fun setOnClick(value: ((position: Int) -> Unit)?) {
        onClick = value
    }

    companion object {
        /**
         * Joins subtitle, description and distance, using a space and then " - " as separators. A
         * separator is added only if something precedes it. Example: subtitle "A", description
         * "B", distance 2.5 gives "A B - " followed by the formatted 2500. Returns the same
         * builder.
         */
        fun format(stringBuilder: SpannableStringBuilder, item: StationItem): CharSequence {
            stringBuilder.clear()
            item.subtitle?.let {
                stringBuilder.append(it)
            }
            item.description?.let {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(it)
                // The indices cover only the description just appended, and only primary items get
                // it in bold.
                val startIndex = stringBuilder.length - it.length
                val endIndex = stringBuilder.length
                if (item.isPrimary) {
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // A NaN distance means there is none, and the part is left out.
            if (!item.distance.isNaN()) {
                // The distance is passed on multiplied by 1000
                val aspect =
                    UnitSystemManager.formatAspectWithUnit("distance", item.distance * 1000, true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(aspect)
            }
            return stringBuilder
        }
    }
}
