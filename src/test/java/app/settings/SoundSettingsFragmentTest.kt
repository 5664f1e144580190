/*
 * Hosts SoundSettingsFragment as the root guided step of a bare FragmentActivity and idles the
 * main looper so its actions are built. It then checks which row is checked for a stored volume
 * and that a click writes that row's volume. onCreateActions is called again on a fresh list to
 * rebuild the rows after each change of SoundOptions.volume.
 */
package app.settings

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import yo.lib.mp.model.options.SoundOptions

/** The TV sound page: its rows are the volume in tenths, the stored one checked, and a tap stores another. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SoundSettingsFragmentTest {
    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    @Test
    fun storedVolumeIsCheckedAndATapStoresTheRowsVolume() {
        SoundOptions.volume = 0.3f
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before setup creates the activity, so the guided step finds its
        // Leanback attributes.
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep)
        val activity = controller.setup().get()
        val page = SoundSettingsFragment()
        GuidedStepSupportFragment.addAsRoot(activity, page, android.R.id.content)
        // addAsRoot commits the fragment; idling the main looper runs that commit so page.actions
        // is filled.
        shadowOf(Looper.getMainLooper()).idle()

        // Eleven rows, 0% to 100% in steps of ten, so row i stands for i tenths.
        assertEquals(11, page.actions.size)
        assertEquals(listOf("30%"), page.actions.filter { it.isChecked }.map { it.title.toString() })

        // Row index 7 is 70%, so the click stores 0.7.
        page.onGuidedActionClicked(page.actions[7])
        assertEquals(0.7f, SoundOptions.volume, 0.0001f)
        val actions = ArrayList<androidx.leanback.widget.GuidedAction>()
        page.onCreateActions(actions, null)
        assertEquals(listOf("70%"), actions.filter { it.isChecked }.map { it.title.toString() })
        SoundOptions.volume = 0.75f
        actions.clear()
        page.onCreateActions(actions, null)
        // 0.75 falls between two rows, and both neighbouring rows, 70% and 80%, come out checked.
        assertEquals(listOf("70%", "80%"), actions.filter { it.isChecked }.map { it.title.toString() })
    }
}
