/*
 * Records when an appdata file expires: markFileUsage adds the given age to now, formats the
 * result as a GMT date-time string and writes the path and string to the database inside a
 * ScopedTask.
 */
package yo.lib.mp.model.appdata

import runtime.Clock
import rs.core.task.ScopedTask
import storage.DatabaseHolder
import app.time.TimeUtils

class AppdataRepository {
    fun markFileUsage(filePath: String, expirationAgeMs: Long) {
        setFileExpirationGmt(filePath, TimeUtils.now() + expirationAgeMs)
    }

    fun setFileExpirationGmt(filePath: String, expirationMs: Long) {
        // A null format result throws instead of writing a row.
        val gmtString = TimeUtils.formatDateTime(expirationMs) ?: throw IllegalStateException("gmtString is null")
        InsertTask(filePath, gmtString).start()
    }

    private class InsertTask(private val filePath: String, private val expirationGmt: String): ScopedTask(Clock.scope()) {
        override fun doRun() {
            DatabaseHolder.instance.database.settingsQueries().insertAppdataFile(filePath, expirationGmt)
        }
    }

    companion object {
        /**
         * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
         */
        const val TEXTURE_EXPIRATION_AGE_MS = 7L * 24 * 3600 * 1000 // 7 days
        const val LANDSCAPE_EXPIRATION_AGE_MS = 7L * 24 * 3600 * 1000
    }


}
