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
    // the names callers use for the calls above

    @JvmStatic
    val instance: Companion
      get() = this

    @JvmStatic
    fun log(name: String, params: Map<String, Any>?) = logEvent(name, params)

    // thread checks

    /**
     * Throws unless the caller runs on its thread's controller (the main one when it has none).
     */
    @JvmStatic
    fun checkThread() = Clock.threadController().start()

    @JvmStatic
    fun assertThread() = checkThread()

    @JvmStatic
    fun check() = checkThread()

    @JvmStatic
    fun track() = checkThread()

    @JvmStatic
    fun init() = checkThread()

    @JvmStatic
    fun assertMainThread() = Clock.getMainThreadController().start()

    @JvmStatic
    fun checkMainThread() = assertMainThread()

    @JvmStatic
    fun assertWorkerThread() {
      if (Clock.getMainThreadController().isRunning) {
        throw IllegalThreadStateException("Main thread, a worker thread expected")
      }
    }
  }
}
