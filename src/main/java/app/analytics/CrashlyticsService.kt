package app.analytics

/**
 * Where crash reports, log lines and their custom keys go (see [Logger.initialize]).
 */
interface CrashlyticsService {
    fun recordException(e: Throwable)

    fun log(s: String)

    fun reset()

    fun setBoolKey(key: String, value: Boolean)

    fun setFloatKey(key: String, value: Float)

    fun setIntKey(key: String, value: Int)

    fun setLongKey(key: String, value: Long)

    fun setStringKey(key: String, value: String)
}
