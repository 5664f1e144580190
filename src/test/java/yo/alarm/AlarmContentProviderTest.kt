/*
 * Checks that alarm rows written through the provider can be read back, changed and removed, and
 * that registered observers are told of a write. The test thread stands in for the main thread:
 * setUp registers a controller on the main looper for it and sets up the provider under its
 * authority. Writes go through offMainThread, which runs the resolver call on a worker thread
 * while idling the main looper until the call returns. Reads are made straight from the test
 * thread. The second test inserts three alarm instances and checks which of them a selection
 * returns, both with literal values and with placeholders.
 */
package yo.alarm

import android.content.ContentValues
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import alarms.AlarmsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The alarm list that the clock widget watches: rows written through the provider come back, and watchers hear of it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlarmContentProviderTest {
    @Before
    fun setUp() {
        // The controller posts through a Handler on the main looper, so its work runs only when
        // the test idles that looper.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        // Registered both for the current thread and as the main controller, so the test thread
        // counts as the main thread.
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        platform.AppContext.init("test", RuntimeEnvironment.getApplication())
        // Creates the provider and registers it under AUTHORITY, so the resolver calls below reach
        // it.
        Robolectric.setupContentProvider(AlarmContentProvider::class.java, AlarmContentProvider.AUTHORITY)
    }

    /** The repository writes on the main thread and waits for it, so callers run off it while the test turns the main looper. */
    private fun <T> offMainThread(call: () -> T): T {
        val future = Executors.newSingleThreadExecutor().submit(Callable { call() })
        // Without idling, the worker would wait forever for main-thread work that never runs, and
        // this loop would never end.
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep keeps the loop from spinning at full speed between idles.
            Thread.sleep(2)
        }
        // If the call threw, get() rethrows it wrapped in an ExecutionException, which fails the
        // test.
        return future.get()
    }

    /** A full alarm row, as the alarm list writes it. */
    private fun alarm(hour: Int) = ContentValues().apply {
        // Every column is filled in, so the row does not depend on column defaults.
        put("hour", hour); put("minutes", 30); put("daysofweek", 0); put("enabled", 1)
        put("vibrate", 0); put("delete_after_use", 0); put("label", "Wake"); put("ringtone", "")
    }

    @Test
    fun insertedAlarmIsListedUpdatedAndDeletedWithWatchersNotified() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        var changes = 0
        // notifyForDescendants is true, so a notification on a single row's URI under CONTENT_URI
        // also counts.
        resolver.registerContentObserver(AlarmsProvider.Alarms.CONTENT_URI, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        // The returned row URI is used for the update and delete below; a null result fails here.
        val uri = offMainThread { resolver.insert(AlarmsProvider.Alarms.CONTENT_URI, alarm(7)) }!!
        // Delivers anything still queued on the main looper before the count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Only checks that some notification arrived, so any number of notifications passes.
        assertTrue(changes > 0)

        resolver.query(AlarmsProvider.Alarms.CONTENT_URI, null, null, null, null)!!.use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow("hour")))
            assertEquals(30, cursor.getInt(cursor.getColumnIndexOrThrow("minutes")))
            assertEquals("Wake", cursor.getString(cursor.getColumnIndexOrThrow("label")))
        }

        // update returns the number of rows changed, and only the one row is expected.
        assertEquals(1, offMainThread { resolver.update(uri, alarm(8), null, null) })
        // A query on the row URI reads back that row alone.
        resolver.query(uri, null, null, null, null)!!.use { cursor ->
            cursor.moveToFirst()
            assertEquals(8, cursor.getInt(cursor.getColumnIndexOrThrow("hour")))
        }

        assertEquals(1, offMainThread { resolver.delete(uri, null, null) })
        resolver.query(AlarmsProvider.Alarms.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }
    }

    /** The clock's lookups of alarm instances: "alarm_id =" and "alarm_state <" clauses joined as OR; other keys match nothing. */
    @Test
    fun instancesAreSelectedByTheirAlarmOrAnEarlierState() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val uri = android.net.Uri.parse("content://" + AlarmContentProvider.AUTHORITY + "/instances")
        fun instance(alarmId: Long, state: Int) = ContentValues().apply {
            put("year", 2026); put("month", 11); put("day", 15); put("hour", 7); put("minutes", 30); put("vibrate", 0)
            put("label", ""); put("ringtone", ""); put("alarm_state", state); put("alarm_id", alarmId)
        }
        // The rows are (alarm 1, state 5), (alarm 2, state 1) and (alarm 3, state 7).
        offMainThread { listOf(instance(1, 5), instance(2, 1), instance(3, 7)).forEach { resolver.insert(uri, it) } }
        // Gathers alarm_id from each returned row and sorts the ids, so the provider's row order
        // does not matter.
        fun alarmIds(selection: String, vararg args: String) = resolver.query(uri, null, selection, args, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow("alarm_id")) else null }.toList().sorted()
        }
        // Alarm 1 matches by id, alarm 2 matches because state 1 < 3, and alarm 3 (state 7)
        // matches neither clause.
        assertEquals(listOf(1L, 2L), alarmIds("alarm_id = 1 OR alarm_state < 3"))
        assertEquals(listOf(3L), alarmIds("alarm_id = 3"))
        assertEquals(emptyList<Long>(), alarmIds("label = 'Wake'"))
        // placeholders take the selection's arguments in order
        assertEquals(listOf(1L, 2L), alarmIds("alarm_id = ? OR alarm_state < ?", "1", "3"))
    }
}
