/*
 * Copies the sample server files into a temporary folder and adds a place record and a
 * `user_weather` reply. It then starts a LocalServer for the app's HTTP and opens the app through
 * OrganizerFromMenu with that domain and a fixed home. The test taps the landscape button, checks
 * the organizer, and closes it with Back. It then taps the report button, picks Snow and sends.
 * The queued unique work is found in WorkManager, its input data is read from WorkManager's
 * database, and the worker is run directly; the server's request log must then hold the report
 * with the weather, location id and latitude. A last tap checks that the dialog opens again.
 */
package app.tablet

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.debug.OrganizerFromMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.report.ReportWeatherDialogFragment
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WorkRun
import yo.lib.mp.model.YoModel
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The HUD's action buttons from the start, with the home shown: a tap on the landscape button opens
 * the landscape organizer; a tap on the report button beside it opens the weather report dialog,
 * where a weather and Send queue the report, which (run as WorkManager runs it) reaches the server
 * stand-in for the home; the button then opens the dialog again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherReportTest {
    /**
     * A fresh folder for each test that JUnit deletes afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theReportButtonsReportReachesTheServerForTheHome() {
        // A relative path, so it resolves against the test's working directory.
        File("stubs/server/sample").copyRecursively(folder.root)
        // The latitude 51.75 in this record is what the sent report is checked to carry.
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        // The test expects the server to receive one request containing `request=user_weather`.
        File(folder.root, "user_weather.json").writeText("{}")
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        // Oxford, the home the first run chose
        val app = OrganizerFromMenu().start {
            AppOptions.setDomainOverride(server.domain)
            YoModel.locationManager.setFixedHomeId("gn:2640729")
        }
        val screen = app.main.win.glView.screen
        // Tapping needs the button attached and visible, so the looper runs until both are true.
        AppStart.runMainLooper(10000) { screen.reportWeatherButton.parent != null && screen.reportWeatherButton.isVisible }

        // Opens the organizer, then checks it is visible and shown.
        app.tap(screen.landscapeButton)
        AppStart.runMainLooper(20000) { app.organizer()?.isVisible == true }
        assertTrue("the landscape button opens the organizer", app.organizer()?.isVisible == true && app.organizer()!!.requireView().isShown)
        // Back closes the organizer, and the wait until it is no longer visible keeps the next tap
        // from landing on it.
        app.activity.onBackPressed()
        AppStart.runMainLooper(5000) { app.organizer()?.isVisible != true }

        // Looks the fragment up by tag on each call and returns null once it is dismissed, so a
        // reopened dialog is found again.
        fun dialog() = app.main.parentFragmentManager.findFragmentByTag("send_weather_dialog") as ReportWeatherDialogFragment?
        app.tap(screen.reportWeatherButton)
        AppStart.runMainLooper(5000) { dialog()?.dialog?.isShowing == true }
        val shown = dialog()!!.dialog!!
        assertTrue("the report button opens the report dialog", shown.isShowing)
        val items = shown.findViewById<RecyclerView>(R.id.recycler_view)
        // The list lays out its rows after the dialog shows, so the test waits for at least one
        // row. `first` throws if no row is labelled "Snow".
        AppStart.runMainLooper(2000) { items.childCount > 0 }
        (0 until items.childCount).map { items.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text == "Snow" }.performClick()
        // The Send button; once the dialog fragment is gone, the report has been queued.
        shown.findViewById<TextView>(R.id.button).performClick()
        AppStart.runMainLooper(5000) { dialog() == null }

        // `single()` fails unless exactly one work item is registered under this unique name.
        val scheduled = WorkManager.getInstance(app.activity).getWorkInfosForUniqueWork("SendWeatherWorker").get().single()
        // Reads the work spec's input data on a separate thread, since Room, which WorkManager
        // uses, refuses main-thread queries by default; `get()` blocks until the read ends.
        val input = Executors.newSingleThreadExecutor().submit(Callable {
            WorkManagerImpl.getInstance(app.activity).workDatabase.workSpecDao().getWorkSpec(scheduled.id.toString())!!.input
        }).get()
        // Runs the worker with the queued input instead of waiting for WorkManager to schedule it,
        // and expects success.
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(ReportWeatherWorker::class.java, input))
        val report = server.requests.single { it.contains("request=user_weather") }
        // `%3A` is the URL-encoded colon of the home id, and the latitude comes from the place
        // record written above.
        assertTrue(report, report.contains("weather=snow") && report.contains("locationId=gn%3A2640729") && report.contains("lat=51.75"))

        // After a report is sent, the same button still opens the dialog.
        app.tap(screen.reportWeatherButton)
        AppStart.runMainLooper(5000) { dialog()?.dialog?.isShowing == true }
        assertTrue("the button opens the dialog again", dialog()?.dialog?.isShowing == true)
    }
}
