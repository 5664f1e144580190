package power

import android.content.ContentResolver
import android.net.Uri
import deskclock.DeskClockProvider

/**
 * An alarm of the app's desk clock as its content provider serves it (the "alarms" table, with
 * the "enabled" column that AlarmRepository fills).
 */
class AlarmInfo(val id: Long, val enabled: Boolean) {

    companion object {
        /** The alarms matching selection; none while the provider's authority is unset or it answers nothing. */
        @JvmStatic
        fun getAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String?>): List<AlarmInfo> {
            val authority = DeskClockProvider.authority ?: return emptyList()
            val uri = Uri.parse("content://$authority/alarms")
            val cursor = resolver.query(uri, arrayOf("_id", "enabled"), selection, selectionArgs, null) ?: return emptyList()
            val result = ArrayList<AlarmInfo>()
            cursor.use {
                while (it.moveToNext()) {
                    result.add(AlarmInfo(it.getLong(0), it.getInt(1) != 0))
                }
            }
            return result
        }
    }
}
