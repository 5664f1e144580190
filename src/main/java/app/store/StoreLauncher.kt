/*
 * Builds and launches intents that send the user either to an in-app purchase offer or to a store
 * web page. Whether the license manager is subscription-powered decides between IntentFactory's
 * offer intent and StoreUtil's unlimited store page. When no activity can handle the first intent,
 * the code retries with a fixed store page URL. Errors are reported through ErrorReporter, and in
 * openUrlInStore the user sees a toast as the last resort.
 */
package app.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import app.platform.IntentFactory
import app.analytics.Analytics2
import app.analytics.ErrorReporter
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreLauncher {
    @JvmStatic
    fun getStoreIntent(context: Context, source:Int): Intent {
        // When the license manager is not subscription-powered, the result is a plain view intent
        // for the unlimited page, and source is not used.
        if (!YoModel.licenseManager.isSubscriptionPowered) return getUnlimitedStoreIntent()
        return getPurchaseIntent(context, source)
    }

    private fun getUnlimitedStoreIntent(): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        // FLAG_ACTIVITY_NEW_TASK lets these intents be started from a non-Activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(StoreUtil.getUnlimitedStorePageUrl())
        return intent
    }

    private fun createViewIntent(url: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        return intent
    }

    @JvmStatic
    fun openStoreForResult(activity: Activity, source:Int, requestCode: Int) {
        val intent = getStoreIntent(activity, source)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only this fallback goes through startActivityForResult with requestCode; an
            // ActivityNotFoundException thrown by the fallback itself is not caught here.
            ErrorReporter.report(e)
            // Try the google store app
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            activity.startActivityForResult(intent, requestCode)
        }
    }

    @JvmStatic
    fun startPurchase(context: Context, yearlySubscription: Boolean) {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            // The offer is built with source 0 whatever the caller, and any
            // AndroidRuntimeException from launching it is reported and swallowed.
            val intent: Intent = IntentFactory.fullVersionOfferIntent(context, 0, true, yearlySubscription)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                ErrorReporter.report(e)
            }
        }else {
            openUnlimitedStore(context)
        }
    }

    @JvmStatic
    fun openAppStore(context: Context) {
        openUrlInStore(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
    }

    @JvmStatic
    fun openUnlimitedStore(context: Context) {
        val url = StoreUtil.getUnlimitedStorePageUrl()
        openUrlInStore(context, url)
    }

    /**
     * Tries the given URL first, then the fixed store page, then shows a short toast; the
     * analytics event is logged after every branch, even when nothing opened.
     */
    private fun openUrlInStore(context: Context, url: String) {
        val intent = createViewIntent(url)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Try the google store app
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }
        Analytics2.logEvent("click_open_unlimited_in_store", null)
    }

    /**
     * Passes the caller's source through, with both boolean arguments false, unlike the offer
     * built in startPurchase.
     */
    fun getPurchaseIntent(context: Context, source: Int): Intent {
        return IntentFactory.fullVersionOfferIntent(context, source, false, false)
    }
}
