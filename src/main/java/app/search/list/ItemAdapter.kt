/*
 * Feeds the search list from itemProvider. Each item's class and flags choose one of four view
 * types, and the type chooses the layout and holder class. Binding copies the item's swipe flags
 * into a location holder before its views are filled. Banner holders are recorded by the position
 * they were bound at, so stopAll can hide every recorded banner and forget them.
 */
package app.search.list

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import locationmenu.AdSource
import locationmenu.BannerAdIdSource
import ads.BannerController2
import yo.location.ui.mp.search.LocationSearchItem

class ItemAdapter(
    private val callback: ItemEvents,
    private val bannerController: BannerController2,
    private val itemProvider: ItemsProvider,
) : RecyclerView.Adapter<BaseViewHolder>() {
    var holderSetup: ((ItemViewHolder) -> Unit)? = null

    /**
     * Keys are positions at bind time, so a recycled holder rebound elsewhere can sit under more
     * than one key.
     */
    private val holders = SparseArray<BannerViewHolder>()

    private fun forEachHolder(action: (BannerViewHolder) -> Unit) {
        for (i in 0 until holders.size()) {
            val key = holders.keyAt(i)
            holders.get(key)?.let(action)
        }
    }

    /**
     * The list is fetched again from the provider on every call, here and in the other lookups.
     */
    override fun getItemCount() = itemProvider.getItemProvider().size

    /**
     * Header is tested before suggestion, so an item flagged as both maps to 0. A plain location
     * maps to 1 and a banner to 3. Any other item throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item = itemProvider.getItemProvider()[position]
        return when(item) {
            is LocationSearchItem -> when {
                item.header -> 0
                item.suggestion -> 2
                else -> 1
            }
            is BannerAdIdSource -> 3
            else -> throw IllegalArgumentException("Unknown item type $item")
        }
    }

    /**
     * Hides each recorded banner before clearing the map, so a later stopAll hides nothing until
     * banners are bound again.
     */
    fun stopAll() {
        forEachHolder(::stopBanner)
        holders.clear()
    }

    private fun stopBanner(item: BannerViewHolder) {
        item.stop()
    }

    fun bindHolder(holder: BaseViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val item = itemProvider.getItemProvider()[position] as LocationSearchItem
            // Set before bind, so the long-press and icon-touch handlers created in bindItem call
            // the current holderSetup.
            holder.setClickListener(holderSetup)
            // A swipeable row (a recent) may be both swiped away and dragged: item.swipeable sets
            // the base swipeable flag, which SwipeCallback reads for swipes, and setSwipeable2,
            // which drives isPinned() for drags.
            holder.setSwipeable2(item.swipeable)
            holder.swipeable = item.swipeable
        }
        // Every item must be an AdSource or this cast throws ClassCastException.
        holder.bind(position, itemProvider.getItemProvider()[position] as AdSource)
        if (holder is BannerViewHolder) {
            holders.put(position, holder)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val isBanner = viewType == 3
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (isBanner) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val view = inflater.inflate(LayoutIds.bannerItem, parent, false)
            return BannerViewHolder(view, bannerController)
        }

        // header = 0, location = 1, suggestion = 2
        val swipeable = viewType == 1
        // Passed as the holder's swipeable2 argument, then replaced by item.swipeable in
        // bindHolder.
        val selectable = viewType == 1
        // Suggestions (type 2) share the location layout but are created neither swipeable nor
        // selectable.
        val layoutId = when(viewType) {
            0 -> LayoutIds.headerItem
            else -> LayoutIds.locationItem
        }
        val view = inflater.inflate(layoutId, parent, false)
        return ItemViewHolder(view, callback, swipeable, selectable)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        bindHolder(holder, position)
    }
}
