/*
 * Implements BannerController's hooks for an Android window. The banner view is created lazily on
 * the first load and added at the bottom of the window's view when that view is a ViewGroup.
 * adListener passes the network's callbacks to the base class, and the stub fields record what the
 * base class reports about the stub.
 */
package yo.app.view.ads

import ads.AdListener
import ads.BannerAd
import ads.BannerAdView
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import yo.lib.mp.model.ad.BannerController

/**
 * The banner slot of an Android window: loads the network's banner view into the window's view, at
 * its bottom with the controller's container height, pauses and resumes it with the window.
 */
class AndroidBannerController(
    private val adUnitId: String,
    private val context: Context,
    private val view: View
) : BannerController(context) {
    private var banner: BannerAdView? = null
    var stubTitle: String? = null
        private set
    var stubBottomText: String? = null
        private set
    var isStubShown = false
        private set

    private val adListener = object : AdListener() {
        override fun onAdLoaded() {
            adLoaded()
        }

        override fun onAdClicked() {
            // The qualified this names the controller's onAdClicked signal, which shares its name
            // with this override.
            this@AndroidBannerController.onAdClicked.emit()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            adFailedToLoad()
        }
    }

    /**
     * On the JVM, setPortraitOrientation is already the setter of the inherited
     * isPortraitOrientation property, so Java callers must use changePortraitOrientation.
     */
    @JvmName("changePortraitOrientation")
    fun setPortraitOrientation(value: Boolean) {
        isPortraitOrientation = value
    }

    @JvmName("changeWindowStopped")
    fun setWindowStopped(value: Boolean) {
        isWindowStopped = value
    }

    override fun doPause() {
        banner?.pause()
    }

    override fun doResume() {
        banner?.resume()
    }

    /**
     * A hidden slot drops its banner. A visible slot loads one only when none exists and no load
     * is running.
     */
    override fun doUpdateBanner() {
        if (!isVisible) {
            if (banner != null) doDeleteBanner()
            return
        }
        if (banner == null && !isLoading) doLoadBanner()
    }

    override fun doDeleteBanner() {
        val b = banner ?: return
        // Clears the field before destroying the banner, so doGetBanner already returns null.
        banner = null
        (view as? ViewGroup)?.removeView(b.view)
        b.destroy()
    }

    override fun doGetBanner(): BannerAd? = banner

    override fun doLoadBanner() {
        var b = banner
        if (b == null) {
            b = BannerAdView(context, adUnitId)
            banner = b
            (view as? ViewGroup)?.addView(b.view, FrameLayout.LayoutParams(MATCH_PARENT, bannerContainerHeight, Gravity.BOTTOM))
        }
        isLoading = true
        b.load(adListener)
    }

    override fun doGetWindowWidth(): Int = view.width

    override fun doStubVisibleChange(visible: Boolean) {
        isStubShown = visible
        // INVISIBLE keeps the banner's layout space while the stub covers it.
        banner?.view?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
    }

    override fun doUpdateStub(title: String?, bottomText: String?) {
        stubTitle = title
        stubBottomText = bottomText
    }

    /**
     * Only resizes a banner that already exists. A banner created later takes
     * bannerContainerHeight when it is added.
     */
    override fun doUpdateBannerContainerHeight(height: Int) {
        val bannerView = banner?.view ?: return
        val params = bannerView.layoutParams ?: return
        params.height = height
        bannerView.layoutParams = params
    }
}
