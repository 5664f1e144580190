package rs.core

object MpLogger {

    // ========== ========== ========== ========== ==========
    // If enabled, log will store a history of all the logged messages
    @JvmField
    var logToString = false

    @JvmField
    var log = ""

    // ========== ========== ========== ========== ==========
    // accessors

    fun buildLimitedLog(): String {
        return buildLimitedLog(10000)
    }

    // return the last `limit` characters of the log
    fun buildLimitedLog(limit: Int): String {
        var limit = limit
        if (log.length > limit) {
            val diff = log.length - limit
            // Since limit equals log.length - diff, adding diff makes limit equal log.length, so
            // the substring runs from diff to the end. Example: length 12000, limit 10000 gives
            // diff 2000 and substring(2000, 12000).
            limit += Math.max(0, diff)
            return "[cut]" + log.substring(Math.max(0, diff), limit)
        }
        return log
    }

    fun formatHashCode(ob: Any): String {
        // Hex form of hashCode, e.g. 255 becomes "ff", with no prefix or padding.
        val s = ob.hashCode().toString(16)
        return s
    }

    // ========== ========== ========== ========== ==========

    fun print(msg: String) {
        p(msg)
    }

    fun psevere(msg: String) {
        severe(msg)
    }
} // class
