/*
 * Starts the main activity with the app's notifications disabled, a fixed home, and the tutorial
 * and swipe hints done. It then waits until a dialog is showing and checks that the guide chain's
 * current step is NotificationPermissionStep and that the dialog shows its caption. A click on the
 * dialog's button should lead the activity to request POST_NOTIFICATIONS. The looper is run until
 * Robolectric records a permission request, then the requested list is compared.
 */
package app.startup

import android.Manifest
import android.app.NotificationManager
import android.widget.Button
import android.widget.TextView
import app.debug.MainFragment
import app.host.Host
import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The startup guides from the start: past the first-run tutorial, with the app's notifications
 * off and the permission never asked, the main screen's guide chain offers the notification
 * permission step; its Next asks Android for POST_NOTIFICATIONS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartupGuideTest {
    @Test
    fun theNotificationPermissionStepAsksForThePermission() {
        val app = RuntimeEnvironment.getApplication()
        // Disabled notifications are one of the conditions the permission step needs before it can
        // show its prompt.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        Host.loadModelAsync {
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        // Waits up to 40000 ms until the latest dialog is showing, then reads the guide and the
        // dialog.
        val controller = AppStart.start(40000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val activity = controller.get()
        val guides = (activity.getCurrentFragment() as MainFragment).win.surfaceSource
        // The chain's current guide must be the permission step, not some other dialog.
        assertTrue(guides.currentGuide is NotificationPermissionStep)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Temperature in Status Bar", dialog.findViewById<TextView>(R.id.caption).text.toString())

        dialog.findViewById<Button>(R.id.button).performClick()
        // The permission request may come later on the main looper, so the loop waits up to 2000
        // ms for one to be recorded.
        AppStart.runMainLooper(2000) { shadowOf(activity).lastRequestedPermission != null }
        // Exactly one permission was requested, and it is POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
