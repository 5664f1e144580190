package yo.host.worker

import app.host.Host
import app.startup.NewLandscapesViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.host.YoWindowApplication

/**
 * The new-landscapes notice the check marks pending is shown by the start's guide until the guide
 * finishes: a cancelled guide leaves it pending for the next start, a finished one clears it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class NewLandscapesNoticeTest {
    @Test
    fun onlyAFinishedGuideClearsTheNotice() {
        AppStart.makeProviders()
        AppStart.runMainLooper(20000) { Host.isReady() }
        AppOptions.setNewLandscapesNotificationPending(true)
        val guide = NewLandscapesViewModel()

        guide.onGuideFinish(true)
        assertTrue(AppOptions.hasPendingLandscapeUpdate())
        guide.onGuideFinish(false)
        assertFalse(AppOptions.hasPendingLandscapeUpdate())
    }
}
