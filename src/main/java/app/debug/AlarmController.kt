package app.debug

import android.content.Intent
import app.analytics.Logger
import yo.activity.MainActivity

/**
 * The main screen's side of a ringing alarm: while an alarm rings the window is shown over the
 * lock screen (MainActivity's alarm mode); Back or leaving the screen ends the alarm mode.
 */
class AlarmController(private val fragment: MainFragment) {
    private var alarm: Alarm? = null

    fun onAlarmStarted(alarm: Alarm) {
        Logger.logFormat("AlarmController", "onAlarmStarted id=%d", alarm.id)
        this.alarm = alarm
        fragment.win.onAlarmRequested()
    }

    /** The alarm-triggered intent names its alarm by the "alarm_id" extra. */
    fun handleAlarmIntent(intent: Intent) {
        val id = intent.getLongExtra("alarm_id", -1L)
        onAlarmStarted(Alarm(id))
    }

    fun onPause() {
    }

    /** A stopped screen no longer shows the alarm. */
    fun onStop() {
        if (alarm != null && fragment.requireActivity().isFinishing) {
            stopAlarmMode()
        }
    }

    /** Back while an alarm rings ends the alarm mode and is consumed. */
    fun onBackPressed(): Boolean {
        if (alarm == null) {
            return false
        }
        stopAlarmMode()
        return true
    }

    private fun stopAlarmMode() {
        alarm = null
        val activity = fragment.activity
        if (activity is MainActivity && activity.isWakeLockHeld()) {
            activity.releaseAlarmWakeLock2()
        }
    }

    fun dispose() {
        alarm = null
    }
}
