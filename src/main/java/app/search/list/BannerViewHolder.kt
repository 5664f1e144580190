/*
 * Hosts a banner ad row. Binding takes the ad id from the item and hands it, with the row view, to
 * the banner controller to show. stop() asks the controller to hide that same id.
 */
package app.search.list

import android.view.View
import app.analytics.Logger
import locationmenu.AdSource
import locationmenu.BannerAdIdSource
import ads.BannerController2

class BannerViewHolder(itemView: View, private val bannerViewController: BannerController2) : BaseViewHolder(itemView) {
    private var pinned: Boolean = false

    /**
     * Set only by bindBanner, so stop() before any bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bannerAdId: String

    init {
        bound = true
    }

    private fun log(message: String) {
        if (logEnabled) Logger.log("BannerItemViewHolder", "$this : $message")
    }

    override fun bind(position: Int, item: AdSource) {
        // Any item that is not a BannerAdIdSource fails this cast with ClassCastException.
        bindBanner(position, item as BannerAdIdSource)
    }

    override fun isPinned(): Boolean = pinned

    override fun setPinned(pinned: Boolean) {
        throw IllegalStateException("Not available")
    }

    fun bindBanner(position: Int, item: BannerAdIdSource) {
        val adId = item.bannerAdId
        // A null ad id throws IllegalStateException here, before anything is stored or shown.
        checkNotNull(adId)
        bannerAdId = adId
        bannerViewController.show(bannerAdId, itemView)
    }

    fun stop() {
        log("stop")
        bannerViewController.hide(bannerAdId)
    }

    companion object {
        private var logEnabled = true
    }
}
