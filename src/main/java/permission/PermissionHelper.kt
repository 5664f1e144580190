/*
 * Requests runtime permissions through the fragment when one was given, otherwise through the
 * activity. Each request stores its callback under its request code until handleResult or onResult
 * receives the grant results for that code. The callback is then removed and called once. The
 * handles-style checks say whether a code is still waiting.
 */
package permission

import android.app.Activity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import xb.DialogBase
import xb.PermissionCallback

/**
 * Requests runtime permissions for an activity or a fragment and hands each result to the
 * callback of its request code. A request code is pending from its request until its result.
 */
class PermissionHelper private constructor(private var activity: Activity?, private var fragment: Fragment?) {
    /**
     * One callback per request code, so a second request with the same code replaces the first
     * one's callback.
     */
    private val callbacks = HashMap<Int, (IntArray) -> Unit>()

    constructor(activity: Activity) : this(activity, null)

    constructor(fragment: Fragment) : this(null, fragment)

    fun currentActivity(): Activity {
        // After release both hosts are null, so checkNotNull throws; requireActivity throws for a
        // detached fragment.
        return activity ?: checkNotNull(fragment).requireActivity()
    }

    private fun start(requestCode: Int, permissions: Array<String>, onResult: (IntArray) -> Unit) {
        // The callback is stored before the request is made, so the result always finds it.
        callbacks[requestCode] = onResult
        val fragment = fragment
        if (fragment != null) {
            @Suppress("DEPRECATION")
            fragment.requestPermissions(permissions, requestCode)
        } else {
            ActivityCompat.requestPermissions(checkNotNull(activity), permissions, requestCode)
        }
    }

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: DialogBase) {
        start(requestCode, permissions) { callback.onResult(it) }
    }

    fun requestPermission(requestCode: Int, permissions: Array<String>, callback: DialogBase) {
        requestPermissions(requestCode, permissions, callback)
    }

    fun request(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        start(requestCode, permissions) { callback.onResult(it) }
    }

    fun handles(requestCode: Int): Boolean {
        return callbacks.containsKey(requestCode)
    }

    fun owns(requestCode: Int): Boolean = handles(requestCode)

    fun isHandled(requestCode: Int): Boolean = handles(requestCode)

    fun ownsRequest(requestCode: Int): Boolean = handles(requestCode)

    fun isPending(requestCode: Int): Boolean = handles(requestCode)

    fun handleResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Removing the callback makes each code answer only once. An unknown or already answered
        // code returns silently, and the permissions array is not read.
        val callback = callbacks.remove(requestCode) ?: return
        callback(grantResults)
    }

    fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        handleResult(requestCode, permissions, grantResults)
    }

    /** Drops the pending callbacks and the host; no result is delivered after this. */
    fun release() {
        // Requests after this throw at checkNotNull, since no host remains.
        callbacks.clear()
        activity = null
        fragment = null
    }

    fun dispose() {
        release()
    }
}
