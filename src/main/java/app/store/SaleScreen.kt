package app.store

import android.app.Activity
import android.util.AndroidRuntimeException
import app.analytics.ErrorReporter
import app.platform.IntentFactory

/**
 * The sale offer: the full-version offer screen opened in sale mode.
 */
object SaleScreen {
    @JvmStatic
    fun open(activity: Activity, reminder: Boolean) {
        val intent = IntentFactory.fullVersionOfferIntent(activity, 0, true, reminder)
        try {
            activity.startActivity(intent)
        } catch (e: AndroidRuntimeException) {
            ErrorReporter.report(e)
        }
    }
}
