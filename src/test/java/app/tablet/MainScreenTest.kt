package app.tablet

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import app.activity.ListItem
import app.badges.FootballHint
import app.debug.MainFragment
import app.forecast.DayTile
import app.host.Host
import app.text.TextField
import app.time.TimeUtils
import graphics.math.Vec2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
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
import yo.lib.mp.model.YoModel
import yo.host.YoWindowApplication
import yo.host.ui.options.CustomListPreference
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.SettingsPages
import yo.host.ui.options.UnitsSettingsActivity
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The main screen from the start, with the GL stand-in and the server stand-in: the header shows
 * the home's name, the inspector the current temperature and the day tiles
 * the forecast the window downloads, their titles side by side on a phone held upright; the menu
 * button opens the overflow menu, whose Settings item
 * starts the settings screen and whose weather update downloads the weather anew; a temperature
 * unit chosen in Settings > Units shows in the day tiles at once; a tap on a day
 * tile (the time bar then shows that day's temperatures), then on the time bar's late evening
 * or right of its end, moves the shown moment within that day, while a tap on an hour before now
 * leaves it live and the bar's cursor at it; after Back the activity is destroyed, and a
 * relaunch makes the screen again with its location. A tap on a day tile whose day enters the
 * football badge's countdown brings the badge into the badge row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
        TimeUtils.setFixedTime(0)
    }

    @Test
    fun theMainScreenShowsTheServersWeatherAndItsTapsMoveTheMoment() {
        // The device clock stands at noon (UTC) on 17 November 2022, four days before the football badge's days.
        val now = Instant.parse("2022-11-17T12:00:00Z")
        TimeUtils.setFixedTime(now.toEpochMilli())
        // the forecast: day d from today is 10 + d degrees all day
        val intervals = (-30..240).joinToString(",") {
            val start = now.plus(it.toLong(), ChronoUnit.HOURS)
            val day = ChronoUnit.DAYS.between(now.truncatedTo(ChronoUnit.DAYS), start.truncatedTo(ChronoUnit.DAYS))
            """{"start": "$start", "finish": "${start.plus(1, ChronoUnit.HOURS)}", "temperature": {"value": "${10 + day}"}, "sky": {"clouds": {"value": "clear"}}}"""
        }
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"}, "provider": {"id": "metno"},
               "temperature": {"value": "7"}, "sky": {"description": {"value": "Overcast"}, "clouds": {"value": "overcast"}}}}"""
        )
        File(folder.root, "forecast.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"},
               "provider": {"id": "metno"}, "intervals": {"interval": [$intervals]}}}"""
        )
        // Oxford, which the user chose for home in the first run's location search
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync {
            // the options load replaces the option values: the stand-in is named again before any download
            AppOptions.setDomainOverride(server.domain)
            // past the first run: its home chosen, the tutorial done (their guides would show over the screen)
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        var activity: MainActivity? = null
        val controller = AppStart.start(30000) { activity = it; screenOf(it)?.isPreloaded() == true }
        val a = activity!!
        val screen = screenOf(a)!!
        val inspector = screen.rootLayer.children.first { it.name == "InspectorFolder" }
        val tiles = screen.forecastPanelController.view.children.filterIsInstance<DayTile>()
        // At start the window's forecast is downloaded once: by the window, or by the notification
        // when its identical download is already running (the window's updater then waits for it).
        fun forecastRequested() = server.requests.any { it.contains("request=forecast&location=gn:2640729") }
        AppStart.runMainLooper(20000) {
            textsOf(screen.header.regularTitle) == listOf("Oxford") && textsOf(inspector).isNotEmpty() && tiles[2].temperatureLabel.getText().isNotEmpty() && forecastRequested()
        }
        assertEquals(listOf("Oxford"), textsOf(screen.header.regularTitle))
        // 7, 10 and 12 degrees C, shown in the units of the test's locale (en-US: F)
        assertEquals(listOf("45°"), textsOf(inspector))
        assertEquals(listOf("50°", "54°"), listOf(tiles[0], tiles[2]).map { it.temperatureLabel.getText() })
        assertTrue(forecastRequested())
        val win = (a.getCurrentFragment() as MainFragment).win
        fun footballShown() = onGlThread(win.glThreadController) { screen.eventBox.children.any { it is FootballHint } }
        assertFalse("the football badge four days ahead", footballShown())
        // On this phone held upright (320 dp) the shown days' titles stand side by side, none over another.
        val titles = onGlThread(win.glThreadController) {
            tiles.filter { it.isVisible }.map { it.titleLabel }.map { it.localToGlobal(Vec2(0f, 0f)).values[0] to it.localToGlobal(Vec2(it.width, 0f)).values[0] }
        }
        assertTrue("$titles", titles.zipWithNext().all { (left, right) -> left.second <= right.first })
        // The texts are drawn in their places: the header's title and a day tile's title inside their fields; the wait screen is gone.
        assertEquals(emptyList<String>(), onGlThread(win.glThreadController) { glyphsOutside(screen.header.regularTitle) + glyphsOutside(tiles[0].titleLabel) })
        assertFalse("the wait screen shown", onGlThread(win.glThreadController) { win.glView.waitScreenController.getView().isVisible })

        // In the time bar the temperatures and the hours lie in rows of their own, within the bar (stage pixels).
        val bar = screen.getTimeBar()
        val temperatures = bar.getChildByName("temperatureLayer")
        AppStart.runMainLooper(5000) { textsOf(temperatures).isNotEmpty() }
        fun bounds(d: DisplayObject) = onGlThread(win.glThreadController) {
            val p = d.localToGlobal(Vec2(0f, 0f))
            val q = d.localToGlobal(Vec2(d.width, d.height))
            RectF(p.values[0], p.values[1], q.values[0], q.values[1])
        }
        val hours = fieldsOf(bar.getChildByName("timeLayer")).map { bounds(it) }
        for (t in fieldsOf(temperatures).map { bounds(it) }) assertTrue("$t apart from the hours $hours", hours.none { RectF.intersects(t, it) })
        val barBounds = bounds(bar)
        for (b in fieldsOf(bar).map { bounds(it) }) assertTrue("$b within the bar $barBounds", barBounds.contains(b))
        // A tap on seven in the morning, before now: the moment stays live, and the bar's cursor
        // stays at the shown time, its centre on that time's place.
        val moment = win.glView.clientData.momentModel.moment
        fun cursorOff() = onGlThread(win.glThreadController) {
            bar.cursor.localToGlobal(Vec2(bar.cursor.width / 2f, 0f)).values[0] - bar.localToGlobal(Vec2(bar.timeToX(moment.localTime), 0f)).values[0]
        }
        tap(a, bar, bar.timeToX(TimeUtils.startOfDay(moment.localTime) + 7 * HOUR))
        AppStart.runMainLooper(500) { false }
        assertTrue(moment.isLive())
        assertEquals("the cursor's centre off the shown time", 0f, cursorOff(), 1f)

        // A tap on the inspector opens it: the time indicator leaves the screen, the actions and
        // LIVE lie below it, its temperature has its other texts' alpha; a second tap closes it.
        val panel = screen.inspectorFolderController.inspectorPanel
        val clock = screen.timeIndicatorController.getView()
        tap(a, panel.miniView)
        AppStart.runMainLooper(5000) { panel.fullMode && clock.x < 0 }
        onGlThread(win.glThreadController) {
            assertTrue("the time indicator off the screen", clock.x + clock.width <= 0)
            assertTrue("the actions and LIVE below the inspector", listOf(screen.actionsContainer, screen.liveButtonController.container).all { it.y >= panel.y + panel.height })
            val fields = fieldsOf(panel.fullView)
            assertEquals(fields.first { it.getText().startsWith("Humidity") }.alpha, fields.first { it.name == "temperature" }.alpha)
        }
        tap(a, panel.fullView)
        AppStart.runMainLooper(5000) { !panel.fullMode && clock.x > 0 }
        assertTrue("the time indicator back", clock.x > 0)
        // Opened a second time, a tap closes it again.
        tap(a, panel.miniView)
        AppStart.runMainLooper(5000) { panel.fullMode && clock.x < 0 }
        assertTrue("opened again", panel.fullMode)
        tap(a, panel.fullView)
        AppStart.runMainLooper(5000) { !panel.fullMode && clock.x > 0 }
        assertFalse("closed by the second tap", panel.fullMode)

        tap(a, screen.header.secondButton)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        AppStart.runMainLooper(5000) { app.latestPopupWindow != null }
        val menu = app.latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        val settings = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as ListItem).itemId == "settings" }
        menu.performItemClick(null, settings, 0L)
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Ten seconds later (a manual update takes a download of the last 5 s as new) the menu's
        // weather update downloads current weather and forecast anew: the server now says 9 degrees (48 F).
        TimeUtils.setFixedTime(now.toEpochMilli() + 10000)
        File(folder.root, "current.json").writeText(File(folder.root, "current.json").readText().replace("\"7\"", "\"9\""))
        tap(a, screen.header.secondButton)
        AppStart.runMainLooper(5000) { app.latestPopupWindow?.isShowing == true }
        app.latestPopupWindow.contentView.findViewById<View>(R.id.refresh).performClick()
        AppStart.runMainLooper(10000) { textsOf(inspector) == listOf("48°") }
        assertEquals(listOf("48°"), textsOf(inspector))
        assertEquals(listOf("current", "forecast"), server.requests.filter { it.contains("force_update=true&") && it.contains("citem=app") }
            .map { it.substringAfter("request=").substringBefore("&") }.sorted())

        // Settings > Units > Temperature C, then back to the main screen: the day tiles show 10 and 12 C at once.
        SettingsPages.settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        AppStart.runMainLooper(5000) { SettingsPages.settingsRow("units") != null }
        val units = SettingsPages.openFromSettings("units")
        val fragment = (units.get() as UnitsSettingsActivity).getCurrentFragment() as UnitsSettingsActivity.UnitsSettingsFragment
        val temperature = fragment.findPreference<CustomListPreference>("temperature")!!
        if (temperature.callChangeListener("c")) temperature.value = "c"
        units.pause().stop().destroy()
        SettingsPages.settings.pause().stop().destroy()
        AppStart.runMainLooper(5000) { tiles[0].temperatureLabel.getText() == "10°" }
        assertEquals(listOf("10°", "12°"), listOf(tiles[0], tiles[2]).map { it.temperatureLabel.getText() })

        // The looper stops as soon as the moment has moved: the landscape's own update for a moved
        // moment still stops in its seaside parts (the waves' water, the yachts' one sprite).
        val shown = ArrayList<Long>()
        moment.onChange.connectFunction { shown.add(moment.localTime); true }
        tap(a, tiles[2])
        AppStart.runMainLooper(5000) { shown.isNotEmpty() }
        val tileDay = TimeUtils.startOfDay(tiles[2].clock.localTime)
        assertEquals("the tapped tile's day", tileDay, TimeUtils.startOfDay(shown[0]))
        // the tile's day is two days before the football badge's days: the badge comes with its countdown
        AppStart.runMainLooper(5000) { footballShown() }
        assertTrue("the football badge two days ahead", footballShown())
        // the bar's temperatures are the tile's day's: its evening's, the last, reads the tile's
        AppStart.runMainLooper(5000) { textsOf(temperatures).lastOrNull() == tiles[2].temperatureLabel.getText() }
        assertEquals(listOf("12°", "12°"), listOf(tiles[2].temperatureLabel.getText(), textsOf(temperatures).last()))
        // half past ten in the evening, on the bar that now shows the tile's day
        val halfPast = tileDay + 22 * HOUR + HOUR / 2
        val timeBar = screen.getTimeBar()
        tap(a, timeBar, timeBar.timeToX(halfPast))
        AppStart.runMainLooper(5000) { shown.size >= 2 }
        assertFalse(moment.isLive())
        assertEquals("the tapped hour", halfPast / HOUR, shown.last() / HOUR)
        // a tap right of the bar's last label, in its right margin, keeps the shown day (its late evening)
        tap(a, timeBar, timeBar.width - 1f)
        AppStart.runMainLooper(5000) { shown.size >= 3 }
        assertEquals("the shown day", tileDay, TimeUtils.startOfDay(shown.last()))

        // Back, then a relaunch: the activity is destroyed and a new one makes the screen again.
        a.onBackPressed()
        AppStart.runMainLooper(5000) { a.isFinishing }
        assertTrue(a.isFinishing)
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppStart.runMainLooper(30000) { screenOf(again)?.let { textsOf(it.header.regularTitle) == listOf("Oxford") } == true }
        assertEquals(listOf("Oxford"), textsOf(screenOf(again)!!.header.regularTitle))
    }

    private companion object {
        const val HOUR = 3600000L
    }

    private fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { f.win.glView.screen.takeIf { f.win.isPreloadCompleted } }.getOrNull()
    }

    private fun textsOf(o: DisplayObject): List<String> = fieldsOf(o).map { it.getText() }

    /** The visible text fields with a text, in [o]. */
    private fun fieldsOf(o: DisplayObject): List<TextField> {
        val fields = ArrayList<TextField>()
        fun walk(d: DisplayObject) {
            if (!d.isVisible) return
            if (d is TextField && d.getText().isNotEmpty()) fields.add(d)
            if (d is DisplayObjectContainer) d.children.toList().forEach { walk(it) }
        }
        walk(o)
        return fields
    }

    /** The glyphs of the visible TextFields in [o] that lie outside their field's stage box (1 px leeway). */
    private fun glyphsOutside(o: DisplayObject): List<String> {
        val out = ArrayList<String>()
        fun walk(d: DisplayObject, field: TextField?) {
            if (!d.isVisible) return
            val f = d as? TextField ?: field
            if (d is TextureDisplayObject && f != null) {
                val f0 = f.localToGlobal(Vec2(0f, 0f)).values
                val f1 = f.localToGlobal(Vec2(f.width, f.height)).values
                val g0 = d.localToGlobal(Vec2(0f, 0f)).values
                val g1 = d.localToGlobal(Vec2(d.width, d.height)).values
                if ((0..1).any { g0[it] < f0[it] - 1 || g1[it] > f1[it] + 1 }) out.add("'${f.getText()}' glyph ${g0.toList()}..${g1.toList()}, field ${f0.toList()}..${f1.toList()}")
            }
            if (d is DisplayObjectContainer) d.children.toList().forEach { walk(it, f) }
        }
        walk(o, null)
        return out
    }

    /** A finger down and up on [target] (at [x] of it, else its middle), as Android gives it to the GL view. */
    private fun tap(activity: MainActivity, target: DisplayObject, x: Float = target.width / 2f) {
        val p = onGlThread((activity.getCurrentFragment() as MainFragment).win.glThreadController) { target.localToGlobal(Vec2(x, target.height / 2f)) }
        val view = (activity.getCurrentFragment() as MainFragment).win.getGlController().getGlView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.values[0], p.values[1], 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.values[0], p.values[1], 0))
    }
}
