package app.guide

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import app.debug.MainFragment
import app.host.Host
import app.startup.NewLandscapesGuide
import app.tablet.LandscapeHudScreen
import app.text.TextField
import graphics.math.Vec2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import server.LocalServer
import server.ServerConfig
import storage.DatabaseHolder
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.app.R
import yo.core.options.AppOptions
import yo.host.worker.CheckNewLandscapesWorker
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WorkRun
import yo.core.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.ui.LandscapeOrganizerParamsExtras
import yo.location.ui.mp.search.LocationSearchFragment
import java.io.File
import kotlin.math.roundToInt

/** A fresh install started from MainActivity (GL and server stand-ins), with the first guide done. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class FirstRunStart {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    /**
     * Starts the app with no location fix and picks the home through the initial location search,
     * as the first guide asks: the header's title asks for a search, a tap on it opens the search
     * for a home, a typed name lists the server's match and a tap on it fixes the home; the swipe
     * tutorial then shows. The places lie where it is morning now, so the tutorial's swipes stay in
     * daylight whatever the hour of the run.
     */
    protected fun startFreshInstall(): ActivityController<MainActivity> {
        val data = folder.root
        val utcHour = (System.currentTimeMillis() % 86400000L) / 3600000f
        val longitude = (((7 - utcHour) * 15 + 540) % 360) - 180
        val zone = (longitude / 15).roundToInt()
        fun place(id: String, name: String) = """{"l": {"id": "$id", "name": "$name", "path": "6255146/$id",
            "latitude": 0.5, "longitude": $longitude, "e_time_zone": "${if (zone < 0) "-" else ""}${Math.abs(zone)}:00"}}"""
        // the place the server finds for the device's address, and the one the user picks
        File(data, "world.json").writeText(place("2643123", "Ipton"))
        File(data, "world").mkdirs()
        File(data, "world/gn_2988507.json").writeText(place("2988507", "Homeburg"))
        File(data, "autocomplete").mkdirs()
        File(data, "autocomplete/Hom.json").writeText("""[{"geoname_id": "2988507", "value": "Homeburg", "name": "Homeburg"}]""")
        server = LocalServer(data).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        val controller = AppStart.start(30000) { screenOf(it)?.isPreloaded() == true }
        val a = controller.get()
        val fragment = a.getCurrentFragment() as MainFragment
        val screen = fragment.win.glView.screen
        val guides = fragment.win.surfaceSource
        AppStart.runMainLooper(20000) { textsOf(screen.header.regularTitle) == listOf("Tap to search for a location") }
        assertTrue("${guides.currentGuide}", guides.currentGuide is InitialLocationSearchGuide)
        assertEquals(listOf("Tap to search for a location"), textsOf(screen.header.regularTitle))

        tap(a, screen.header.regularTitle)
        AppStart.runMainLooper(5000) { searchOf(fragment)?.view != null }
        val search = searchOf(fragment)!!
        assertTrue(search.getController().isInitialHomeSearch())
        search.requireView().findViewById<EditText>(R.id.location_editor).setText("Hom")
        val list = search.requireView().findViewById<RecyclerView>(R.id.location_suggestion_list)
        AppStart.runMainLooper(10000) { search.viewModel.items.value.any { it.suggestion } && list.childCount >= 1 }
        list.getChildAt(0).performClick()
        AppStart.runMainLooper(20000) { textsOf(screen).contains("Swipe the screen to see weather changes over time") }
        assertEquals("gn:2988507", YoModel.locationManager.getFixedHomeId())
        assertTrue("${guides.currentGuide}", guides.currentGuide is ScreenSwipeTutorial)
        AppStart.runMainLooper(5000) { textsOf(screen.header.regularTitle) == listOf("Homeburg") }
        assertEquals(listOf("Homeburg"), textsOf(screen.header.regularTitle))
        return controller
    }

    protected fun searchOf(fragment: MainFragment): LocationSearchFragment? =
        fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?

    protected fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? MainFragment ?: return null
        // the screen is made on the GL thread; the window's preload finishes after it
        return runCatching { f.win.glView.screen.takeIf { f.win.isPreloadCompleted } }.getOrNull()
    }

    protected fun textsOf(o: DisplayObject): List<String> {
        val texts = ArrayList<String>()
        fun walk(d: DisplayObject) {
            if (!d.isVisible) return
            if (d is TextField && d.getText().isNotEmpty()) texts.add(d.getText())
            if (d is DisplayObjectContainer) d.children.toList().forEach { walk(it) }
        }
        walk(o)
        return texts
    }

    /** The texts of the shown views under [v]. */
    protected fun viewTexts(v: View): List<String> =
        if (!v.isShown) listOf()
        else if (v is ViewGroup) (0 until v.childCount).flatMap { viewTexts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })

    /** A visible object named [name] (a sprite takes its region's name) on the GL view's stage, read on the GL thread. */
    protected fun shows(activity: MainActivity, name: String): Boolean {
        fun find(d: DisplayObject): Boolean = d.isVisible &&
            (d.name == name || d is DisplayObjectContainer && d.children.any { find(it) })
        val win = (activity.getCurrentFragment() as MainFragment).win
        return onGlThread(win.glThreadController) { find(win.glView.stage) }
    }

    /**
     * A finger drawn over the HUD from the temperature, a third of the screen up ([direction] -1)
     * or down (1), as the HUD-swipe guide's finger shows it.
     */
    protected fun dragHud(activity: MainActivity, direction: Int) {
        val win = (activity.getCurrentFragment() as MainFragment).win
        val from = win.glView.screen.inspectorFolderController.temperatureIndicator
        val p = onGlThread(win.glThreadController) { from.localToGlobal(Vec2(from.width / 2f, from.height / 2f)) }
        val view = win.getGlController().getGlView()
        val x = p.values[0]
        val y = p.values[1]
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..6) {
            AppStart.runMainLooper(50) { false }
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + direction * view.height / 18f * i, 0))
        }
        AppStart.runMainLooper(50) { false }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + direction * view.height / 3f, 0))
    }

    /**
     * A finger down and up in the middle of [target], as Android gives it to the GL view; its place
     * is read on the GL thread, after the stage's work there (a guide lays its buttons out as it starts).
     */
    protected fun tap(activity: MainActivity, target: DisplayObject) {
        val win = (activity.getCurrentFragment() as MainFragment).win
        val p = onGlThread(win.glThreadController) { target.localToGlobal(Vec2(target.width / 2f, target.height / 2f)) }
        val view = win.getGlController().getGlView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.values[0], p.values[1], 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.values[0], p.values[1], 0))
    }

    /**
     * A finger drawn left to right over two thirds of the landscape, below the tutorial's text: some
     * three hours on.
     */
    protected fun swipe(activity: MainActivity) {
        val view = (activity.getCurrentFragment() as MainFragment).win.getGlController().getGlView()
        val y = view.height * 0.75f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width * 0.15f, y, 0))
        for (i in 1..6) {
            AppStart.runMainLooper(50) { false }
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, view.width * (0.15f + 0.1f * i), y, 0))
        }
        AppStart.runMainLooper(50) { false }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.width * 0.75f, y, 0))
    }
}

