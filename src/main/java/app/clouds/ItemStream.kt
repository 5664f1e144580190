package app.clouds

import app.util.DelayRange

/**
 * Depth ranges the cloud fields spread their clouds over.
 */
object ItemStream {
    /**
     * Cumulus clouds lie from 1000 to 20000 units deep, the cloud field's own default span.
     */
    fun createZRange(): DelayRange = DelayRange(1000f, 20000f)
}
