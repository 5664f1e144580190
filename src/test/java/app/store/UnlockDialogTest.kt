package app.store

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.system.SystemContext
import app.ui3.DialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import res.IdRes
import yo.lib.mp.model.YoModel

/**
 * The unlock dialog a paid feature opens (DialogHelper.showUnlockDialog): it shows its offer, and
 * its unlock button closes it and sends the user to the store, with the licence left locked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnlockDialogTest {
    @Test
    fun unlockButtonClosesTheDialogAndOpensTheStore() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        DialogHelper.showUnlockDialog(activity)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Get Full Version", dialog.findViewById<TextView>(IdRes.title).text.toString())
        val unlock = dialog.findViewById<Button>(IdRes.unlock_button)
        assertEquals("Unlock weather station", unlock.text.toString())

        unlock.performClick()

        assertFalse(dialog.isShowing)
        val started: Intent? = shadowOf(activity).nextStartedActivity
        assertNotNull(started)
        // the free Play edition sells a subscription: the app's own full-version offer opens
        assertEquals("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER", started!!.action)
        assertFalse(YoModel.licenseManager.isUnlimited)
    }
}
