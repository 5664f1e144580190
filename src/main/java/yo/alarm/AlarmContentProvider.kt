package yo.alarm

import yo.alarm.lib.AlarmService

/**
 * The alarm clock's content provider tables: the "alarms" and "instances" columns (in cursor
 * order) that AlarmRepository serves its rows in, and the provider's debug log.
 */
class AlarmContentProvider {
    companion object {
        /** The columns of the alarms table, in cursor order. */
        @JvmField
        val ALARM_COLUMNS = arrayOf(
            "_id", "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "ringtone", "delete_after_use"
        )

        /** The columns of the instances table, in cursor order. */
        @JvmField
        val ALARM_INSTANCE_COLUMNS = arrayOf(
            "_id", "year", "month", "day", "hour", "minutes", "label", "vibrate", "ringtone", "alarm_id", "alarm_state"
        )

        /** Logs while the alarm clock's debug logging is on. */
        @JvmStatic
        fun log(format: String, vararg args: Any?) {
            if (!AlarmService.isDebug) return
            android.util.Log.d("AlarmContentProvider", String.format(format, *args))
        }
    }
}
