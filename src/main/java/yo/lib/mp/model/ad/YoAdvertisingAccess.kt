package yo.lib.mp.model.ad

import ads.AdIdProvider

/**
 * The app's ad providers: the primary one, made at start, and the one ads are requested from.
 */
object YoAdvertisingAccess {
    @JvmStatic
    var primaryAdvertising: AdIdProvider? = null

    private var advertising: AdIdProvider? = null

    @JvmStatic
    fun getAdvertising(): AdIdProvider? = advertising

    @JvmStatic
    fun setAdvertising(value: AdIdProvider?) {
        advertising = value
    }
}