/**
 * A fresh install, nothing set, from MainActivity as a new user meets it, with no location fix:
 * the header asks for a search and the initial location search makes the picked place the home;
 * the swipe tutorial follows, two swipes and the LIVE button end it; the inspector tutorial's
 * finger and caption follow, a tap on the temperature ends it; the HUD dragged up brings the
 * HUD-swipe guide, which the temperature and a drag up end; the HUD then answers taps (menu,
 * search). Later the daily showcase check finds new landscapes: the next launch's new-landscapes
 * guide welcomes them in a dialog whose Try points at the landscape button, whose tap opens the
 * organizer at the new landscape; the guide ends there, and the launch after goes without it.
 */
class FirstRunGuidesTest : FirstRunStart() {
    @Test
    fun aFreshInstallGoesThroughTheGuidesToTheUnlockedHud() {
        // the landscape server's showcase, as the app finds it on its first days
        val showcase = File(folder.root, "api/showcase.json")
        showcase.parentFile.mkdirs()
        val lakes = """{"id": 1, "name": "Lakes", "landscapes": [{"id": 2001}]}"""
        fun showcase(version: String, groups: String) =
            showcase.writeText("""{"versionTimestamp": "$version", "totalGroupCount": 2, "groups": [$groups]}""")
        showcase("2026-12-01T00:00:00Z", lakes)
        val start = startFreshInstall()
        val a = start.get()
        val fragment = a.getCurrentFragment() as MainFragment
        val screen = fragment.win.glView.screen
        val guides = fragment.win.surfaceSource
        // The swipe tutorial: two swipes, then the LIVE button back to the present.
        swipe(a)
        AppStart.runMainLooper(2000) { textsOf(screen).contains("And one more time") }
        assertTrue(textsOf(screen).contains("And one more time"))
        swipe(a)
        AppStart.runMainLooper(2000) { textsOf(screen).contains("Press the 'LIVE' button to return to current time") }
        assertFalse(fragment.win.glView.clientData.momentModel.moment.isLive())
        tap(a, screen.liveButtonController.button)
        AppStart.runMainLooper(8000) { GeneralOptions.isTutorialComplete && guides.currentGuide !is ScreenSwipeTutorial }
        assertTrue("the tutorial is complete", GeneralOptions.isTutorialComplete)
        assertTrue(fragment.win.glView.clientData.momentModel.moment.isLive())
        AppStart.runMainLooper(1000) { screen.hud.swipeController.isMotionListened }
        assertTrue("the HUD's swipe is unlocked", screen.hud.swipeController.isMotionListened)
        // The inspector tutorial: its finger points at the temperature under its caption, and a tap
        // there (what it asks) completes it.
        assertTrue("${guides.currentGuide}", guides.currentGuide is InstanceGuide2)
        val tapTheTemperature = "Tap the temperature to reveal weather information"
        AppStart.runMainLooper(15000) { tapTheTemperature in textsOf(screen) && shows(a, "finger") }
        assertTrue(textsOf(screen).toString(), tapTheTemperature in textsOf(screen))
        assertTrue("the finger shows", shows(a, "finger"))
        val temperature = screen.inspectorFolderController.temperatureIndicator
        tap(a, temperature)
        AppStart.runMainLooper(5000) { GeneralOptions.isTutorialInspectorComplete && guides.currentGuide !is InstanceGuide2 }
        assertTrue("the inspector tutorial is complete", GeneralOptions.isTutorialInspectorComplete)
        assertFalse(tapTheTemperature in textsOf(screen))
        assertFalse("the finger is gone", shows(a, "finger"))

        // The HUD-swipe guide: the HUD dragged up hides, the guide asks for the temperature, which
        // brings the HUD back; it then asks to drag it up again, which ends it.
        dragHud(a, -1)
        AppStart.runMainLooper(5000) { !UiOptions.hud.isVisible && tapTheTemperature in textsOf(screen) }
        assertFalse("the HUD is hidden", UiOptions.hud.isVisible)
        assertTrue(textsOf(screen).toString(), tapTheTemperature in textsOf(screen) && shows(a, "finger"))
        tap(a, temperature)
        val dragItUp = "To hide weather information, drag it upwards"
        AppStart.runMainLooper(5000) { UiOptions.hud.isVisible && dragItUp in textsOf(screen) }
        assertTrue("the HUD is back", UiOptions.hud.isVisible)
        assertTrue(textsOf(screen).toString(), dragItUp in textsOf(screen))
        dragHud(a, -1)
        AppStart.runMainLooper(5000) { GeneralOptions.isTutorialSwipeDownComplete && !UiOptions.hud.isVisible && !shows(a, "finger") }
        assertTrue("the HUD-swipe guide is complete", GeneralOptions.isTutorialSwipeDownComplete)
        assertFalse(dragItUp in textsOf(screen))
        assertFalse("the finger is gone", shows(a, "finger"))
        tap(a, temperature)
        AppStart.runMainLooper(5000) { UiOptions.hud.isVisible }
        assertTrue("the HUD is back", UiOptions.hud.isVisible)

        // The HUD answers taps: the menu opens, and the location's title opens the search.
        tap(a, screen.header.secondButton)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        AppStart.runMainLooper(5000) { app.latestPopupWindow != null }
        assertNotNull("menu", app.latestPopupWindow)
        app.latestPopupWindow.dismiss()
        AppStart.runMainLooper(1000) { false }
        tap(a, screen.header.regularTitle)
        AppStart.runMainLooper(5000) { searchOf(fragment)?.view != null }
        assertFalse("a search for the place, not for a home", searchOf(fragment)!!.getController().isInitialHomeSearch())
        start.pause().stop().destroy()

        // The daily showcase checks: the first finds nothing new, a day later the showcase has a new group.
        fun dailyCheck() {
            AppStart.runMainLooper(20000) { !YoModel.showcaseRepo.isShowcaseLoading() }
            AppOptions.setNextNewLandscapesCheckTime(System.currentTimeMillis())
            assertEquals(ListenableWorker.Result.success(), WorkRun.run(CheckShowcaseVersionWorker::class.java))
            // The check reads the showcase back from the database, which the load writes in the background:
            // it runs once the write has landed and the check the load queued itself has ended.
            val queued = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            AppStart.runMainLooper(20000) {
                DatabaseHolder.database.customQueries().selectShowcase().executeAsList().firstOrNull()?.serverJson == showcase.readText() &&
                    queued.getWorkInfosForUniqueWork("show_whats_new").get().all { it.state.isFinished }
            }
            assertEquals(ListenableWorker.Result.success(), WorkRun.run(CheckNewLandscapesWorker::class.java))
        }
        dailyCheck()
        assertFalse(AppOptions.hasPendingLandscapeUpdate())
        showcase("2026-12-10T00:00:00Z", lakes + """, {"id": 2, "name": "Castles", "landscapes": [{"id": 2002}]}""")
        dailyCheck()
        assertTrue("new landscapes", AppOptions.hasPendingLandscapeUpdate())

        // The next launch: the new-landscapes guide's welcome dialog lists the new group; its Try
        // points the landscape button at it, a tap there opens the organizer at the new landscape,
        // and the guide has ended: the notice is no longer pending.
        val start2 = Robolectric.buildActivity(MainActivity::class.java).setup()
        val again = start2.get()
        val main = again.getCurrentFragment() as MainFragment
        val newLandscapes = "New landscapes added"
        fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        fun tryButton() = dialog()?.findViewById<Button>(R.id.button)?.takeIf { it.isEnabled }
        AppStart.runMainLooper(40000) { dialog()?.let { "Castles" in viewTexts(it.window!!.decorView) } == true && tryButton() != null }
        val welcome = dialog()
        assertNotNull("the welcome dialog", welcome)
        val dialogTexts = viewTexts(welcome!!.window!!.decorView)
        assertTrue(dialogTexts.toString(), newLandscapes in dialogTexts && "Castles" in dialogTexts && "Try" in dialogTexts)
        val guide = main.win.surfaceSource.currentGuide
        assertTrue("$guide", guide is NewLandscapesGuide)
        tryButton()!!.performClick()
        AppStart.runMainLooper(20000) { screenOf(again)?.let { newLandscapes in textsOf(it) } == true }
        val screen2 = main.win.glView.screen
        assertFalse("the dialog is closed", welcome.isShowing)
        assertTrue(textsOf(screen2).toString(), newLandscapes in textsOf(screen2))
        tap(again, screen2.landscapeButton)
        fun organizer() = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        AppStart.runMainLooper(20000) { organizer()?.isVisible == true }
        assertTrue("the organizer shows", organizer()?.isVisible == true)
        assertEquals(LandscapeServer.resolveFenneRenId("2002"),
            organizer()!!.arguments!!.getString(LandscapeOrganizerParamsExtras.EXTRA_SCROLL_TO_LANDSCAPE))
        assertTrue("the guide has ended", guide!!.isFinished)
        assertFalse("the notice is no longer pending", AppOptions.hasPendingLandscapeUpdate())
        start2.pause().stop().destroy()

        // One start more: its guides start with no new-landscapes guide.
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main3 = third.getCurrentFragment() as MainFragment
        AppStart.runMainLooper(40000) { main3.isAppReady }
        assertTrue("the app is ready", main3.isAppReady)
        assertFalse("${main3.win.surfaceSource.currentGuide}", main3.win.surfaceSource.currentGuide is NewLandscapesGuide)
        assertFalse("no welcome dialog", dialog()?.let { newLandscapes in viewTexts(it.window!!.decorView) } == true)
    }
}

