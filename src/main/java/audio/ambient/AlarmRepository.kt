/*
 * Serves alarm and alarm-instance records kept in Preferences as content-provider style data,
 * taking ContentValues in and giving MatrixCursors out. Inserts, updates and deletes run on the
 * main thread through runOnUiThreadAndWait and block the caller until done, while reads build
 * cursors straight from Preferences.alarms and Preferences.instances, whose maps are keyed by the
 * id as a decimal string. Cursor rows are filled by column name against AlarmContentProvider's
 * column arrays, with booleans stored as 1 or 0. A failed read is reported to ErrorReporter and
 * leaves a partial or empty cursor, except when DebugFlags.enabled, where it is rethrown.
 */
package audio.ambient

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ConditionVariable
import android.text.TextUtils
import app.analytics.ErrorReporter
import app.settings2.Preferences
import app.settings2.Preferences.AlarmInstanceRecord
import app.settings2.Preferences.AlarmRecord
import runtime.Clock
import debug.DebugFlags
import yo.alarm.AlarmContentProvider

object AlarmRepository {

    /**
     * Copies values into a new AlarmRecord, gives it the id from Preferences.newAlarmId, stores it
     * and returns that id. check throws IllegalStateException if the stored record's id is not
     * positive.
     */
    @JvmStatic
    fun insertAlarm(values: ContentValues): Long {
        var id = -1L
        // The record is built and stored on the main thread; id is written there and read here
        // only after runOnUiThreadAndWait has returned.
        runOnUiThreadAndWait {
            val record = AlarmRecord()
            readAlarmValues(record, values)
            // Set after readAlarmValues, so an _id present in values never overrides the newly
            // assigned id.
            record.setId(Preferences.newAlarmId)
            Preferences.database.insertAlarm(record)
            id = record.getId()
        }
        check(id > 0L)
        return id
    }

    /**
     * Same steps as insertAlarm for an instance record, with its id taken from
     * Preferences.newInstanceId after the values are read.
     */
    @JvmStatic
    fun insertAlarmInstance(values: ContentValues): Long {
        var id = -1L
        runOnUiThreadAndWait {
            val record = AlarmInstanceRecord()
            readAlarmInstanceValues(record, values)
            record.setId(Preferences.newInstanceId)
            Preferences.database.insertAlarmInstance(record)
            id = record.getId()
        }
        check(id > 0L)
        return id
    }

    /**
     * Decides whether an instance passes a selection string. An empty selection matches
     * everything. Otherwise two clauses are tried in turn: alarm_id equal to a value, then
     * alarm_state less than a value. The instance matches if either clause holds, and matches
     * nothing if neither key is present. Example: an instance in state 3 with a selection holding
     * alarm_state < 5 matches, since 3 < 5.
     */
    private fun matchesSelection(instance: AlarmInstanceRecord, selection: String): Boolean {
        if (TextUtils.isEmpty(selection)) {
            return true
        }
        val alarmIdIndex = QueryParser.findKeyIndex(selection, "alarm_id", "=")
        if (alarmIdIndex != -1) {
            // Takes the value part at the key's position after splitting on "="; a non-numeric
            // value throws NumberFormatException here, before the try, so it reaches the caller.
            val alarmId = QueryParser.splitValues(selection, "=")[alarmIdIndex].toLong()

            try {
                val instanceAlarmId = instance.getAlarmId()
                // -1 marks a missing alarm id. It is turned into an exception so it is reported
                // instead of being compared.
                if (instanceAlarmId == -1L) {
                    throw RuntimeException("Alarm id missing or invalid")
                }

                if (instanceAlarmId == alarmId) {
                    return true
                }
            } catch (e: Exception) {
                // Debug builds rethrow to surface the bad record; otherwise it is reported and the
                // alarm_state clause is still tried.
                if (DebugFlags.enabled) {
                    throw RuntimeException(e)
                }

                ErrorReporter.instance.report(e)
            }
        }

        val alarmStateIndex = QueryParser.findKeyIndex(selection, "alarm_state", "<")
        if (alarmStateIndex != -1) {
            val alarmState = QueryParser.splitValues(selection, "<")[alarmStateIndex].toInt()

            try {
                val instanceState = instance.getAlarmState()
                // -1000 marks a missing state and is reported the same way as a missing alarm id.
                if (instanceState == -1000) {
                    throw RuntimeException("Alarm state missing or invalid")
                }

                if (instanceState < alarmState) {
                    return true
                }
            } catch (e: Exception) {
                if (DebugFlags.enabled) {
                    throw RuntimeException(e)
                }

                ErrorReporter.instance.report(e)
            }
        }

        return false
    }

