package analytics

import app.analytics.Analytics2
import app.analytics.AnalyticsService

/**
 * The Host's analytics entry: events and user properties go to the tracker set at start, and
 * Analytics2 (the rest of the app's entry) is pointed at the same tracker.
 */
object AnalyticsManager {
    private var tracker: AnalyticsTracker? = null

    fun setAnalytics(analytics: AnalyticsTracker) {
        tracker = analytics
        Analytics2.setService(object : AnalyticsService {
            override fun logEvent(name: String, params: Map<out String?, Any?>?) {
                analytics.logEvent(name, params?.entries?.associate { it.key.toString() to it.value.toString() })
            }

            override fun setParam(key: String, value: String) {
                analytics.setUserProperty(key, value)
            }
        })
    }

    fun logEvent(name: String, params: Map<String, String>?) {
        tracker?.logEvent(name, params)
    }

    fun setUserProperty(key: String, value: String?) {
        tracker?.setUserProperty(key, value)
    }
}
