/*
 * Stores alarm and alarm-instance records as JSON arrays in one private shared-preferences file.
 * Each table caches its rows in memory after the first read and rewrites its whole array on every
 * change. Database is the write side: insert and update are the same put, which replaces any row
 * with the same id string. New ids come from counters in the same file, which go up by one on
 * every read of newAlarmId or newInstanceId. Record holds the shared _id, and each subclass
 * extends read and write with its own keys.
 */
package app.settings2

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import platform.AppContext
import yo.core.options.LaunchOptions

/**
 * The app's stored preferences that live outside the options tree: the alarm clock's alarms and
 * their instances (kept as JSON in the "alarms" shared preferences, loaded on first use) and the
 * launch count. The alarm tables are read and written on the main thread.
 */
object Preferences {
    /**
     * This single file holds both tables and both id counters.
     */
    private const val FILE = "alarms"

    /** How many times the app was launched (the launch options' count). */
    @JvmStatic
    val launchCount: Long
        get() = LaunchOptions.getLaunchCount()

    @JvmField
    val alarms = RecordTable<AlarmRecord>("alarms") { AlarmRecord().apply { read(it) } }

    @JvmField
    val instances = RecordTable<AlarmInstanceRecord>("instances") { AlarmInstanceRecord().apply { read(it) } }

    @JvmField
    val database = Database()

    /** An id no alarm has had yet; ids start at 1. */
    val newAlarmId: Long
        get() = nextId("lastAlarmId")

    /** An id no alarm instance has had yet; ids start at 1. */
    val newInstanceId: Long
        get() = nextId("lastInstanceId")

    private val prefs: SharedPreferences
        get() = AppContext.getContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun nextId(key: String): Long {
        // With no stored counter the first id is 0 + 1 = 1. apply() updates the in-memory
        // preferences at once, so the next call sees the new value even before it reaches disk.
        val id = prefs.getLong(key, 0L) + 1
        prefs.edit().putLong(key, id).apply()
        return id
    }

    /** Rows keyed by their id as a string, in the order they were added. */
    class RecordTable<T : Record>(private val key: String, private val create: (JSONObject) -> T) {
        /**
         * Stays null until the first load. After that the map is authoritative and the preferences
         * are not read again.
         */
        private var records: LinkedHashMap<String, T>? = null

        fun getRecords(): Map<String, T> = load()

        internal fun put(record: T) {
            // Rows are keyed by the id's string form. A record whose id was never set is stored
            // under "-1", so such records replace one another.
            load()[record.getId().toString()] = record
            save()
        }

        internal fun remove(id: Long): Boolean {
            // A missing id returns false and writes nothing.
            val removed = load().remove(id.toString()) != null
            if (removed) save()
            return removed
        }

        private fun load(): LinkedHashMap<String, T> {
            records?.let { return it }
            val result = LinkedHashMap<String, T>()
            val text = prefs.getString(key, null)
            if (text != null) {
                // Malformed text throws JSONException before records is assigned, so the next call
                // tries the parse again.
                val array = JSONArray(text)
                for (i in 0 until array.length()) {
                    val record = create(array.getJSONObject(i))
                    // If the stored array repeats an id, the later row wins but keeps the position
                    // of the first, because LinkedHashMap keeps insertion order on replacement.
                    result[record.getId().toString()] = record
                }
            }
            records = result
            return result
        }

        private fun save() {
            val array = JSONArray()
            // Every change serializes the whole table in its current order.
            for (record in load().values) array.put(record.write())
            prefs.edit().putString(key, array.toString()).apply()
        }
    }

    /** Writes to the alarm tables; a record replaces the one stored under its id. */
    class Database {
        fun insertAlarm(record: AlarmRecord) = alarms.put(record)

        fun updateAlarm(record: AlarmRecord) = alarms.put(record)

        fun deleteAlarm(id: Long): Boolean = alarms.remove(id)

        fun insertAlarmInstance(record: AlarmInstanceRecord) = instances.put(record)

        fun updateAlarmInstance(record: AlarmInstanceRecord) = instances.put(record)

        fun deleteAlarmInstance(id: Long): Boolean = instances.remove(id)
    }

    abstract class Record {
        /**
         * -1 means unset; reading JSON without "_id" also gives -1.
         */
        private var id = -1L

        fun getId(): Long = id

        fun setId(value: Long) {
            id = value
        }

        internal open fun read(json: JSONObject) {
            id = json.optLong("_id", -1L)
        }

        internal open fun write(): JSONObject = JSONObject().put("_id", id)
    }

