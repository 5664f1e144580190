/*
 * Sends analytics events and user properties to Firebase Analytics, logging each event name
 * locally first. The FirebaseAnalytics instance is created on first use from the app context held
 * by SystemContext, so that context must be set before the first call. Screen views go through
 * logEvent as the standard screen_view event.
 */
package app.host

import analytics.AnalyticsTracker
import android.app.Activity
import android.os.Bundle
import app.analytics.Logger
import app.system.SystemContext
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.LinkedHashMap

class FirebaseAnalyticsTracker : AnalyticsTracker {
    private val analytics by lazy {
        createFirebaseAnalytics()
    }

    private fun createFirebaseAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(SystemContext.getInstance().appContext)
    }

    override fun logEvent(name: String, bundle: Map<String, String>?) {
        Logger.log(Companion.TAG, name)
        analytics.logEvent(
            name,
            bundle?.let {
                // A null map sends the event with no parameters; otherwise every entry is copied
                // in as a string parameter.
                val androidBundle = Bundle()
                for ((key, value) in it) {
                    androidBundle.putString(key, value)
                }
                androidBundle
            }
        )
    }

    override fun setUserProperty(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }

    override fun logScreen(activity: Activity, screenId: String?) {
        val map = LinkedHashMap<String, String>()
        // When screenId is null the map is empty but not null, so the event still carries an empty
        // Bundle.
        if (screenId != null) {
            map["firebase_screen_id"] = screenId
        }
        this.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, map)
    }

    companion object {
        private const val TAG = "RsFirebaseAnalytics"
    }
}
