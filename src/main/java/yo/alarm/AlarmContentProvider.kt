/*
 * Routes content URIs of the yo.app.alarms authority to AlarmRepository. The companion's
 * UriMatcher turns each URI into one of four codes, and each operation picks the repository call
 * for that code or throws on any other. A query ties the requested URI to the cursor it returns,
 * and every insert, update and delete then calls notifyChange, so cursors and observers watching
 * those URIs hear of the change. Debug output goes through log, which stays silent unless
 * AlarmService.isDebug is on.
 */
package yo.alarm

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import audio.ambient.AlarmRepository
import yo.alarm.lib.AlarmService

/**
 * The alarm clock's content provider (content://yo.app.alarms): the "alarm" and "instances"
 * tables that AlarmRepository keeps, with their columns in cursor order, and the provider's debug
 * log. The clock widget watches the alarm table through it.
 */
class AlarmContentProvider : ContentProvider() {

    /**
     * There is nothing to set up here, because the data is reached through AlarmRepository's
     * static calls.
     */
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val cursor = when (matcher.match(uri)) {
            ALARMS -> AlarmRepository.getAllAlarmsCursor()
            // parseId reads the trailing path segment, which the "#" pattern has already matched
            // as a number.
            ALARM_ID -> AlarmRepository.getAlarmCursor(ContentUris.parseId(uri))
            // Only the instances table takes a selection, which bindArgs merges into one string.
            // projection and sortOrder are passed on by none of the branches.
            INSTANCES -> AlarmRepository.getAlarmInstancesCursor(bindArgs(selection, selectionArgs))
            INSTANCE_ID -> AlarmRepository.getAlarmInstanceCursor(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        // Registers the cursor on the requested URI so that the notifyChange calls made by later
        // writes reach it.
        cursor.setNotificationUri(requireContext().contentResolver, uri)
        return cursor
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        ALARMS -> "vnd.android.cursor.dir/alarms"
        ALARM_ID -> "vnd.android.cursor.item/alarms"
        INSTANCES -> "vnd.android.cursor.dir/instances"
        INSTANCE_ID -> "vnd.android.cursor.item/instances"
        else -> throw IllegalArgumentException("Unknown URL $uri")
    }

    /**
     * checkNotNull throws IllegalStateException when values is null. Item URIs such as alarm/5 are
     * rejected, because only table URIs accept inserts.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = checkNotNull(values)
        val table = when (matcher.match(uri)) {
            ALARMS -> ALARM_URI
            INSTANCES -> INSTANCES_URI
            else -> throw IllegalArgumentException("Cannot insert from URL: $uri")
        }
        val id = if (table == ALARM_URI) AlarmRepository.insertAlarm(row) else AlarmRepository.insertAlarmInstance(row)
        log("insert: %s, id=%d", table, id)
        val result = ContentUris.withAppendedId(table, id)
        notifyChange(result)
        return result
    }

    /**
     * Only single-row URIs can be updated, and selection and selectionArgs are not used. A table
     * URI throws UnsupportedOperationException here, whereas delete throws
     * IllegalArgumentException for it.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = checkNotNull(values)
        val count = when (matcher.match(uri)) {
            ALARM_ID -> AlarmRepository.updateAlarm(ContentUris.parseId(uri), row)
            INSTANCE_ID -> AlarmRepository.updateAlarmInstance(ContentUris.parseId(uri), row)
            else -> throw UnsupportedOperationException("Cannot update URL: $uri")
        }
        // Notifies even when the repository reports 0 rows changed.
        notifyChange(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = when (matcher.match(uri)) {
            ALARM_ID -> AlarmRepository.deleteAlarm(ContentUris.parseId(uri))
            INSTANCE_ID -> AlarmRepository.deleteAlarmInstance(ContentUris.parseId(uri))
            else -> throw IllegalArgumentException("Cannot delete from URL: $uri")
        }
        notifyChange(uri)
        return count
    }

    private fun notifyChange(uri: Uri) {
        log("notifyChange: %s", uri)
        requireContext().contentResolver.notifyChange(uri, null)
    }

    companion object {
        const val AUTHORITY = "yo.app.alarms"

        private val ALARM_URI: Uri = Uri.parse("content://$AUTHORITY/alarm")
        private val INSTANCES_URI: Uri = Uri.parse("content://$AUTHORITY/instances")

        private const val ALARMS = 1
        private const val ALARM_ID = 2
        private const val INSTANCES = 3
        private const val INSTANCE_ID = 4

        /**
         * "#" matches a single numeric segment, so alarm/abc gets NO_MATCH and reaches the
         * throwing else branch.
         */
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "alarm", ALARMS)
            addURI(AUTHORITY, "alarm/#", ALARM_ID)
            addURI(AUTHORITY, "instances", INSTANCES)
            addURI(AUTHORITY, "instances/#", INSTANCE_ID)
        }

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

        /** The selection with each "?" replaced, in order, by its argument from selectionArgs. */
        private fun bindArgs(selection: String?, args: Array<out String>?): String? {
            if (selection == null || args.isNullOrEmpty()) return selection
            var i = 0
            // Each match consumes the next argument. For example, "alarm_id=? AND alarm_state=?"
            // with ["5", "2"] becomes "alarm_id=5 AND alarm_state=2".
            return Regex("\\?").replace(selection) { args[i++] }
        }

        /** Logs while the alarm clock's debug logging is on. */
        @JvmStatic
        fun log(format: String, vararg args: Any?) {
            // The early return skips String.format entirely while logging is off.
            if (!AlarmService.isDebug) return
            android.util.Log.d("AlarmContentProvider", String.format(format, *args))
        }
    }
}
