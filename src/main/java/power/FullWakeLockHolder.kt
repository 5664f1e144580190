/*
 * Holds one reference-counted full wake lock for the whole app, and both methods assert the main
 * thread. The first requestWakeLock creates and acquires the lock, and later calls only raise the
 * counter. releaseWakeLock lowers the counter and releases the lock when it reaches zero. Each
 * method returns true only when it actually acquires or releases the lock.
 */
package power

import android.content.Context
import android.os.PowerManager
import app.analytics.Logger
import app.system.SystemContext
import app.analytics.Analytics2

object FullWakeLockHolder {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wakeLockCount = 0
    private val appContext = SystemContext.getInstance().appContext

    val isHeld: Boolean
        get() = wakeLock != null

    fun releaseWakeLock(): Boolean {
        Analytics2.assertMainThread()
        // Extra releases are refused, so the counter never goes below zero.
        if (wakeLockCount == 0) {
            Logger.debug("FullWakeLockHolder", "releaseWakeLock. NOT held")
            return false
        }
        // Example: two requests raise the counter to 2. The first release leaves 1 and returns
        // false. The second reaches 0, releases the lock and returns true.
        wakeLockCount--
        if (wakeLockCount > 0) {
            Logger.debug("FullWakeLockHolder", "releaseWakeLock: " + "still held. Counter=" + wakeLockCount)
            return false
        }
        Logger.debug("FullWakeLockHolder", "releaseWakeLock: releasing")
        val it = checkNotNull(wakeLock)
        it.release()
        this.wakeLock = null
        return true
    }

    fun requestWakeLock(): Boolean {
        Analytics2.assertMainThread()
        wakeLockCount++
        if (wakeLockCount > 1) {
            Logger.debug("FullWakeLockHolder", "requestWakeLock: already held. Counter=" + wakeLockCount)
            return false
        }
        Logger.debug("FullWakeLockHolder", "requestWakeLock: creating lock")
        appContext.apply {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "$packageName:FullWakeLockHolder")
            wl.acquire()
            wakeLock = wl
        }

        return true
    }
}
