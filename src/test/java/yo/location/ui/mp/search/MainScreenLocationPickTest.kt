/*
 * Opens MainActivity with GL shadows and a LocalServer as HTTP proxy. The server serves
 * autocomplete answers for "Par" and "Oxf", location info for gn:2988507, and current weather for
 * Oxford and Paris. Oxford's weather has rain and two alerts; Paris's has snow and no alerts. The
 * test taps the GL header to open the search fragment, picks Paris, and checks the header, the
 * selected id, the recents, the inspector's temperature, the landscape's precipitation and the
 * warning button. It also checks that Paris's weather was requested from the server. A second
 * search picks Oxford again and its warning button must return. The helpers find, screenOf,
 * textsOf and tap reach the GL display tree, and the landscape's render stage, that Android's view
 * queries cannot see.
 */
package yo.location.ui.mp.search

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.host.Host
import app.tablet.LandscapeHudScreen
import app.tablet.WarningButton
import app.text.TextField
import app.time.TimeUtils
import app.weather.precip.RainBox
import app.weather.precip.SnowSheet
import graphics.math.Vec2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.app.R
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File
import java.time.Instant

/**
 * The location search from the main screen, as the app opens it: a tap on the header's location
 * name opens the search, a typed name lists the server stand-in's matches, the clear button lists
 * the recents again, and a tap on a match adds it to the recents and the main screen then shows it
 * in the header; the window downloads the picked location's weather, which its inspector and its
 * landscape then show (Oxford's rain gives way to Paris's snow). Oxford's two alerts show the
 * header's warning button; Paris has none, so it goes away, and a pick back to Oxford shows it again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenLocationPickTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun aTypedNameIsPickedAndTheMainScreenShowsIt() {
        val data = folder.root
        File(data, "autocomplete").mkdirs()
        File(data, "autocomplete/Par.json").writeText(
            """[{"geoname_id": "2988507", "value": "Paris, France", "name": "Paris"},
                {"geoname_id": "4717560", "value": "Paris, Texas", "name": "Paris"}]"""
        )
        File(data, "autocomplete/Oxf.json").writeText("""[{"geoname_id": "2640729", "value": "Oxford, England", "name": "Oxford"}]""")
        File(data, "world").mkdirs()
        File(data, "world/gn_2988507.json").writeText(
            """{"l": {"id": "2988507", "name": "Paris", "path": "6255148/3017382/2988507",
               "latitude": 48.85, "longitude": 2.35, "e_time_zone": "+01:00"}}"""
        )
        File(data, "current").mkdirs()
        // A template for one alert, in which %d becomes the id (a1, a2). Its end and expiry lie
        // far ahead of the test's run, so both alerts stay in force.
        val alert = """{"id": "a%d", "title": "Gale", "summary": "Gusts", "severity": "moderate", "onset": "2026-12-15T00:00:00Z",
            "ends": "2099-12-16T00:00:00Z", "expires": "2099-12-16T00:00:00Z"}"""
        // The alertReport fragment ends with a comma so it can sit just before "weather". Paris's
        // entry is an empty string, so Paris's file has no alertReport.
        val alerts = """"alertReport": {"provider": {"id": "metno", "name": "MET Norway", "url": null},
            "alerts": [${alert.format(1)}, ${alert.format(2)}]},"""
        // Each four-string list splits into file id, temperature, precipitation mode and alert
        // fragment, and each becomes current/<id>.json.
        for ((id, temperature, mode, report) in listOf(listOf("gn_2640729", "7", "rain", alerts), listOf("gn_2988507", "-3", "snow", ""))) {
            File(data, "current/$id.json").writeText(
                """{"httpHeaders": {"maxAge": "3600"}, $report "weather": {"updateTime": {"value": "${Instant.now()}"},
                   "provider": {"id": "metno"}, "temperature": {"value": "$temperature"},
                   "sky": {"clouds": {"value": "overcast"}, "precipitation": {"mode": "$mode", "intensity": "regular"}}}}"""
            )
        }
        server = LocalServer(data).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        // Oxford is fixed as home with nothing else selected, so the first header title is Oxford.
        Host.loadModelAsync {
            AppOptions.setDomainOverride(server.domain)
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        var activity: MainActivity? = null
        AppStart.start(30000) { activity = it; screenOf(it)?.isPreloaded() == true }
        val a = activity!!
        val screen = screenOf(a)!!
        // The inspector is found by name on the root layer. Its visible texts are compared as a
        // list, and the list must hold only the temperature.
        val inspector = screen.rootLayer.children.first { it.name == "InspectorFolder" }
        // 7 °C shows in the test locale's Fahrenheit as 45°: 7 × 9 / 5 + 32 = 44.6, rounded to 45.
        AppStart.runMainLooper(20000) { textsOf(screen.header.regularTitle) == listOf("Oxford") && textsOf(inspector) == listOf("45°") }
        assertEquals(listOf("Oxford"), textsOf(screen.header.regularTitle))
        assertEquals(listOf("45°"), textsOf(inspector))
        assertTrue("Oxford's rain", find(a, RainBox::class.java).sheet.isVisible)
        // The warning button is a child of the header, so it can be found before the alerts make
        // it visible.
        val warning = screen.header.children.first { it is WarningButton }
        AppStart.runMainLooper(10000) { warning.isVisible }
        assertTrue("Oxford's alerts", warning.isVisible)

        tap(a, screen.header.regularTitle)
        val fragment = a.getCurrentFragment() as MainFragment
        var search: LocationSearchFragment? = null
        // The search fragment exists only after the tap has been handled, so the loop looks it up
        // again on each pass.
        AppStart.runMainLooper(5000) {
            search = fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
            search?.view != null
        }
        val view = search!!.requireView()
        val editor = view.findViewById<EditText>(R.id.location_editor)
        editor.setText("Par")
        val list = view.findViewById<RecyclerView>(R.id.location_suggestion_list)
        AppStart.runMainLooper(10000) { search!!.viewModel.items.value.any { it.suggestion } }
        assertEquals(listOf("Paris, France", "Paris, Texas"), search!!.viewModel.items.value.map { it.name })
        // the clear button empties the search: the recents are listed again
        view.findViewById<View>(R.id.location_clear_button).performClick()
        assertEquals("", editor.text.toString())
        assertTrue(search!!.viewModel.items.value.isNotEmpty() && search!!.viewModel.items.value.none { it.suggestion })
        // The list's parent, not only its items, must stay visible once the query is cleared.
        assertEquals(View.VISIBLE, (list.parent as View).visibility)
        editor.setText("Par")
        AppStart.runMainLooper(10000) { search!!.viewModel.items.value.any { it.suggestion } }
        // Suggestions in the view model can come before the RecyclerView lays out rows, so the
        // test also waits for two children before clicking row 0.
        AppStart.runMainLooper(2000) { list.childCount >= 2 }
        list.getChildAt(0).performClick()

        AppStart.runMainLooper(20000) { textsOf(screen.header.regularTitle) == listOf("Paris") }
        assertEquals(listOf("Paris"), textsOf(screen.header.regularTitle))
        assertEquals("gn:2988507", YoModel.locationManager.selectedLocationId)
        // The pick puts Paris at the head of the recents.
        assertEquals("gn:2988507", YoModel.locationManager.myRecents.first())
        // -3 degrees C, in the test locale's F
        AppStart.runMainLooper(20000) { textsOf(inspector) == listOf("27°") && find(a, SnowSheet::class.java).isVisible && !warning.isVisible }
        assertEquals(listOf("27°"), textsOf(inspector))
        assertTrue("Paris's snow", find(a, SnowSheet::class.java).isVisible)
        assertFalse("no more rain", find(a, RainBox::class.java).sheet.isVisible)
        // The window must have asked the server for both Paris's current weather and its forecast,
        // each with citem=app.
        for (request in listOf("current", "forecast")) {
            assertTrue(request, server.requests.any { it.contains("request=$request&location=gn:2988507") && it.contains("citem=app") })
        }
        assertFalse("no alerts in Paris", warning.isVisible)

        // The earlier fragment may still be found just after the tap. The wait accepts only a
        // different fragment with a view, so the editor found next is the new one.
        val paris = search
        tap(a, screen.header.regularTitle)
        AppStart.runMainLooper(5000) {
            search = fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
            search !== paris && search?.view != null
        }
        search!!.requireView().findViewById<EditText>(R.id.location_editor).setText("Oxf")
        val oxford = search!!.requireView().findViewById<RecyclerView>(R.id.location_suggestion_list)
        // "Oxf" has one match, so row 0 is Oxford.
        AppStart.runMainLooper(10000) { search!!.viewModel.items.value.any { it.suggestion } && oxford.childCount >= 1 }
        oxford.getChildAt(0).performClick()
        // Waits for both the header and the warning button, since Oxford's alerts come with its
        // weather.
        AppStart.runMainLooper(20000) { textsOf(screen.header.regularTitle) == listOf("Oxford") && warning.isVisible }
        assertEquals(listOf("Oxford"), textsOf(screen.header.regularTitle))
        assertTrue("Oxford's alerts again", warning.isVisible)
    }

    /** The part of [type] on the stage of the landscape the main screen shows. */
    private fun <T> find(activity: MainActivity, type: Class<T>): T {
        val landscape = checkNotNull((activity.getCurrentFragment() as MainFragment).win.getLoadTask()).landscapeContext.landscape
        fun walk(d: DisplayObject): T? {
            if (type.isInstance(d)) return type.cast(d)
            if (d is DisplayObjectContainer) for (c in d.children.toList()) walk(c)?.let { return it }
            return null
        }
        return checkNotNull(walk(landscape.context.getRenderStage())) { "${type.simpleName} not on the stage" }
    }

    /**
     * Returns null, so the start predicate simply retries, while there is no main fragment, while
     * reading the GL screen throws, or until preload completes.
     */
    private fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { f.win.glView.screen.takeIf { f.win.isPreloadCompleted } }.getOrNull()
    }

    private fun textsOf(o: DisplayObject): List<String> {
        val texts = ArrayList<String>()
        fun walk(d: DisplayObject) {
            if (!d.isVisible) return
            if (d is TextField && d.getText().isNotEmpty()) texts.add(d.getText())
            if (d is DisplayObjectContainer) d.children.toList().forEach { walk(it) }
        }
        walk(o)
        return texts
    }

    /** A finger down and up in the middle of [target], as Android gives it to the GL view. */
    private fun tap(activity: MainActivity, target: DisplayObject) {
        // The centre of the target is turned into stage coordinates on the GL thread and then used
        // as the view's touch position.
        val p = onGlThread((activity.getCurrentFragment() as MainFragment).win.glThreadController) { target.localToGlobal(Vec2(target.width / 2f, target.height / 2f)) }
        val view = (activity.getCurrentFragment() as MainFragment).win.getGlController().getGlView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.values[0], p.values[1], 0))
        // The up event is sent 50 ms after the down event at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.values[0], p.values[1], 0))
    }
}
