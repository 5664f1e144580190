/*
 * Checks NotificationPermissionStep.canShowPrompt against its inputs: the reminder counter in
 * GeneralOptions, the Interpolation.shouldRemind schedule, the isNotificationPermissionRequested
 * flag, and whether NotificationManager reports notifications enabled, which is set through
 * Robolectric's shadow.
 */
package app.startup

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import util.Interpolation
import yo.host.YoWindowApplication
import yo.core.options.GeneralOptions

/** When the startup chain offers the notification permission step. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class NotificationPromptConditionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun theNotificationPromptFollowsItsReminderScheduleUntilAnswered() {
        val options = GeneralOptions.instance
        shadowOf(notifications).setNotificationsEnabled(false)
        // a launch off the schedule is skipped and moves the schedule on by one
        val skipped = (0..100).first { !Interpolation.shouldRemind(it) }
        options.notificationPermissionGuideRemindCounter = skipped
        assertFalse(NotificationPermissionStep.canShowPrompt())
        // A skipped launch adds exactly one to the counter.
        assertEquals(skipped + 1, options.notificationPermissionGuideRemindCounter)
        val due = (0..100).first { Interpolation.shouldRemind(it) }
        options.notificationPermissionGuideRemindCounter = due
        assertTrue(NotificationPermissionStep.canShowPrompt())
        // A due launch leaves the counter where it was.
        assertEquals(due, options.notificationPermissionGuideRemindCounter)
        // once answered, or with notifications on, it is not offered
        options.isNotificationPermissionRequested = true
        assertFalse(NotificationPermissionStep.canShowPrompt())
        options.isNotificationPermissionRequested = false
        // The requested flag is cleared first, so only the enabled notifications block the prompt
        // here.
        shadowOf(notifications).setNotificationsEnabled(true)
        assertFalse(NotificationPermissionStep.canShowPrompt())
    }
}
