/*
 * Forwards each CrashReporter call to the FirebaseCrashlytics singleton, fetching the instance
 * again on every call instead of keeping it in a field. The overloads map one-to-one onto the
 * Crashlytics custom-key setters for each value type.
 */
package app.host

import analytics.CrashReporter
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsReporter : CrashReporter {
    override fun setCustomKey(key: String, string: String?) {
        // A null string is stored as the literal text "null", so Crashlytics always receives a
        // non-null value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, string ?: "null")
    }

    override fun setCustomKey(key: String, bool: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, bool)
    }

    override fun setCustomKey(key: String, float: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, float)
    }

    override fun setCustomKey(key: String, long: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, long)
    }

    override fun setCustomKey(key: String, int: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, int)
    }

    override fun log(s: String) {
        FirebaseCrashlytics.getInstance().log(s)
    }

    override fun sendUnsentReports() {
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }

    override fun recordException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
