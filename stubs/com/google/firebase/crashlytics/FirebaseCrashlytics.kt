// A stand-in for Firebase Crashlytics (an outside service): keeps the custom keys, log lines and
// recorded exceptions in memory; nothing is sent anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys = LinkedHashMap<String, Any>()
    val logLines = ArrayList<String>()
    val recordedExceptions = ArrayList<Throwable>()
    var unsentReportRequests = 0
        private set

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Boolean) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Float) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Long) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Int) {
        customKeys[key] = value
    }

    fun log(message: String) {
        logLines.add(message)
    }

    fun recordException(e: Throwable) {
        recordedExceptions.add(e)
    }

    /**
     * Only the number of calls is kept, while the SDK uploads the crash reports stored on the
     * device.
     */
    fun sendUnsentReports() {
        unsentReportRequests++
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics {
            return instance
        }
    }
}
