package analytics

import android.app.Activity

/** Where the Host's analytics go (made by ComponentFactory.createAnalytics). */
interface AnalyticsTracker {
    fun logEvent(name: String, bundle: Map<String, String>?)

    fun setUserProperty(key: String, value: String?)

    fun logScreen(activity: Activity, screenId: String?)
}