    // Runs the callback on the main thread and blocks the caller until it has finished.
    private fun runOnUiThreadAndWait(callback: () -> Unit) {
        // On the main thread itself the callback runs at once: block() would stop that thread
        // before a posted callback could run.
        if (Clock.getMainThread().isCurrentThread) {
            callback()
            return
        }
        val variable = ConditionVariable()
        Clock.getMainThread().post {
            callback()
            // Opened only after callback() returns, so the blocked caller sees every write the
            // callback made.
            variable.open()
        }
        variable.block()
    }

    /**
     * Returns 1 when a record with that id exists and was rewritten, and 0 when none is found. The
     * values overwrite every field, and updateAlarmInternal then forces the id back to alarmId, so
     * an _id in values cannot move the record.
     */
    @JvmStatic
    fun updateAlarm(alarmId: Long, values: ContentValues): Int {
        var updated = 0
        runOnUiThreadAndWait {
            val record = Preferences.alarms.getRecords()[alarmId.toString()] as AlarmRecord? ?: return@runOnUiThreadAndWait
            readAlarmValues(record, values)
            updateAlarmInternal(record, alarmId)
            updated = 1
        }
        return updated
    }

    private fun updateAlarmInternal(record: AlarmRecord, alarmId: Long) {
        record.setId(alarmId)
        Preferences.database.updateAlarm(record)
    }

    /**
     * Same contract as updateAlarm for instance records: 1 if found and rewritten, 0 otherwise.
     */
    @JvmStatic
    fun updateAlarmInstance(instanceId: Long, values: ContentValues): Int {
        var updated = 0
        runOnUiThreadAndWait {
            val record = Preferences.instances.getRecords()[instanceId.toString()] as AlarmInstanceRecord? ?: return@runOnUiThreadAndWait
            readAlarmInstanceValues(record, values)
            updateAlarmInstanceInternal(record, instanceId)
            updated = 1
        }
        return updated
    }

    private fun updateAlarmInstanceInternal(record: AlarmInstanceRecord, instanceId: Long) {
        record.setId(instanceId)
        Preferences.database.updateAlarmInstance(record)
    }

    /**
     * Turns the database's boolean result into a row count of 1 or 0, the form a content provider
     * returns.
     */
    @JvmStatic
    fun deleteAlarm(alarmId: Long): Int {
        var deleted = false
        runOnUiThreadAndWait { deleted = Preferences.database.deleteAlarm(alarmId) }
        return booleanToInt(deleted)
    }

    @JvmStatic
    fun deleteAlarmInstance(instanceId: Long): Int {
        var deleted = false
        runOnUiThreadAndWait { deleted = Preferences.database.deleteAlarmInstance(instanceId) }
        return booleanToInt(deleted)
    }

    /**
     * Position of a name in ALARM_COLUMNS, or -1 if absent. Every name fillAlarmRow uses must be
     * present, or the row write throws ArrayIndexOutOfBoundsException.
     */
    private fun alarmColumnIndex(name: String): Int {
        return AlarmContentProvider.ALARM_COLUMNS.indexOf(name)
    }

