/*
 * Ad source whose label is the banner ad id it holds.
 */
package locationmenu

class BannerAdIdSource(val bannerAdId: String) : AdSource() {
    override fun getLabel(): String = adId()

    fun adId(): String {
        return bannerAdId
    }
}
