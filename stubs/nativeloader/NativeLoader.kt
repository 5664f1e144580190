// A stand-in for the native library loader (nativeloader): on the JVM host there is no native
// library to unpack, so loading goes to System.loadLibrary and reports its outcome to the callback.
package nativeloader

import android.content.Context

object NativeLoader {
    interface LoadCallback {
        fun onSuccess()

        fun onFailure(t: Throwable)
    }

    @JvmStatic
    fun loadLibrary(context: Context, name: String, callback: LoadCallback) {
        try {
            System.loadLibrary(name)
        } catch (t: Throwable) {
            callback.onFailure(t)
            return
        }
        callback.onSuccess()
    }
}