    /** An alarm: its time, days (bit 0 is Monday), switches, label and ringtone uri. */
    class AlarmRecord : Record() {
        private var hour = 0
        private var minutes = 0
        private var daysOfWeek = 0
        private var enabled = false
        private var vibrate = false
        private var deleteAfterUse = false
        private var label: String? = null
        private var ringtone: String? = null

        fun getHour(): Int = hour
        fun setHour(value: Int) { hour = value }
        fun getMinutes(): Int = minutes
        fun setMinutes(value: Int) { minutes = value }
        fun getDaysOfWeek(): Int = daysOfWeek
        fun setDaysOfWeek(value: Int) { daysOfWeek = value }
        fun isEnabled(): Boolean = enabled
        fun setEnabled(value: Boolean) { enabled = value }
        fun isVibrate(): Boolean = vibrate
        fun setVibrate(value: Boolean) { vibrate = value }
        fun isDeleteAfterUse(): Boolean = deleteAfterUse
        fun setDeleteAfterUse(value: Boolean) { deleteAfterUse = value }
        fun getLabel(): String? = label
        fun setLabel(value: String?) { label = value }
        fun getRingtone(): String? = ringtone
        fun setRingtone(value: String?) { ringtone = value }

        override fun read(json: JSONObject) {
            super.read(json)
            // Missing numeric keys read as 0 and missing flags as false.
            hour = json.optInt("hour")
            minutes = json.optInt("minutes")
            daysOfWeek = json.optInt("daysofweek")
            enabled = json.optBoolean("enabled")
            vibrate = json.optBoolean("vibrate")
            deleteAfterUse = json.optBoolean("delete_after_use")
            label = if (json.has("label")) json.getString("label") else null
            ringtone = if (json.has("ringtone")) json.getString("ringtone") else null
        }

        /**
         * putOpt skips null values, so a null label or ringtone is left out and read back as null.
         */
        override fun write(): JSONObject = super.write()
            .put("hour", hour)
            .put("minutes", minutes)
            .put("daysofweek", daysOfWeek)
            .put("enabled", enabled)
            .put("vibrate", vibrate)
            .put("delete_after_use", deleteAfterUse)
            .putOpt("label", label)
            .putOpt("ringtone", ringtone)
    }

    /**
     * One ringing of an alarm on a date. Missing alarm id and state read as -1 and -1000.
     */
    class AlarmInstanceRecord : Record() {
        private var year = 0
        private var month = 0
        private var day = 0
        private var hour = 0
        private var minutes = 0
        private var vibrate = false
        private var label: String? = null
        private var ringtone: String? = null
        /**
         * Matches the default used in read, so a new record and one read without the key agree.
         */
        private var alarmState = -1000
        private var alarmId = -1L

        fun getYear(): Int = year
        fun setYear(value: Int) { year = value }
        fun getMonth(): Int = month
        fun setMonth(value: Int) { month = value }
        fun getDay(): Int = day
        fun setDay(value: Int) { day = value }
        fun getHour(): Int = hour
        fun setHour(value: Int) { hour = value }
        fun getMinutes(): Int = minutes
        fun setMinutes(value: Int) { minutes = value }
        fun isVibrate(): Boolean = vibrate
        fun setVibrate(value: Boolean) { vibrate = value }
        fun getLabel(): String? = label
        fun setLabel(value: String?) { label = value }
        fun getRingtone(): String? = ringtone
        fun setRingtone(value: String?) { ringtone = value }
        fun getAlarmState(): Int = alarmState
        fun setAlarmState(value: Int) { alarmState = value }
        fun getAlarmId(): Long = alarmId
        fun setAlarmId(value: Long) { alarmId = value }

        override fun read(json: JSONObject) {
            super.read(json)
            year = json.optInt("year")
            month = json.optInt("month")
            day = json.optInt("day")
            hour = json.optInt("hour")
            minutes = json.optInt("minutes")
            vibrate = json.optBoolean("vibrate")
            label = if (json.has("label")) json.getString("label") else null
            ringtone = if (json.has("ringtone")) json.getString("ringtone") else null
            alarmState = json.optInt("alarm_state", -1000)
            // A missing alarm_id reads as -1, the same value an unsaved record id has.
            alarmId = json.optLong("alarm_id", -1L)
        }

        override fun write(): JSONObject = super.write()
            .put("year", year)
            .put("month", month)
            .put("day", day)
            .put("hour", hour)
            .put("minutes", minutes)
            .put("vibrate", vibrate)
            .putOpt("label", label)
            .putOpt("ringtone", ringtone)
            .put("alarm_state", alarmState)
            .put("alarm_id", alarmId)
    }
}
