/*
 * Checks AlarmClockGuide.needsAlarmPrompt against three inputs: whether notifications are enabled,
 * whether MediaStore lists any alarm sound, and the guide's timestamp. A fake MediaStore provider
 * returns as many rows as its alarms counter. The timestamp is set relative to the current time,
 * so the last prompt falls either more or less than a day back.
 */
package app.startup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.YoWindowApplication
import yo.core.options.GeneralOptions

/** When the startup chain offers the alarm clock guide. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AlarmPromptConditionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Notification state is set through Robolectric's shadow of this manager.
     */
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun theAlarmPromptWaitsADayAndNeedsAnAlarmSound() {
        // Registers AlarmSounds under the MediaStore authority, so MediaStore queries in the app
        // reach this provider.
        val sounds = Robolectric.buildContentProvider(AlarmSounds::class.java).create(MediaStore.AUTHORITY).get()
        val guide = GeneralOptions.instance.alarmNotificationGuide
        shadowOf(notifications).setNotificationsEnabled(false)
        // 25 hours ago is past the one-day wait, so the timestamp alone does not block the prompt.
        guide.timestamp = TimeUtils.getCurrentTime() - 25 * 3600000L
        assertFalse("no alarm sound on the device", AlarmClockGuide.needsAlarmPrompt(app))
        // A single alarm row is enough for the prompt.
        sounds.alarms = 1
        assertTrue(AlarmClockGuide.needsAlarmPrompt(app))
        // One hour ago is within the day, which blocks the prompt even with a sound present.
        guide.timestamp = TimeUtils.getCurrentTime() - 3600000L
        assertFalse("asked within the day", AlarmClockGuide.needsAlarmPrompt(app))
        // notifications and the alarm channel on: no prompt, and the next disabling may prompt at once
        shadowOf(notifications).setNotificationsEnabled(true)
        notifications.createNotificationChannel(NotificationChannel("alarms", "Alarms", NotificationManager.IMPORTANCE_HIGH))
        assertFalse(AlarmClockGuide.needsAlarmPrompt(app))
        // The guide clears the timestamp to 0, so the one-day wait will not hold back a later
        // prompt.
        assertEquals(0L, guide.timestamp)
    }

    /** The device's alarm sounds, as MediaStore lists them. */
    class AlarmSounds : ContentProvider() {
        /**
         * Number of rows each query returns; the test raises it to make an alarm sound appear.
         */
        var alarms = 0
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort order and returns `alarms` rows of a
         * single _ID column, numbered from 1.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Audio.Media._ID)).apply { repeat(alarms) { addRow(arrayOf<Any>(it + 1L)) } }
        /**
         * The remaining operations return null or 0 and change nothing.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