/**
 * The swipe tutorial of a fresh install left alone: after ten seconds without a touch it ends
 * without a crash, unfinished (the tutorial is not complete), and the guides go on.
 */
class FirstRunTutorialTimeoutTest : FirstRunStart() {
    @Test
    fun theTutorialLeftAloneEndsUnfinishedAndTheGuidesGoOn() {
        val a = startFreshInstall().get()
        val guides = (a.getCurrentFragment() as MainFragment).win.surfaceSource
        // the app's clock is the machine's: ten seconds pass for real
        AppStart.runMainLooper(60000) { guides.currentGuide !is ScreenSwipeTutorial }
        assertTrue("${guides.currentGuide}", guides.currentGuide is InstanceGuide2)
        assertFalse(textsOf(screenOf(a)!!).contains("Swipe the screen to see weather changes over time"))
        assertFalse(GeneralOptions.isTutorialComplete)
    }
}

/**
 * The swipe tutorial of a fresh install ended by its close button: it ends without a crash, the
 * tutorial counts as complete and the guides go on.
 */
class FirstRunTutorialCloseTest : FirstRunStart() {
    @Test
    fun theCloseButtonEndsTheTutorialComplete() {
        val a = startFreshInstall().get()
        val guides = (a.getCurrentFragment() as MainFragment).win.surfaceSource
        val screen = screenOf(a)!!
        tap(a, screen.children.first { it.name == "close-button" })
        AppStart.runMainLooper(5000) { GeneralOptions.isTutorialComplete && guides.currentGuide !is ScreenSwipeTutorial }
        assertTrue("the tutorial is complete", GeneralOptions.isTutorialComplete)
        assertTrue("${guides.currentGuide}", guides.currentGuide is InstanceGuide2)
        assertFalse(textsOf(screen).contains("Swipe the screen to see weather changes over time"))
    }
}

/**
 * The swipe tutorial completed by its LIVE button: while its last message shows, the close button
 * stays by the caption, which keeps its place.
 */
class FirstRunTutorialCompleteTest : FirstRunStart() {
    @Test
    fun theCloseButtonStaysByTheCaptionAsTheTutorialCompletes() {
        val a = startFreshInstall().get()
        val win = (a.getCurrentFragment() as MainFragment).win
        val screen = screenOf(a)!!
        swipe(a)
        AppStart.runMainLooper(2000) { textsOf(screen).contains("And one more time") }
        swipe(a)
        AppStart.runMainLooper(2000) { textsOf(screen).contains("Press the 'LIVE' button to return to current time") }
        val close = screen.children.first { it.name == "close-button" }
        val before = onGlThread(win.glThreadController) { Pair(close.x, close.y) }
        tap(a, screen.liveButtonController.button)
        AppStart.runMainLooper(2000) { win.timeSwipeTutorialController.isFinished() }
        assertEquals(before, onGlThread(win.glThreadController) { Pair(close.x, close.y) })
    }
}
