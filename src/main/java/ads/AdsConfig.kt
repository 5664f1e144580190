package ads

import app.model.StoreConfig

/** Whether this build shows ads (a free store build with banners allowed). */
object AdsConfig {
    @JvmStatic
    fun isEnabled(): Boolean = StoreConfig.hasAds()
}
