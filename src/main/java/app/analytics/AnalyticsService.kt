package app.analytics

/**
 * Where analytics events go (see [Analytics2.setService]).
 */
interface AnalyticsService {
    fun logEvent(name: String, params: Map<out String?, Any?>?)

    fun setParam(key: String, value: String)
}