    /**
     * Each field goes into the slot of its column name, so the row follows ALARM_COLUMNS' order
     * whatever that order is.
     */
    private fun fillAlarmRow(row: Array<Any?>, record: AlarmRecord) {
        row[alarmColumnIndex("_id")] = record.getId()
        row[alarmColumnIndex("hour")] = record.getHour()
        row[alarmColumnIndex("minutes")] = record.getMinutes()
        row[alarmColumnIndex("daysofweek")] = record.getDaysOfWeek()
        row[alarmColumnIndex("enabled")] = booleanToInt(record.isEnabled())
        row[alarmColumnIndex("vibrate")] = booleanToInt(record.isVibrate())
        row[alarmColumnIndex("delete_after_use")] = booleanToInt(record.isDeleteAfterUse())
        row[alarmColumnIndex("label")] = record.getLabel()
        row[alarmColumnIndex("ringtone")] = record.getRingtone()
    }

    /**
     * _id is copied only when present; every other key is read regardless. A missing enabled,
     * vibrate or delete_after_use key gives null, which throws NullPointerException when unboxed
     * for intToBoolean.
     */
    private fun readAlarmValues(alarmRecord: AlarmRecord, values: ContentValues) {
        if (values.containsKey("_id")) {
            alarmRecord.setId(values.getAsLong("_id"))
        }

        alarmRecord.setHour(values.getAsInteger("hour"))
        alarmRecord.setMinutes(values.getAsInteger("minutes"))
        alarmRecord.setDaysOfWeek(values.getAsInteger("daysofweek"))
        alarmRecord.setEnabled(intToBoolean(values.getAsInteger("enabled")))
        alarmRecord.setVibrate(intToBoolean(values.getAsInteger("vibrate")))
        alarmRecord.setDeleteAfterUse(intToBoolean(values.getAsInteger("delete_after_use")))
        alarmRecord.setLabel(values.getAsString("label"))
        alarmRecord.setRingtone(values.getAsString("ringtone"))
    }

    private fun instanceColumnIndex(name: String): Int {
        return AlarmContentProvider.ALARM_INSTANCE_COLUMNS.indexOf(name)
    }

    /**
     * Fills an instance row by column name against ALARM_INSTANCE_COLUMNS, in the same way as
     * fillAlarmRow.
     */
    private fun fillAlarmInstanceRow(row: Array<Any?>, record: AlarmInstanceRecord) {
        row[instanceColumnIndex("_id")] = record.getId()
        row[instanceColumnIndex("year")] = record.getYear()
        row[instanceColumnIndex("month")] = record.getMonth()
        row[instanceColumnIndex("day")] = record.getDay()
        row[instanceColumnIndex("hour")] = record.getHour()
        row[instanceColumnIndex("minutes")] = record.getMinutes()
        row[instanceColumnIndex("label")] = record.getLabel()
        row[instanceColumnIndex("vibrate")] = booleanToInt(record.isVibrate())
        row[instanceColumnIndex("ringtone")] = record.getRingtone()
        row[instanceColumnIndex("alarm_state")] = record.getAlarmState()
        row[instanceColumnIndex("alarm_id")] = record.getAlarmId()
    }

    /**
     * Same contract as readAlarmValues: _id is optional, and a missing vibrate key fails when
     * unboxed for intToBoolean.
     */
    private fun readAlarmInstanceValues(alarmInstance: AlarmInstanceRecord, values: ContentValues) {
        if (values.containsKey("_id")) {
            alarmInstance.setId(values.getAsLong("_id"))
        }

        alarmInstance.setYear(values.getAsInteger("year"))
        alarmInstance.setMonth(values.getAsInteger("month"))
        alarmInstance.setDay(values.getAsInteger("day"))
        alarmInstance.setHour(values.getAsInteger("hour"))
        alarmInstance.setMinutes(values.getAsInteger("minutes"))
        alarmInstance.setVibrate(intToBoolean(values.getAsInteger("vibrate")))
        alarmInstance.setLabel(values.getAsString("label"))
        alarmInstance.setRingtone(values.getAsString("ringtone"))
        alarmInstance.setAlarmState(values.getAsInteger("alarm_state"))
        alarmInstance.setAlarmId(values.getAsLong("alarm_id"))
    }

    /**
     * Returns a cursor with one row for the alarm, or no rows if nothing is stored under that id
     * or building the row fails outside debug builds.
     */
    @JvmStatic
    fun getAlarmCursor(alarmId: Long): Cursor {
        AlarmContentProvider.log("getAlarm: alarmId=%d", alarmId)
        val cursor = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)

