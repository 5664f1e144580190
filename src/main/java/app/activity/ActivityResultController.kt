/*
 * Routes activity results back to whoever started the activity. A result is first offered to a
 * listener registered under its request code in the SparseArray. Failing that, it goes to
 * resultEvent only when it carries the controller's own code. The start methods call
 * startActivityForResult and catch ActivityNotFoundException, showing a toast instead of crashing.
 * The short-named methods near the end only forward to the longer ones.
 */
package app.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

class ActivityResultController() {
    class Result {
        var success = false
        var data: Intent? = null
        var requestCode = 0
        var resultCode = 0
        /**
         * Extras are passed through unchanged from the caller; they are an empty array when the
         * caller passed none.
         */
        var extras: Array<Any?> = arrayOf()

        /** The extras under the name the screens read them by. */
        val args: Array<Any?>
            get() = extras
    }

    var resultEvent = FunctionSignal()
    /**
     * Defaults to 50. startFromActivity and startWithDefaultCode use this code, and it is the only
     * code that can reach resultEvent.
     */
    private var requestCode = 50
    /**
     * Keyed by request code. An entry stays until clear() runs or another registration with the
     * same code replaces it.
     */
    private val listeners = SparseArray<Any>()

    constructor(requestCode: Int) : this() {
        this.requestCode = requestCode
    }

    fun clear() {
        resultEvent.removeAll()
        listeners.clear()
    }

    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>) {
        val result = createResult(requestCode, resultCode, data, extras)
        resultEvent.emit(result)
        // Subscribers are dropped after every emission, so each caller must subscribe again before
        // its next start.
        resultEvent.removeAll()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>? = null): Boolean {
        Logger.debug("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        var extras = extras ?: arrayOf()
        // The listener check runs before the code comparison. A listener registered under the
        // default code therefore takes the result and resultEvent never fires. Example: code 50
        // with a listener goes to the listener; code 7 with no listener returns false.
        if (listeners[requestCode] != null) {
            val listener = listeners[requestCode] as ObjectEventListener<Result>
            listener.onEvent(createResult(requestCode, resultCode, data, extras))
            return true
        }
        if (requestCode != this.requestCode) return false
        dispatchResult(requestCode, resultCode, data, extras)
        return true
    }

    fun registerListener(requestCode: Int, listener: ObjectEventListener<*>) {
        listeners.put(requestCode, listener)
    }

    fun startFromFragment(requestCode: Int, fragment: Fragment, intent: Intent) {
        Logger.debug("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.recordException(e)
            // The message names the intent's action when it has one, otherwise it says "the
            // intent".
            Toast.makeText(fragment.activity, "No activity or application found to handle" + if (intent.action != null) ": " + intent.action else " the intent", Toast.LENGTH_SHORT).show()
        }
    }

    fun startFromActivity(activity: Activity, intent: Intent) {
        Logger.debug("ActivityResultController", "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.recordException(e)
            Toast.makeText(activity, "No activity or application found to handle" + if (intent.action != null) ": " + intent.action else " the intent", Toast.LENGTH_SHORT).show()
        }
    }

    fun startWithDefaultCode(fragment: Fragment, intent: Intent) {
        startFromFragment(requestCode, fragment, intent)
    }

    // The names the screens call these by.
    fun startForResult(requestCode: Int, fragment: Fragment, intent: Intent) = startFromFragment(requestCode, fragment, intent)

    /**
     * arrayOf(*it) copies the out-projected array into the Array<Any?> that onActivityResult
     * expects.
     */
    fun handle(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<out Any?>? = null): Boolean = onActivityResult(requestCode, resultCode, data, extras?.let { arrayOf(*it) })

    fun register(requestCode: Int, listener: ObjectEventListener<*>) = registerListener(requestCode, listener)

    companion object {
        private fun createResult(requestCode: Int, resultCode: Int, data: Intent?, extras: Array<Any?>): Result {
            val result = Result()
            result.requestCode = requestCode
            result.data = data
            // Only RESULT_OK (-1) counts as success; RESULT_CANCELED and custom result codes give
            // false.
            result.success = Activity.RESULT_OK == resultCode
            result.extras = extras
            result.resultCode = resultCode
            return result
        }
    }
}
