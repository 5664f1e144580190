package app.util

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PendingIntentsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyPendingIntentIsImmutableAndKeepsTheCallersFlags() {
        val intent = Intent("yo.test.OPEN").setPackage(context.packageName)
        val all = listOf(
            PendingIntents.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT),
            PendingIntents.getActivity2(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT),
            PendingIntents.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT),
            PendingIntents.getBroadcast2(context, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT),
            PendingIntents.getBroadcastCompat(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        )
        for (pendingIntent in all) {
            val flags = shadowOf(pendingIntent).flags
            assertTrue(flags and PendingIntent.FLAG_IMMUTABLE != 0)
        }
        assertTrue(shadowOf(all[0]).isActivity)
        assertTrue(shadowOf(all[2]).isBroadcast)
        assertTrue(shadowOf(all[3]).flags and PendingIntent.FLAG_CANCEL_CURRENT != 0)
        assertEquals(5, shadowOf(all[4]).requestCode)
    }

    @Test
    fun aChannelIsCreatedWithItsNameAndImportance() {
        NotificationChannels.createChannel(context, "rain", "Umbrella reminder", "Rain in the morning", NotificationManager.IMPORTANCE_HIGH)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel("rain")
        assertNotNull(channel)
        assertEquals("Umbrella reminder", channel.name.toString())
        assertEquals("Rain in the morning", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }
}
