package yo.radar

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.debug.MainFragment
import app.time.TimeUtils
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.LocalRadarServer
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.DebugOptions
import yo.radar.view.RadarTimeControlBar
import java.io.File

/**
 * The radar screen opened from the main screen while the radar server has no capabilities for it
 * (the token is given, the capabilities answer 404): the time line shows the network error and
 * can't be moved; a tap on the error retries, and once the server has them the frames come.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadarCapabilitiesFailureTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Nullable, so tearDown can run even when the test fails before the server starts.
     */
    private var server: LocalRadarServer? = null

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * Adds the Z suffix that every time in the capabilities JSON carries.
     */
    private fun iso(time: Long) = TimeUtils.formatDateTime(time) + "Z"

    @Test
    fun failedCapabilitiesShowTheNetworkErrorOnTheTimeLineAndRetry() {
        // Only the token is written. With no capabilities.json, the capabilities request fails
        // with 404 while authentication succeeds.
        File(folder.root, "auth.json").writeText("""{"token_type": "Bearer", "access_token": "t1", "expires_in": 3600}""")
        val server = LocalRadarServer(folder.root).start()
        this.server = server
        // Set before the app starts, so the radar screen asks this server.
        DebugOptions.mapServerUrl = server.baseUrl
        // Waits up to 30 seconds until the main fragment has its location and at least one GL
        // frame was drawn.
        val mainController = AppStart.start(30000) {
            val fragment = it.getCurrentFragment() as? MainFragment
            fragment != null && runCatching { fragment.getLocationInfo() }.isSuccess && ShadowGles20.drawCount > 0
        }
        val main = mainController.get()
        (main.getCurrentFragment() as MainFragment).openRadarActivity()
        // Robolectric records the started activity instead of launching it, so the test builds the
        // radar screen from the recorded intent.
        val intent = checkNotNull(shadowOf(main).nextStartedActivity)
        // Pause before the radar screen comes up and stop after, in the order Android uses.
        mainController.pause()
        val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        mainController.stop()

        val timeline = activity.findViewById<RadarTimeControlBar>(R.id.control_bar).timeLineSeekBar
        fun errorShown() = AppStart.visibleTexts(activity).contains("Network error")
        AppStart.runMainLooper(20000) { errorShown() }
        assertTrue("capabilities asked", server.requests.any { it.startsWith("GET /api/v1/capabilities") })
        assertTrue("the time line shows the network error", errorShown())
        assertFalse("the time line can't be moved", timeline.seekBarWithLabel.seekBar.isEnabled)

        // the server has the capabilities now (the European radar and the precipitation forecast)
        val now = TimeUtils.parseDateTime("2026-12-14T05:00:00Z")
        // One layer entry: "current" is the index of now among its times, and its extent covers
        // the European area.
        fun image(id: Int, times: List<Long>) = """{"id": $id, "title": "layer $id", "times": {"updated": "${iso(now)}",
            "current": ${times.indexOf(now)}, "available": [${times.joinToString { "\"${iso(it)}\"" }}]},
            "extent": {"minLat": 34.5, "maxLat": 71.0, "minLon": -25.0, "maxLon": 45.0, "minZoom": 3, "maxZoom": 9}}"""
        // Radar layer 5 has half an hour back and now; forecast layer 22 has now and 15 minutes
        // on.
        File(folder.root, "capabilities.json").writeText("""{"images": [${image(5, listOf(now - 1800000, now))}, ${image(22, listOf(now, now + 900000))}]}""")
        // Depth-first search for a shown TextView that reads "Network error", the retry target.
        fun statusOf(view: View): TextView? = when (view) {
            is TextView -> view.takeIf { it.isShown && it.text == "Network error" }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { statusOf(view.getChildAt(it)) }
            else -> null
        }
        // checkNotNull fails the test if no such view is shown; the click asks the server again.
        checkNotNull(statusOf(timeline)).performClick()
        // A maximum above zero means the time line holds at least two frames.
        AppStart.runMainLooper(20000) { !errorShown() && timeline.seekBarWithLabel.seekBar.max > 0 }
        assertFalse("the error is gone after the retry", errorShown())
        assertTrue("the frames are on the time line", timeline.seekBarWithLabel.seekBar.max > 0)
    }
}
