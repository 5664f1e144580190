/*
 * Checks OngoingNotificationServiceReceiver.scheduleAlarm against Robolectric's AlarmManager
 * shadow. It is called first with exact alarms refused and then with them allowed. The scheduled
 * alarm's type, its time and the intent it carries are checked.
 */
package yo.host.service

import android.app.AlarmManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/**
 * The retry of a refused foreground start: an exact wake-up alarm one second ahead that brings the
 * START action back to this receiver, and none at all without the exact-alarm permission.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OngoingNotificationServiceReceiverTest {
    @Test
    fun theStartRetryIsAnExactAlarmOnlyWhenExactAlarmsAreAllowed() {
        val context = RuntimeEnvironment.getApplication()
        // The shadow records scheduled alarms, so they can be inspected without any alarm firing.
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        OngoingNotificationServiceReceiver.scheduleAlarm(context)
        // With exact alarms refused, nothing is scheduled.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        OngoingNotificationServiceReceiver.scheduleAlarm(context)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The bounds allow for time passing during the call: the trigger must be one second after
        // a time between `before` and now.
        assertTrue(alarm.triggerAtTime in before + 1000..System.currentTimeMillis() + 1000)
        // savedIntent is the intent the alarm's PendingIntent was built from.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals("yo.host.service.START", intent.action)
        assertEquals(OngoingNotificationServiceReceiver::class.java.name, intent.component!!.className)
    }
}
