/*
 * Builds a locator for the remote-config defaults XML, opens the store rating page and installs
 * the shared HTTP client. initNetworking is called from LoadTask.doFinish after options load.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.net.ClientHolder
import app.net.OkHttpUtil
import okhttp3.OkHttpClient
import platform.AppContext
import resource.ResourceLocator
import resource.XmlResourceLocator
import yo.lib.mp.model.mp.R

object YoModelHelper {
    /**
     * Built in init from AppContext.context, so that context must exist when YoModelHelper is
     * first accessed.
     */
    val remoteConfigDefaultsXmlLocator: ResourceLocator

    init {
        this.remoteConfigDefaultsXmlLocator = XmlResourceLocator(AppContext.context, R.xml.remote_config_defaults)
    }

    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpUtil.createBuilder(false).build()
    }

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val url = StoreUtil.getProductRatePageUrl()
        val intent = Intent("android.intent.action.VIEW")
        intent.data = Uri.parse(url)
        // If no activity can handle the store URL, a fixed web URL is tried; a failure of that
        // second start is not caught and propagates.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val intent2 = Intent("android.intent.action.VIEW")
            intent2.data =
                Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            activity.startActivity(intent2)
        }
    }

    fun initNetworking() {
        // Each call builds a new client and replaces the one held in ClientHolder.
        ClientHolder.client = this.buildOkHttpClient()
    }
}
