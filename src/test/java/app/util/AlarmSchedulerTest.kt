package app.util

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlarmSchedulerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun broadcast(): PendingIntent {
        val intent = Intent("yo.test.ALARM").setPackage(context.packageName)
        return PendingIntents.getBroadcast(context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @Test
    fun anAllowedExactAlarmIsSetExactlyForTheGivenTime() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(AlarmScheduler.canScheduleExactAlarms(context))

        AlarmScheduler.scheduleExact(context, 5000000L, broadcast())

        val alarm = shadowOf(alarmManager).nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(5000000L, alarm!!.triggerAtMs)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.isAllowWhileIdle)
    }

    @Test
    fun withoutTheExactAlarmPermissionTheAlarmIsStillSetInexactly() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(AlarmScheduler.canScheduleExactAlarms(context))
        assertFalse(AlarmScheduler.isScheduled(context))

        AlarmScheduler.scheduleExact(context, 7000000L, broadcast())

        val alarm = shadowOf(alarmManager).nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(7000000L, alarm!!.triggerAtMs)
    }
}
