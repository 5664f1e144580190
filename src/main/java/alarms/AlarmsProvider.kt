package alarms

import android.net.Uri

/**
 * The address of the alarm list, which the clock widget watches to redraw when alarms change.
 */
class AlarmsProvider {
    object Alarms {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://yo.app.alarms/alarm")
    }
}
