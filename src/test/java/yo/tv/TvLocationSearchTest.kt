package yo.tv

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.debug.chooseLandscape
import app.host.Host
import app.system.AppBootstrap
import com.squareup.picasso.Picasso
import androidx.leanback.widget.VerticalGridView
import androidx.test.platform.app.InstrumentationRegistry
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
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The TV app's location search as its navigation opens it (the search orb): with a place shown,
 * the remote's keys move the focus over the landscape's day tiles, time bar and buttons, and DPAD_LEFT from
 * the leftmost control opens the navigation; DPAD_CENTER on the landscape button opens the landscape organizer, and
 * the landscape chosen there is shown once back; a typed name lists the server stand-in's matches,
 * and the one picked comes back to the TV screen, where it joins the navigation's list, becomes
 * the selected location (the first, with no home yet, the home) and the landscape shows its weather.
 * Focus back on the landscape closes the navigation and keeps the place shown selected. A second place
 * joins the list; its focused row holds its grown name whole, and DPAD_CENTER on it chooses it, closes
 * the navigation, and it stays selected.
 * DPAD_UP from the list's first row reaches the search orb, Back closes the navigation. With keys only,
 * the Delete of the menu beside the list deletes the shown place, which Back does not bring back: the
 * landscape shows a place still listed; Back again leaves the app, and a new start shows it.
 * Deleting the list's last row selects the row above. The search reports the results it lists.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "w960dp-h540dp-land-television-xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvLocationSearchTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalServer? = null
    private val uncaught = Thread.getDefaultUncaughtExceptionHandler()

    /** The next case's application sets the image loader's singleton again (Host.init). */
    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(uncaught)
        AppOptions.setDomainOverride(null)
        server?.close()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aPickedSearchResultJoinsTheNavigation() {
        val errors = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(errors) { errors.add(e) } }
        val data = folder.root
        File(data, "autocomplete").mkdirs()
        File(data, "autocomplete/Oxf.json").writeText(
            """[{"geoname_id": "4440076", "value": "Oxford, Mississippi", "name": "Oxford"}]"""
        )
        File(data, "autocomplete/Mar.json").writeText(
            """[{"geoname_id": "2222333", "value": "Marrowgate, Fenmark", "name": "Marrowgate"}]"""
        )
        File(data, "world").mkdirs()
        File(data, "world/gn_4440076.json").writeText(
            """{"l": {"id": "4440076", "name": "Oxford", "path": "6252001/4436296/4440076",
               "latitude": 34.37, "longitude": -89.52, "e_time_zone": "-06:00"}}"""
        )
        File(data, "world/gn_2222333.json").writeText(
            """{"l": {"id": "2222333", "name": "Marrowgate", "path": "6255148/2623032/2222333",
               "latitude": 55.6, "longitude": 9.1, "e_time_zone": "+01:00"}}"""
        )
        val server = LocalServer(data).start()
        this.server = server
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        // the options load replaces the option values: the stand-in is named again
        var hostReady = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain); hostReady = true }

        // a TV: the UI mode answers television, and with a remote the window is not in touch mode
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        AppBootstrap.update(false)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)

        val tvController = Robolectric.buildActivity(TvActivity::class.java).setup().windowFocusChanged(true)
        val tv = tvController.get()
        val fragment = { tv.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment? }
        AppStart.runMainLooper(20000) { hostReady && fragment()?.view != null }
        val root = fragment()!!.getTvRoot()
        // a place is shown, the navigation closed: the keys reach the landscape's controls. DOWN focuses the first, today's
        // tile, and RIGHT on it shows the next day; DOWN from the tile focuses the time bar, and RIGHT on it moves the shown
        // time by its hour step (one hour here); DOWN leaves the bar for the landscape button, the leftmost control, and LEFT
        // from it opens the navigation with the focus
        assertFalse(root.isOpen)
        val win = fragment()!!.getController()
        AppStart.runMainLooper(20000) { win.isContentCreated }
        val bar = win.glView.screen.getTimeBar()
        val shownTime = { onGlThread(win.glThreadController) { win.glView.clientData.momentModel.moment.localTime.toDouble() } }
        val today = shownTime()
        press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(today + 86400000, shownTime(), 1000.0)
        press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(bar.isFocused())
        val before = shownTime()
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(before + 3600000, shownTime(), 1000.0)
        press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        assertFalse(bar.isFocused())
        // CENTER on the landscape button opens the organizer; the landscape chosen there is the shown place's once back
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        AppStart.runMainLooper(5000) { shadowOf(tv).peekNextStartedActivity() != null }
        val organizerIntent = shadowOf(tv).nextStartedActivity
        assertEquals(LandscapeOrganizerActivity::class.java.name, organizerIntent?.component?.className)
        tvController.pause().stop()
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, organizerIntent).setup().get()
        val page = { organizer.supportFragmentManager.findFragmentById(R.id.fragment_placeholder) }
        AppStart.runMainLooper(20000) { (page()?.view?.findViewById<ViewGroup>(R.id.categories_list)?.childCount ?: 0) > 0 }
        val chosen = listOf("com.yowindow.valley", "com.yowindow.seaside").first { it != landscape(fragment()!!) }
        chooseLandscape(page()!!, chosen)
        AppStart.runMainLooper(5000) { organizer.isFinishing }
        assertTrue(organizer.isFinishing)
        tvController.restart().resume()
        AppStart.runMainLooper(30000) { landscape(fragment()!!) == chosen }
        assertEquals(chosen, landscape(fragment()!!))
        press(tv, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(root.isOpen)
        assertTrue(tv.findViewById<View>(R.id.tv_navigation).hasFocus())
        val list = tv.findViewById<VerticalGridView>(R.id.location_list).adapter as LocationAdapter
        assertEquals(-1, list.indexOfLocation("gn:4440076"))
        search(tv, "Oxf", "Oxford, Mississippi")
        AppStart.runMainLooper(5000) { YoModel.locationManager.selectedLocationId == "gn:4440076" }
        assertEquals("gn:4440076", YoModel.locationManager.selectedLocationId)
        assertTrue(list.indexOfLocation("gn:4440076") != -1)
        AppStart.runMainLooper(20000) { title(fragment()!!) == "Oxford" }
        assertEquals("Oxford", title(fragment()!!))

        // the picked place is the first row: DPAD_RIGHT takes the focus back to the landscape, the place stays
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertFalse(root.isOpen)
        assertEquals("gn:4440076", YoModel.locationManager.resolveId(YoModel.locationManager.selectedLocationId))
        // a second place joins the list; DPAD_CENTER on its row chooses it: the navigation closes, and it stays selected
        press(tv, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(root.isOpen)
        search(tv, "Mar", "Marrowgate, Fenmark")
        for (i in 0 until 12) if (tv.window.decorView.findFocus()?.let { findText(it, "Marrowgate") } == null) press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        // the focused row's name, grown, lies whole inside its row and the list
        val focused = tv.window.decorView.findFocus()!!
        val grown = Rect().also { findText(focused, "Marrowgate")!!.getHitRect(it) }
        val inside = focused.run { Rect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom) }
        assertTrue("$grown in $inside", inside.contains(grown))
        assertTrue(focused.right <= tv.findViewById<View>(R.id.location_list).width)
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(root.isOpen)
        AppStart.runMainLooper(20000) { title(fragment()!!) == "Marrowgate" }
        assertEquals("Marrowgate", title(fragment()!!))
        assertEquals("gn:2222333", YoModel.locationManager.selectedLocationId)

        // DPAD_UP row by row: from the list's first row (Oxford) it reaches the search orb
        press(tv, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(root.isOpen)
        val grid = tv.findViewById<VerticalGridView>(R.id.location_list)
        val orb = tv.findViewById<View>(R.id.search_orb_view)
        for (i in 0 until 3) if (!grid.hasFocus()) press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        var row: View? = null
        for (i in 0 until 12) if (!orb.hasFocus()) { row = tv.window.decorView.findFocus(); press(tv, KeyEvent.KEYCODE_DPAD_UP) }
        assertTrue(orb.hasFocus())
        assertTrue(findText(row!!, "Oxford") != null)
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(TvSearchActivity::class.java.name, shadowOf(tv).nextStartedActivityForResult.intent.component!!.className)
        tv.onBackPressed()
        assertFalse(root.isOpen)

        // keys only: DPAD_RIGHT from Marrowgate's row reaches its menu beside the list, DPAD_UP its Delete, which deletes
        // the shown place; after Back it is neither listed nor kept, and the landscape shows a place still listed
        press(tv, KeyEvent.KEYCODE_DPAD_LEFT)
        for (i in 0 until 12) if (tv.window.decorView.findFocus()?.let { findText(it, "Marrowgate") } == null) press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        val delete = tv.findViewById<View>(R.id.delete_button)
        for (i in 0 until 4) if (!delete.isFocused) press(tv, if (i == 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(delete.isFocused)
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        tv.onBackPressed()
        assertEquals(-1, list.indexOfLocation("gn:2222333"))
        assertFalse(YoModel.locationManager.containsRecent("gn:2222333"))
        AppStart.runMainLooper(20000) { title(fragment()!!).let { it != null && it != "Marrowgate" } }
        val shown = fragment()!!.getController().getProvider().location.selectedId
        assertTrue(list.indexOfLocation(YoModel.locationManager.resolveId(shown)!!) != -1)
        val left = title(fragment()!!)

        // Back again leaves the app; a new start shows the place left
        tv.onBackPressed()
        assertTrue(tv.isFinishing)
        tvController.pause().stop().destroy()
        val again = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val fragmentAgain = { again.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment? }
        AppStart.runMainLooper(20000) { fragmentAgain()?.view != null && title(fragmentAgain()!!) == left }
        assertEquals(left, title(fragmentAgain()!!))
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun deletingTheLastRowSelectsTheRowAbove() {
        val tv = startTv()
        // Oxford (the home), then Marrowgate and Tidewell join the list's end; Tidewell, the last row, is deleted with keys only
        search(tv, "Oxf", "Oxford, Mississippi")
        search(tv, "Mar", "Marrowgate, Fenmark")
        search(tv, "Tid", "Tidewell, Fenmark")
        for (i in 0 until 12) if (tv.window.decorView.findFocus()?.let { findText(it, "Tidewell") } == null) press(tv, KeyEvent.KEYCODE_DPAD_DOWN)
        val delete = tv.findViewById<View>(R.id.delete_button)
        for (i in 0 until 4) if (!delete.isFocused) press(tv, if (i == 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(delete.isFocused)
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        // the row above, now the last, is the one selected and saved, not the one two rows above
        val list = tv.findViewById<VerticalGridView>(R.id.location_list).adapter as LocationAdapter
        assertEquals(-1, list.indexOfLocation("gn:3333444"))
        assertEquals("gn:2222333", YoModel.locationManager.selectedLocationId)
    }

    @Test
    fun hasSearchResultsOnceResultsAreListed() {
        val tv = startTv()
        search(tv, "Oxf", "Oxford, Mississippi")
        // listed results: the search reports them (its search key and LEFT read it); Oxford, picked again from the
        // cache, comes back with its name
        val again = search(tv, "Oxf", "Oxford, Mississippi") { search ->
            val searchFragment = search.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment
            assertTrue(searchFragment.hasSearchResults())
        }
        assertEquals("Oxford", again?.getStringExtra("extraName"))
    }

    /** The server stand-in with three places, and the TV app started on it, its landscape shown. */
    private fun startTv(): TvActivity {
        val data = folder.root
        File(data, "autocomplete").mkdirs()
        File(data, "world").mkdirs()
        for ((term, id, name, value, path) in listOf(
            listOf("Oxf", "4440076", "Oxford", "Oxford, Mississippi", "6252001/4436296"),
            listOf("Mar", "2222333", "Marrowgate", "Marrowgate, Fenmark", "6255148/2623032"),
            listOf("Tid", "3333444", "Tidewell", "Tidewell, Fenmark", "6255148/2623032"),
        )) {
            File(data, "autocomplete/$term.json").writeText("""[{"geoname_id": "$id", "value": "$value", "name": "$name"}]""")
            File(data, "world/gn_$id.json").writeText(
                """{"l": {"id": "$id", "name": "$name", "path": "$path/$id", "latitude": 55.6, "longitude": 9.1, "e_time_zone": "+01:00"}}"""
            )
        }
        val server = LocalServer(data).start()
        this.server = server
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        var hostReady = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain); hostReady = true }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        AppBootstrap.update(false)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val tv = Robolectric.buildActivity(TvActivity::class.java).setup().windowFocusChanged(true).get()
        val fragment = { tv.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment? }
        AppStart.runMainLooper(20000) { hostReady && fragment()?.view != null }
        AppStart.runMainLooper(20000) { fragment()!!.getController().isContentCreated }
        for (i in 0 until 6) if (!fragment()!!.getTvRoot().isOpen) press(tv, KeyEvent.KEYCODE_DPAD_LEFT)
        return tv
    }

    /**
     * DPAD_CENTER on the focused search orb opens the search; once the row of [value] for [term] is listed, [listed]
     * looks at the search, and the row is picked and comes back. Gives the search's result.
     */
    private fun search(tv: TvActivity, term: String, value: String, listed: (TvSearchActivity) -> Unit = {}): Intent? {
        assertTrue(tv.findViewById<View>(R.id.search_orb_view).hasFocus())
        press(tv, KeyEvent.KEYCODE_DPAD_CENTER)
        val started = shadowOf(tv).nextStartedActivityForResult
        assertEquals(TvSearchActivity::class.java.name, started.intent.component!!.className)
        val controller = Robolectric.buildActivity(TvSearchActivity::class.java, started.intent)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val search = controller.setup().get()
        val searchFragment = search.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment
        searchFragment.setSearchQuery(term, true)
        val row = { findText(search.window.decorView, value) }
        AppStart.runMainLooper(20000) { row() != null }
        listed(search)
        row()!!.performClick()
        AppStart.runMainLooper(20000) { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        shadowOf(tv).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).resultIntent)
        return shadowOf(search).resultIntent
    }

    /** A key of the remote, down and up, through the window's input queue, which moves the focus as Android does. */
    private fun press(activity: Activity, keyCode: Int) {
        val window = activity.window.decorView.viewRootImpl
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            window.dispatchInputEvent(KeyEvent(time, time, action, keyCode, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD))
        }
        AppStart.runMainLooper(300) { false }
    }

    private fun landscape(f: TvFragment): String? =
        runCatching { f.getController().glView.screen.landscapeNest.landscape.info?.id }.getOrNull()

    private fun title(f: TvFragment): String? =
        runCatching { f.getController().glView.screen.weatherPanel?.titleText?.getText() }.getOrNull()

    private fun findText(view: View, text: String): View? {
        if (view is TextView && view.text?.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
