package app.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Exact alarms: from Android 12 (API 31) they need the user's permission, which
 * canScheduleExactAlarms tells; without it an inexact alarm is set instead.
 */
object AlarmScheduler {
    @JvmStatic
    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }

    /**
     * True when exact alarms can be scheduled, so nothing needs to be asked of the user.
     */
    @JvmStatic
    fun isScheduled(context: Context): Boolean {
        return canScheduleExactAlarms(context)
    }

    @JvmStatic
    fun scheduleExact(context: Context, timeMs: Long, intent: PendingIntent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, intent)
            return
        }
        if (canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, intent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMs, intent)
        }
    }
}
