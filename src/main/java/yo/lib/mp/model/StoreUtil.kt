/*
 * Builds the app's store page addresses. pageUrl picks the address form from StoreConfig.store and
 * falls back to one form for any store it does not list, and the public getters reuse it. The rate
 * page is the same as the product page, and only a Play Store build gets the free referrer
 * appended.
 */
package yo.lib.mp.model

import app.model.StoreConfig
import app.model.StoreType

/**
 * Store page addresses of the app: the product page, its rating page, the unlimited edition's page
 * and the short download link that shares carry.
 */
object StoreUtil {
    private const val PACKAGE_ID = "yo.app"
    private const val FREE_REFERRER = "utm_source%3Dyowindow_free"
    /**
     * Returned unchanged by getShortDownloadFreeUrl, whatever the store.
     */
    private const val SHORT_DOWNLOAD_URL = "https://links.example/download"

    private fun pageUrl(packageId: String): String {
        return when (StoreConfig.store) {
            StoreType.HUAWEI -> "https://appgallery.huawei.com/app/$packageId"
            StoreType.RUSTORE, StoreType.RUSTORE_TV -> "https://www.rustore.ru/catalog/app/$packageId"
            StoreType.AMAZON -> "https://www.amazon.com/gp/mas/dl/android?p=$packageId"
            StoreType.SAMSUNG_APPS -> "https://galaxystore.samsung.com/detail/$packageId"
            else -> "https://play.google.com/store/apps/details?id=$packageId"
        }
    }

    @JvmStatic
    fun getProductPageUrl(): String = pageUrl(PACKAGE_ID)

    @JvmStatic
    fun getProductRatePageUrl(): String = getProductPageUrl()

    @JvmStatic
    fun getUnlimitedStorePageUrl(): String {
        val url = pageUrl(PACKAGE_ID)
        // The referrer value is already percent-encoded, so it stays within the single referrer
        // parameter.
        return if (StoreConfig.store == StoreType.PLAY_STORE) "$url&referrer=$FREE_REFERRER" else url
    }

    @JvmStatic
    fun getShortDownloadFreeUrl(): String = SHORT_DOWNLOAD_URL
}
