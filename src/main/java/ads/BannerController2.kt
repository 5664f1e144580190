package ads

import android.view.View
import android.view.ViewGroup

/**
 * The banners shown among a list's rows (search results, categories): one banner per ad id,
 * loaded the first time it is shown and kept while the list lives. show puts it into the row's
 * view and resumes it, hide takes it out and pauses it, dispose destroys them all.
 */
class BannerController2(val personalizedAdsEnabled: Boolean) {
    private val banners = HashMap<String, BannerAdView>()
    private var category: String? = null
    private var debug = false

    fun setCategory(value: String) {
        category = value
    }

    fun setDebug(value: Boolean) {
        debug = value
    }

    fun show(adId: String, itemView: View) {
        val container = itemView as? ViewGroup ?: return
        var banner = banners[adId]
        if (banner == null) {
            banner = BannerAdView(itemView.context, adId)
            banners[adId] = banner
            banner.load(object : AdListener() {})
        }
        detach(banner)
        container.addView(banner.view)
        banner.resume()
    }

    fun hide(adId: String) {
        val banner = banners[adId] ?: return
        detach(banner)
        banner.pause()
    }

    fun dispose() {
        for (banner in banners.values) {
            detach(banner)
            banner.destroy()
        }
        banners.clear()
    }

    private fun detach(banner: BannerAdView) {
        (banner.view.parent as? ViewGroup)?.removeView(banner.view)
    }
}
