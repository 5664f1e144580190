/*
 * Logs each download on the scheduler thread, broadcasts it through downloadEvent, and refuses
 * further successful downloads from one source once too many fall inside the THROTTLE_TIME window.
 * Records sit in recentRequests in call order, and each call prunes that list before counting. A
 * throttled call throws before its record is added, so rejected calls never extend the window.
 */
package app.net

import runtime.Clock
import app.analytics.Logger
import app.time.TimeUtils
import app.time2.NameHashes
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.formatStackTrace

const val THROTTLE_TIME = 60_000
const val THROTTLE_LIMIT_PER_URL = 20

object DownloadThrottle {

    @JvmStatic
    var downloadEvent = FunctionSignal()
        private set

    private val recentRequests = ArrayList<DownloadRecord>()

    @JvmStatic
    fun recordDownload(inUrl: String, error: Exception?, url: String?, failed: Boolean) {

        // recentRequests is a plain ArrayList with no locking, so every call has to stay on the
        // scheduler thread.
        Clock.scheduler().assertThread()

        // The record's source is a hash of inUrl, and throttling matches on that hash. The url
        // argument is only carried along for listeners.
        val debugData = DownloadRecord(NameHashes.NameHasher.hash(inUrl).toString())

        val timeNow = TimeUtils.now()
        debugData.startTime = timeNow
        debugData.failed = failed
        debugData.url = url
        debugData.error = error

        // The event is emitted before the throttle check, so listeners see every call, even one
        // that then throws.
        downloadEvent.emit(debugData)

        // Don't count requests that have happened longer than THROTTLE_TIME from the list
        var doneRemovingOldRequests = false
        run {
            var guardCount = 0
            // Pruning stops at the first record still inside the window, which relies on records
            // being appended in time order. A record with a negative age is removed as stale.
            // Example: with now 100000, a record from 30000 (age 70000) is dropped, and one from
            // 50000 (age 50000) stops the loop.
            while (!doneRemovingOldRequests && guardCount < 1_000) {
                if (recentRequests.size == 0) {
                    doneRemovingOldRequests = true
                } else {
                    val r = recentRequests[0]
                    val timeSinceRequest = timeNow - r.startTime
                    if (timeSinceRequest <= THROTTLE_TIME && timeSinceRequest >= 0) {
                        doneRemovingOldRequests = true
                    } else {
                        recentRequests.removeAt(0)
                    }
                }
                if (!doneRemovingOldRequests)
                    guardCount++
            }
            // This is reached after 1000 removals in one call. Stale records left over are pruned
            // on later calls, but meanwhile they can still be counted below.
            if (guardCount == 1_000)
                Logger.ErrorLogger.reportException(IllegalStateException("Too many iterations"))
        }

        // Failed downloads are never throttled, and they are skipped when counting. The new record
        // is not counted yet, so 21 earlier matching successes give 21 > 20, and the 22nd call
        // throws.
        val shouldThrottle =
            if (!failed) {
                // Count how many requests remaining which match this url
                val size = recentRequests.size
                var count = 0
                var index = 0
                while (index < size) {
                    val r = recentRequests[index]
                    if (!r.failed) {
                        if (r.source == debugData.source)
                            count++
                    }
                    index++
                }
                count > THROTTLE_LIMIT_PER_URL
            } else false

        if (shouldThrottle) {
            Logger.ErrorLogger.setExtra("url", debugData.source)
            Logger.ErrorLogger.setExtra("stack", error?.let { formatStackTrace(it) })
            throw IllegalStateException("more than $THROTTLE_LIMIT_PER_URL requests per minute")
        }

        recentRequests.add(debugData)
    }

    /**
     * source is the hashed inUrl used for matching. url is the separate, optional URL passed to
     * recordDownload.
     */
    class DownloadRecord(url : String) : Event("download") {
        var startTime = 0L
        var failed = false
        var error : Exception? = null
        val source : String = url
        var url : String? = null
    }
}
