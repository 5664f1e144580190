package app.thread

import android.os.Looper

/**
 * Fails when the caller is not on the main thread.
 */
object ThreadGuard {
    fun assertThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "not on the main thread: ${Thread.currentThread().name}" }
    }

    @JvmStatic
    fun check() = assertThread()
}
