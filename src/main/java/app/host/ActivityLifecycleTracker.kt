/*
 * Counts started and resumed activities from the application's lifecycle callbacks and reduces the
 * two counts to one of three states: STATE_LANDSCAPE while any activity is resumed, STATE_VISIBLE
 * while some are started but none resumed, and STATE_BACKGROUND when both counts are zero. The
 * start, resume, pause and stop callbacks each adjust a count and then call updateState.
 * updateState emits listeners only when the derived state differs from the stored one. Creation,
 * save-state and destruction callbacks leave the counts untouched.
 */
package app.host

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import debug.DebugFlags
import rs.core.event.ActionSignal

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Incremented on start and decremented on stop; updateState throws if either count goes below
     * zero.
     */
    private var startedCount = 0
    private var resumedCount = 0
    @JvmField
    var listeners = ActionSignal()

    @JvmField
    var state = STATE_BACKGROUND

    private fun computeState(): Int {
        if (startedCount == 0 && resumedCount == 0) return STATE_BACKGROUND

        // For example, started=2 and resumed=1 give STATE_LANDSCAPE, while started=1 and resumed=0
        // give STATE_VISIBLE; a resumed count with no started activity throws instead of mapping
        // to a state.
        return if (resumedCount > 0) {
            if (startedCount == 0) {
                throw IllegalStateException("started=0 and resumed=$resumedCount")
            }
            STATE_LANDSCAPE
        } else {
            if (startedCount <= 0) {
                throw IllegalStateException("started=$startedCount, resumed=$resumedCount")
            }
            STATE_VISIBLE
        }
    }

    private fun logDebug(message: String) {
        Log.d("ActivityLifecycle", message)
    }

    private fun updateState() {
        if (resumedCount < 0) {
            throw RuntimeException("resumed < 0")
        }
        if (startedCount < 0) {
            throw RuntimeException("started < 0")
        }
        val state = computeState()
        // A callback that leaves the derived state unchanged ends here without emitting, for
        // example a second activity starting while one is already started.
        if (this.state == state) {
            return
        }
        this.state = state
        logDebug("change, this.state=${stateName(state)}")
        listeners.emit()
    }

    fun stateName(state: Int): String {
        return when (state) {
            STATE_LANDSCAPE -> "landscape/foreground"
            STATE_VISIBLE -> "visible"
            STATE_BACKGROUND -> "background"
            else -> throw IllegalStateException("Unexpected state=$state")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        updateState()
        logDebug("started, Activity=${activity}")
    }

    override fun onActivityResumed(activity: Activity) {
        logDebug("resumed, Activity=${activity}")
        resumedCount++
        updateState()
    }

    override fun onActivityPaused(activity: Activity) {
        logDebug("paused, Activity=${activity}")
        // A pause with no recorded resume is reported with the device model, manufacturer and
        // Android release, and the count stays at zero instead of going negative.
        if (resumedCount == 0) {
            DebugFlags.reportError("paused(), myResumed=0, model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, A${Build.VERSION.RELEASE}", null)
        } else {
            resumedCount--
        }
        updateState()
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        logDebug("stopped, Activity=${activity}")
        // If the last started activity stops while a resume is still counted, the resume count is
        // zeroed after reporting, so computeState returns background instead of throwing.
        if (startedCount == 0 && resumedCount > 0) {
            DebugFlags.reportError("stopped(), started=0, resumed>0", "started=0 and resumed=$resumedCount, model=${Build.MODEL}, manufacturer=${Build.MANUFACTURER}, A${Build.VERSION.RELEASE}")
            resumedCount = 0
        }
        updateState()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        private var STATE_LANDSCAPE = 1
        private var STATE_VISIBLE = 2
        @JvmField
        var STATE_BACKGROUND = 3
    }
}
