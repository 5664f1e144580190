/*
 * Fills one header or location row from a LocationSearchItem and turns taps into ItemEvents calls.
 * Because holders are recycled, bindItem resets elevation, listeners and visibility on every bind
 * instead of relying on earlier state. The adapter supplies the gesture-start listener through
 * setClickListener and the drag flag through setSwipeable2, and SwipeCallback reads that flag
 * through isPinned() and raises or lowers the row through setPinned.
 */
package app.search.list

import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.resources.ViewIds
import com.google.android.material.button.MaterialButton
import weather4.Weather
import locationmenu.AdSource
import pelbevik.IconResources
import res.DimenRes
import yo.location.ui.mp.search.LocationSearchItem

/**
 * View holder for recycler view items of location search view
 */
class ItemViewHolder(
    view: View,
    private val callback: ItemEvents,
    swipeable: Boolean,
    swipeable2: Boolean
) : BaseViewHolder(view) {
    /**
     * These three views are typed non-null, so an inflated layout without them throws
     * NullPointerException while the holder is built.
     */
    private val titleView: TextView = view.findViewById<TextView>(ViewIds.title)
    private val iconView: ImageView = view.findViewById<ImageView>(ViewIds.icon)
    private val actionView: View = view.findViewById<View>(ViewIds.action)
    /**
     * The nullable views may be missing from the inflated layout, so every use goes through ?. or
     * a null check.
     */
    private val subtitleView: TextView? = view.findViewById<TextView>(ViewIds.subtitle)
    private val progressView: ProgressBar? = view.findViewById<ProgressBar>(ViewIds.progress)
    private val buttonView: Button? = view.findViewById<Button>(ViewIds.button)
    private val linkView: TextView? = view.findViewById<TextView>(ViewIds.link)
    private val secondaryView: View? = view.findViewById<View>(ViewIds.secondary)
    private val adContainer: View? = view.findViewById<View>(ViewIds.weatherContainer)
    private val badgeView: TextView? = view.findViewById<TextView>(ViewIds.badge)

    private var pinned = false
    /**
     * Seeds the base swipeable flag that SwipeCallback reads; bindHolder overwrites it on each
     * bind.
     */
    init {
        this.swipeable = swipeable
    }

    private var clickListener: ((ItemViewHolder) -> Unit)? = null
    private var swipeable2: Boolean = swipeable2

    override fun bind(position: Int, item: AdSource) {
        if (item is LocationSearchItem) {
            bindItem(position, item)
        }
    }

    /**
     * Drag permission comes from swipeable2, not from the pinned field, which only records the
     * last setPinned call.
     */
    override fun isPinned(): Boolean {
        return swipeable2
    }

    /**
     * A raised elevation of 16 lifts the row above its neighbours while a gesture is active; 0
     * lays it flat again.
     */
    override fun setPinned(pinned: Boolean) {
        if (pinned) {
            ViewCompat.setElevation(itemView, 16f)
        } else {
            ViewCompat.setElevation(itemView, 0f)
        }
        this.pinned = pinned
    }

    fun bindItem(position: Int, item: LocationSearchItem) {
        // A recycled holder may still be raised from a gesture, so elevation is reset first.
        ViewCompat.setElevation(itemView, 0f)
        val isHeader = item.header
        titleView.setText(item.name)
        val isLoading = item.loading
        val noIcon = item.kind == LocationSearchItem.LocationKind.NONE
        // The icon is hidden when the kind is NONE or the item is loading, and no image is loaded
        // then.
        iconView.setVisibility(if (noIcon || isLoading) View.GONE else View.VISIBLE)
        if (!noIcon && !isLoading) {
            iconView.setImageResource(IconMapper.iconResource(item.kind))
        }
        // Cleared first so a row recycled from a swipeable item keeps no stale long-press handler.
        itemView.setOnLongClickListener(null)
        if (item.swipeable) {
            itemView.setOnLongClickListener {
                clickListener?.invoke(this)
                true
            }
        }
        // The press handler disables the action view to block repeat presses, so each bind enables
        // it again.
        actionView.setEnabled(true)
        actionView.setVisibility(if (item.selected) View.VISIBLE else View.GONE)
        actionView.setOnClickListener {
            actionView.setEnabled(false)
            callback.pressItem(it, item)
        }
        if (!noIcon && !isLoading && item.visible) {
            iconView.setEnabled(true)
            iconView.setOnClickListener {
                // The share click removes itself before emitting, so a double tap shares once
                // until the next bind.
                iconView.setOnClickListener(null)
                callback.shareItem(item)
            }
        } else {
            iconView.setEnabled(false)
            iconView.setOnClickListener(null)
        }
        if (item.swipeable) {
            // This enables the icon even when the block above disabled it, so the touch handler
            // works on rows without sharing.
            iconView.setEnabled(true)
            iconView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    // Consuming ACTION_DOWN starts the gesture through clickListener and keeps the
                    // touch from the view's own handling.
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        clickListener?.invoke(this@ItemViewHolder)
                        return true
                    }
                    return false
                }
            })
        } else {
            iconView.setOnTouchListener(null)
        }

        itemView.setOnClickListener { callback.showInfo(item) }
        // TextUtils.isEmpty is true for null and "", so the subtitle shows only for a non-empty
        // item.title.
        val flag = !TextUtils.isEmpty(item.title)
        val loadButtonEnabled = isHeader && item.enabled
        subtitleView?.setVisibility(if (flag) View.VISIBLE else View.GONE)
        if (flag) {
            subtitleView?.setText(item.title)
        }
        // Only header rows touch the progress, button and link views, so location rows keep their
        // layout defaults.
        if (isHeader) {
            progressView?.setVisibility(if (isLoading) View.VISIBLE else View.GONE)
            buttonView?.setVisibility(if (item.enabled) View.VISIBLE else View.GONE)
            linkView?.setVisibility(if (item.enabled) View.VISIBLE else View.GONE)
        }
        if (loadButtonEnabled) {
            // For an enabled header, the button must be a MaterialButton and the link view must
            // exist, or the cast or checkNotNull throws.
            val materialButton: MaterialButton = (buttonView as MaterialButton)
            materialButton.setIconResource(IconMapper.iconResource(item.initialKind))
            materialButton.setIconPadding(itemView.getContext().getResources().getDimensionPixelSize(DimenRes.iconPadding))
            (buttonView as MaterialButton).setText(item.subtitle)
            (buttonView as MaterialButton).setOnClickListener { view: View? ->
                callback.deleteItem(item)
            }
            val spannableString = SpannableString(item.address)
            // Underlines the whole address; for a 12-character address the span covers 0 to 12.
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
            checkNotNull(linkView)
            linkView.setText(spannableString)
            linkView.setOnClickListener { view: View? ->
                callback.dismissItem(item)
            }
        }

        if (adContainer != null) {
            // If editable is true and there is no weather, the container and its progress show
            // while temperature and icon stay hidden.
            val showAd = item.editable || item.weatherInfo != null
            adContainer.setVisibility(if (showAd) View.VISIBLE else View.GONE)
            val weatherInfo: Weather? = item.weatherInfo
            val showWeather = weatherInfo != null
            val temperatureView = adContainer.findViewById<TextView>(ViewIds.temperature)
            temperatureView.setVisibility(if (showWeather) View.VISIBLE else View.GONE)
            val iconImageView = adContainer.findViewById<ImageView>(ViewIds.icon)
            iconImageView.setVisibility(if (showWeather) View.VISIBLE else View.GONE)
            if (weatherInfo != null) {
                temperatureView.setText(weatherInfo.temperature)
                // The icon id is baseIcon() plus the weather's index, so index 0 gives baseIcon()
                // itself.
                iconImageView.setImageResource(IconResources.baseIcon() + weatherInfo.iconIndex)
            }
            val progressView = adContainer.findViewById<ProgressBar>(ViewIds.weatherProgress)
            progressView.setVisibility(if (item.editable) View.VISIBLE else View.GONE)
        }
        // A non-null description shows the badge even when it is empty.
        val badgeVisible = badgeView != null && item.description != null
        badgeView?.setVisibility(if (badgeVisible) View.VISIBLE else View.GONE)
        if (badgeVisible) {
            badgeView?.setText(item.description)
        }
    }

    fun getClickListener(): ((ItemViewHolder) -> Unit)? {
        return clickListener
    }

    fun setClickListener(listener: ((ItemViewHolder) -> Unit)?) {
        clickListener = listener
    }

    fun setSwipeable2(swipeable: Boolean) {
        this.swipeable2 = swipeable
    }
}
