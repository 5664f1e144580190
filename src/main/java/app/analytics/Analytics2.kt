package app.analytics

import runtime.Clock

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

    /** Something was shared from the main screen (a landscape as a picture or a link). */
    @JvmStatic
    fun onShare() = logEvent("share")

    @JvmStatic
    fun logEvent(name: String, params: Map<out String?, Any?>? = null) {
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
    // the names callers use for the calls above

    @JvmStatic
    val instance: Companion
      get() = this

    // thread checks

    /**
     * Throws unless the caller runs on its thread's controller (the main one when it has none).
     */
    @JvmStatic
    fun checkThread() = Clock.threadController().start()

    /** Throws on a thread with a controller of its own (a GL thread); the main thread and workers pass. */
    @JvmStatic
    fun assertThread() { if (Clock.current() != null) checkThread() }

    @JvmStatic
    fun assertMainThread() = Clock.getMainThreadController().start()

    @JvmStatic
    fun assertWorkerThread() {
      if (Clock.getMainThreadController().isRunning) {
        throw IllegalThreadStateException("Main thread, a worker thread expected")
      }
    }

    /** A copy of the given request parameters, taken now. */
    @JvmStatic
    fun buildParams(params: util.ParamMap): util.ParamMap {
      val copy = util.ParamMap()
      for (name in params.names()) copy.setParam(name, params.valueOf(name))
      return copy
    }

    private var lastId = 0L

    /** An id no earlier call gave in this run (a request's no_cache value). */
    @JvmStatic
    fun nextId(): String {
      lastId = maxOf(lastId + 1, System.currentTimeMillis())
      return lastId.toString()
    }

    /** Great-circle distance in metres between two points given in degrees. */
    @JvmStatic
    fun getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
      val dLat = Math.toRadians(lat2 - lat1)
      val dLon = Math.toRadians(lon2 - lon1)
      val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
      return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
  }
}
