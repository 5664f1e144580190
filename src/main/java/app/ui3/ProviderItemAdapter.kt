/*
 * Shows one mixed list in a RecyclerView: provider entries, stations, loading and error rows,
 * section headers and an add-station link. The ordinal of each item's type picks the row kind.
 * Items live in a single list that addStations fills, and getItemViewType maps each item to a
 * layout in onCreateViewHolder. Binding goes through bindItem, which also reports every bound item
 * to onItemBound. Most row taps are passed to callbacks set by the owner. Provider taps first move
 * the single selection within the list and then report the new position through
 * onSelectionChanged.
 */
package app.ui3

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.weather.settings.ErrorButtonItem
import app.weather.settings.SectionHeaderItem
import app.weather.settings.TaggedItem
import app.weather.settings.WeatherItemType
import res.ColorRes
import res.DimenRes
import pelbevik.IconResources
import res.IdRes
import res.LayoutRes
import ui.ViewUtils

@SuppressLint("NotifyDataSetChanged")
class ProviderItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Called after each bind with the item just bound; left null, nothing is called.
     */
    private var onItemBound: ((TaggedItem) -> Unit)? = null
    /**
     * Receives the newly selected position, only when the selection really moved to a different
     * row.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null
    private var onActionClick: ((Int) -> Unit)? = null
    private var onRetry: (() -> Unit)? = null
    private var onStationDelete: ((Int) -> Unit)? = null
    private var onStationClick: ((TaggedItem) -> Unit)? = null
    /**
     * Backing list for every row in display order; adapter positions index straight into it, and
     * getStations exposes it mutably.
     */
    private val stations = ArrayList<TaggedItem>()

    /**
     * Layouts are chosen by WeatherItemType ordinal, so getItemViewType must return those same
     * ordinals; any other value throws an Error.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        return when (viewType) {
            WeatherItemType.TYPE_PROVIDER.ordinal -> {
                val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutIds.a, parent, false)
                val holder = ProviderItemViewHolder(view)
                // The holder passes back the tapped position as an untyped value, cast here to Int
                // before moving the selection.
                holder.setClickListener { selectAt(it as Int) }
                holder
            }

            WeatherItemType.TYPE_STATION.ordinal -> {
                val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutIds.h, parent, false)
                val holder = StationViewHolder(view)
                // Station row taps, on the row or its radio button, go to onStationDelete with the
                // adapter position and do not pass through selectItem.
                holder.setOnClick { dispatchStationDelete(it) }
                holder
            }

            WeatherItemType.TYPE_LOADING.ordinal -> {
                val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutRes.f, parent, false)
                LoadingViewHolder(view)
            }

            WeatherItemType.TYPE_ERROR.ordinal -> {
                val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutRes.c, parent, false)
                createErrorHolder(view)
            }

            WeatherItemType.TYPE_HEADER.ordinal -> {
                val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutIds.d, parent, false)
                // Padding, text and link are reapplied on every bind, so a recycled header gets
                // the top padding that fits its new position.
                ListItemViewHolder.Factory.create(view) { position, item, _ ->
                    val dimen = parent.context.resources.getDimensionPixelSize(DimenRes.e)
                    val bottomDimen = parent.context.resources.getDimensionPixelSize(DimenRes.b)
                    // The first header gets a different top padding than the following ones
                    val topDimen = if (position == 0) parent.context.resources.getDimensionPixelSize(
                        DimenRes.b
                    ) else parent.context.resources.getDimensionPixelSize(DimenRes.l)
                    ViewCompat.setPaddingRelative(
                        view, dimen,
                        topDimen,
                        bottomDimen,
                        0
                    )

                    val textView = view.findViewById<TextView>(ViewIds.B)

                    textView.setTypeface(Typeface.DEFAULT_BOLD)
                    // Throws IllegalStateException if a header position holds anything other than
                    // a SectionHeaderItem; after the check item is smart-cast, and headerItem is
                    // the same object.
                    check(item is SectionHeaderItem)
                    val headerItem = item
                    textView.text = item.text


                    val linkView = view.findViewById<TextView>(ViewIds.c)
                    // The link is shown only for expanded headers, but its text and click listener
                    // are set either way.
                    ViewUtils.setVisible(linkView, headerItem.isExpanded)

                    val spannableString = SpannableString(headerItem.subtitle)
                    // Underlines the whole subtitle so it reads as a link.
                    spannableString.setSpan(
                        UnderlineSpan(), 0,
                        spannableString.length, 0
                    )
                    linkView.text = spannableString
                    linkView.setOnClickListener {
                        dispatchStationClick(item, it)
                    }

                    // The icon and tint are set only when expanded; a recycled holder keeps them
                    // when it is rebound collapsed, but the link view is hidden then.
                    if (headerItem.isExpanded) {
                        val d =
                            ContextCompat.getDrawable(view.context, IconResources.q)
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(linkView, d, null, null, null)
                        linkView.compoundDrawablePadding =
                            view.context.resources.getDimensionPixelSize(
                                DimenRes.b
                            )
                        TextViewCompat.setCompoundDrawableTintList(
                            linkView,
                            ColorStateList.valueOf(
                                ContextCompat.getColor(view.context, ColorRes.b)
                            )
                        )
                    }
                }

            }

            WeatherItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal -> {
                val view = ViewUtils.getLayoutInflater(parent).inflate(LayoutIds.e, parent, false)
                createAddStationHolder(view)
            }

            else -> throw Error("Not implemented")
        }
    }

    /**
     * The underlined title reports the position captured at bind time to onActionClick.
     */
    private fun createAddStationHolder(view: View): ListItemViewHolder {
        return ListItemViewHolder.Factory.create(view) { position, item, _ ->
            val titleTextView = view.findViewById<TextView>(ViewIds.i)
            val spannableString = SpannableString(item.text)
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
            titleTextView.text = spannableString

            titleTextView.setOnClickListener {
                dispatchActionClick(position, it)
            }
        }
    }

    fun setOnStationDelete(value: ((Int) -> Unit)?) {
        onStationDelete = value
    }

    fun setOnItemBound(value: ((TaggedItem) -> Unit)?) {
        onItemBound = value
    }

    fun setOnActionClick(value: ((Int) -> Unit)?) {
        onActionClick = value
    }

    /**
     * Error rows require an ErrorButtonItem and throw IllegalArgumentException otherwise; the
     * button calls onRetry with no arguments.
     */
    private fun createErrorHolder(view: View): ListItemViewHolder {
        return ListItemViewHolder.Factory.create(view) { _, item, _ ->
            require(item is ErrorButtonItem)
            val button = view.findViewById<Button>(ViewIds.c)
            button.setOnClickListener {
                dispatchRetry(it)
            }
            button.text = item.buttonText
            view.findViewById<TextView>(IdRes.r).text = item.text
        }
    }

    fun setOnRetry(value: (() -> Unit)?) {
        onRetry = value
    }

    private fun dispatchActionClick(position: Int, v: View?) {
        onActionClick?.invoke(position)
    }

    private fun dispatchRetry(v: View?) {
        onRetry?.invoke()
    }

    fun setOnStationClick(value: ((TaggedItem) -> Unit)?) {
        onStationClick = value
    }

    private fun dispatchStationClick(item: TaggedItem, view: View) {
        // Reads the callback once so the null check and the call see the same value.
        val tmp = onStationClick
        tmp?.invoke(item)
    }

    /**
     * Matches by identity rather than equals, so an equal copy is not found; unknown items are
     * ignored silently.
     */
    fun refreshItem(item: TaggedItem) {
        val position = stations.indexOfFirst { it === item }
        if (position == -1) return
        notifyItemChanged(position)
    }


    override fun getItemCount(): Int {
        return stations.size
    }

    /**
     * Returns the ordinal that onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int {
        return stations[position].type.ordinal
    }

    /**
     * Appends without clearing, so passing the same items twice lists them twice; the whole list
     * is then redrawn.
     */
    fun addStations(value: List<TaggedItem>) {
        stations.addAll(value)

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only produces ListItemViewHolder instances, so this cast holds.
        bindItem(holder as ListItemViewHolder, position)
    }


    /**
     * Identity search like refreshItem; returns -1 when absent.
     */
    fun indexOfItem(station: TaggedItem): Int {
        for ((index, it) in stations.withIndex()) {
            if (it === station) {
                return index
            }
        }
        return -1
    }

    /**
     * Returns the live backing list, not a copy; edits made through it are not redrawn until some
     * notify call runs.
     */
    fun getStations(): MutableList<TaggedItem> {
        return stations
    }

    private fun selectAt(position: Int) {
        selectItem(position)
    }

    // Moves the single selection to the given position
    private fun selectItem(position: Int) {
        // Tapping the row that is already selected does nothing and fires no callback. Example:
        // row 2 selected, row 5 tapped, so row 2 is cleared and redrawn, row 5 is set and redrawn,
        // then onSelectionChanged(5) fires. With no previous selection, only the tapped row
        // changes.
        if (stations[position].selected) return
        val oldIndex = stations.indexOfFirst { it.selected }
        if (oldIndex != -1) {
            stations[oldIndex].selected = false
            notifyItemChanged(oldIndex)
        }
        stations[position].selected = true

        notifyItemChanged(position)

        if (position >= 0) onSelectionChanged?.invoke(position)
    }

    fun bindItem(holder: ListItemViewHolder, position: Int) {
        // onItemBound runs after the holder's own bind, for every row type, loading rows included.
        holder.bind(position, stations[position])
        onItemBound?.invoke(stations[position])
    }

    private fun dispatchStationDelete(position: Int) {
        onStationDelete?.invoke(position)
    }


    /**
     * Loading rows carry no data, so their bind does nothing.
     */
    class LoadingViewHolder(view: View) : ListItemViewHolder(view) {
        override fun bind(position: Int, item: TaggedItem) {
        }

    }
}