        try {
            appendAlarm(cursor, alarmId)
        } catch (e: Exception) {
            if (DebugFlags.enabled) {
                throw RuntimeException(e)
            }

            ErrorReporter.instance.report(e)
        }

        return cursor
    }

    private fun appendAlarm(cursor: MatrixCursor, alarmId: Long) {
        // Records are keyed by the id's decimal string, so alarm 7 is looked up under "7".
        val record = Preferences.alarms.getRecords()[alarmId.toString()] as AlarmRecord? ?: return
        val row = arrayOfNulls<Any>(AlarmContentProvider.ALARM_COLUMNS.size)
        fillAlarmRow(row, record)
        cursor.addRow(row)
    }

    @JvmStatic
    fun getAllAlarmsCursor(): Cursor {
        val cursor = MatrixCursor(AlarmContentProvider.ALARM_COLUMNS)

        try {
            appendAllAlarms(cursor)
        } catch (e: Exception) {
            if (DebugFlags.enabled) {
                throw RuntimeException(e)
            }

            ErrorReporter.instance.report(e)
        }

        return cursor
    }

    /**
     * The log counts every key, but keys whose value is null or not an AlarmRecord add no row.
     */
    private fun appendAllAlarms(cursor: MatrixCursor) {
        val records = Preferences.alarms.getRecords()
        AlarmContentProvider.log("getAlarms: record count=%d", records.size)
        if (records.isEmpty()) {
            return
        }
        for (key in records.keys) {
            val record = records[key] as AlarmRecord? ?: continue
            val row = arrayOfNulls<Any>(AlarmContentProvider.ALARM_COLUMNS.size)
            fillAlarmRow(row, record)
            cursor.addRow(row)
        }
    }

    @JvmStatic
    fun getAlarmInstanceCursor(instanceId: Long): Cursor {
        AlarmContentProvider.log("getAlarmInstance: instanceId=%d", instanceId)
        val cursor = MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS)

        try {
            appendAlarmInstance(cursor, instanceId)
        } catch (e: Exception) {
            if (DebugFlags.enabled) {
                throw RuntimeException(e)
            }

            ErrorReporter.instance.report(e)
        }

        return cursor
    }

    /**
     * A null selection returns every instance. A non-null one is filtered through
     * matchesSelection, where an empty string also matches all.
     */
    @JvmStatic
    fun getAlarmInstancesCursor(selection: String?): Cursor {
        return appendAlarmInstances(MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS), selection)
    }

    private fun appendAlarmInstances(cursor: MatrixCursor, selection: String?): Cursor {
        val records = Preferences.instances.getRecords()
        if (records.isEmpty()) {
            return cursor
        }
        val iterator = records.keys.iterator()

        while (iterator.hasNext()) {
            val instance = records[iterator.next()] as AlarmInstanceRecord?
            if (instance == null || selection != null && !matchesSelection(instance, selection)) {
                continue
            }
            val row = arrayOfNulls<Any>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size)
            fillAlarmInstanceRow(row, instance)
            cursor.addRow(row)
        }

        return cursor
    }

    /**
     * Adds one row for the instance, or nothing if no record is stored under its id's string.
     */
    fun appendAlarmInstance(cursor: MatrixCursor, instanceId: Long) {
        val record = Preferences.instances.getRecords()[instanceId.toString()] as AlarmInstanceRecord? ?: return
        val row = arrayOfNulls<Any>(AlarmContentProvider.ALARM_INSTANCE_COLUMNS.size)
        fillAlarmInstanceRow(row, record)
        cursor.addRow(row)
    }

    /**
     * Cursors and ContentValues carry booleans as 1 and 0. intToBoolean treats any non-zero value
     * as true, so 2 becomes true.
     */
    private fun booleanToInt(value: Boolean): Int {
        return if (value) 1 else 0
    }

    private fun intToBoolean(value: Int): Boolean {
        return value != 0
    }
}
