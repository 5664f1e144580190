/*
 * Checks PaymentReminderGuide.shouldShowReminder in a free edition once the model has loaded. The
 * test switches remote-config defaults, the billing model's temporary unlock, and the reminder
 * guide's stored timestamp, one input at a time.
 */
package app.startup

import app.host.Host
import app.time.TimeUtils
import buildinfo.BuildInfo
import buildinfo.Edition
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** When the startup chain offers the payment reminder. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class PaymentReminderConditionTest {
    @Test
    fun theReminderComesOnceADayToTemporarilyUnlockedFreeUsersWhilePaymentIsBack() {
        // what a free flavour's Host.initBuild sets
        BuildInfo.setEdition(Edition.FREE)
        AppStart.makeProviders()
        var loaded = false
        Host.loadModelAsync { loaded = true }
        // Runs the main looper, up to 20000 ms, until the load callback has run.
        AppStart.runMainLooper(20000) { loaded }
        val remote = FirebaseRemoteConfig.getInstance()
        val guide = GeneralOptions.instance.paymentIsBackSoonGuide
        remote.setDefaultsAsync(mapOf("payment_is_back_ru" to true, "can_unlock_for_ru" to false))
        // Payment is back and unlocking is off, but without the temporary unlock no reminder is
        // due.
        assertFalse("not unlocked", PaymentReminderGuide.shouldShowReminder())
        YoModel.billingModel.isTemporaryUnlocked = true
        assertTrue(PaymentReminderGuide.shouldShowReminder())
        // One hour (3,600,000 ms) ago is within the day, so there is no reminder.
        guide.timestamp = TimeUtils.getCurrentTime() - 3600000L
        assertFalse("reminded within the day", PaymentReminderGuide.shouldShowReminder())
        // 25 hours ago (90,000,000 ms) is past the day, so the reminder is due again.
        guide.timestamp = TimeUtils.getCurrentTime() - 25 * 3600000L
        assertTrue(PaymentReminderGuide.shouldShowReminder())
        // while unlocking is still offered, payment isn't back
        remote.setDefaultsAsync(mapOf("can_unlock_for_ru" to true))
        assertFalse(PaymentReminderGuide.shouldShowReminder())
    }
}
