package analytics

import app.analytics.CrashlyticsService

/**
 * The Host's crash reporter (made by ComponentFactory.createCrashReporter). It is the
 * [CrashlyticsService] that ErrorReporter and Logger write to: the typed key setters go to
 * the matching setCustomKey.
 */
interface CrashReporter : CrashlyticsService {
    fun setCustomKey(key: String, string: String?)

    fun setCustomKey(key: String, bool: Boolean)

    fun setCustomKey(key: String, float: Float)

    fun setCustomKey(key: String, long: Long)

    fun setCustomKey(key: String, int: Int)

    fun sendUnsentReports()

    override fun setBoolKey(key: String, value: Boolean) = setCustomKey(key, value)

    override fun setFloatKey(key: String, value: Float) = setCustomKey(key, value)

    override fun setIntKey(key: String, value: Int) = setCustomKey(key, value)

    override fun setLongKey(key: String, value: Long) = setCustomKey(key, value)

    override fun setStringKey(key: String, value: String) = setCustomKey(key, value)

    /** The reporter keeps no keys of its own; the next setCustomKey overwrites a key. */
    override fun reset() {
    }
}
