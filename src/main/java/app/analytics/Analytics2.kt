package app.analytics

/**
 * Forwards analytics events and parameters to the installed [AnalyticsService].
 * Calls are ignored until a service is set.
 */
abstract class Analytics2 {

  companion object {
    /**
     * A later setService call replaces the earlier service.
     */
    private lateinit var service: AnalyticsService

    fun setService(analyticsService: AnalyticsService) {
      service = analyticsService
    }

    @JvmStatic
    fun logEvent(name: String, params: Map<String, Any>? = null) {
      // Events sent before setService are dropped, not queued.
      if (!::service.isInitialized) {
        return
      }
      service.logEvent(name, params)
    }

    @JvmStatic
    fun setParam(key: String, value: String) {
      if (!::service.isInitialized) {
        return
      }
      service.setParam(key, value)
    }
  }
}
