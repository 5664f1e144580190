package util

import android.os.Looper

object ThreadUtil {
    /** Throws when called off the Android main thread. */
    @JvmStatic
    fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread: " + Thread.currentThread().name }
    }
}
