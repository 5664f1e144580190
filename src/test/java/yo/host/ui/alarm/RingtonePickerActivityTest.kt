/*
 * Launches the picker with yoUri as the existing-ringtone extra and waits until an AlertDialog has
 * been shown. It checks which row is checked, presses the positive button, then reads the result
 * code and the picked URI from the shadow activity.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.AppStart
import yo.host.YoWindowApplication

/**
 * The alarm's ringtone picker: the alarm's current sound (the app's own) is the preselected row,
 * and OK hands it back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class RingtonePickerActivityTest {
    @Test
    fun okReturnsThePreselectedSound() {
        AppStart.makeProviders()
        // Passing yoUri as the existing URI is what should make the app's own sound the checked
        // row.
        val intent = Intent(RuntimeEnvironment.getApplication(), RingtonePickerActivity::class.java)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtonePickerActivity.yoUri)
        val activity = Robolectric.buildActivity(RingtonePickerActivity::class.java, intent).setup().get()
        AppStart.runMainLooper(20000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Index 1, not 0, so some other row sits above the app's sound.
        assertEquals(1, dialog.listView.checkedItemPosition)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait lets the click's effects run on the main looper before the result is read.
        AppStart.runMainLooper(1000) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The picked URI comes back as a Parcelable extra under RingtoneManager's picked key,
        // matching the key the existing URI went in under.
        val picked: Uri? = shadowOf(activity).resultIntent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        assertEquals(RingtonePickerActivity.yoUri, picked)
    }
}
