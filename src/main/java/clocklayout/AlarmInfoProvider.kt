package clocklayout

import android.app.AlarmManager
import android.content.Context
import app.time.TimeService

/**
 * The next alarm set on the device, as the clock widget shows it.
 */
object AlarmInfoProvider {

    fun nextAlarmTime(context: Context): Long {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return 0L
        val info = manager.nextAlarmClock ?: return 0L
        return info.triggerTime
    }

    /**
     * @return null when no alarm is set
     */
    fun nextAlarmText(context: Context): String? {
        val time = nextAlarmTime(context)
        if (time == 0L) return null
        val local = time + java.util.TimeZone.getDefault().getOffset(time)
        return TimeService.formatter.formatTime(local, false, true)
    }
}
