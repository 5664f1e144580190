/*
 * Follows a user through the app in one Robolectric test with GL shadows, from the main screen's
 * header to the location properties screen and back. A LocalServer acts as the HTTP proxy for the
 * app's requests. The model is loaded with gn:2640729 as fixed home and gn:2643743 selected, which
 * the header shows as London. A tap on the GL header opens the search fragment, and the popup menu
 * of that location's row starts LocationPropertiesActivity. Robolectric only records started
 * activities, so the test builds that activity from the recorded intent. It then renames the
 * location and sets it as home, checks that both are saved, and passes the activity's result back
 * to MainActivity, whose header must then show the new name. screenOf, textsOf and tap reach the
 * GL display tree, which Android's view queries cannot see.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import app.host.Host
import app.location2.LocationCache
import app.tablet.LandscapeHudScreen
import app.text.TextField
import app.time.TimeUtils
import graphics.math.Vec2
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowAlertDialog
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
import yo.location.ui.mp.search.LocationSearchFragment
import java.io.File

/**
 * The location properties screen as the app opens it: in the main screen's location search, the
 * row of the shown location has a menu whose Properties item starts LocationPropertiesActivity for
 * that location; a rename and "Set as Home" there are saved, and the main screen, given the
 * screen's result, shows the new name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
/**
 * Runs Robolectric with native graphics instead of no-op drawing, which the GL window and its
 * shadows need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocationPropertiesFromSearchTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        // The domain override is shared app state, so it is cleared even when the test fails.
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun theShownLocationIsRenamedAndMadeHome() {
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync {
            AppOptions.setDomainOverride(server.domain)
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            YoModel.locationManager.selectLocation("gn:2643743")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        var activity: MainActivity? = null
        // The predicate receives the activity, and the test keeps it from there. It turns true
        // only once the main fragment's GL window has finished preloading and its screen is ready.
        AppStart.start(30000) { activity = it; screenOf(it)?.isPreloaded() == true }
        val a = activity!!
        val screen = screenOf(a)!!
        // The header title is made of GL TextFields, not Android views, so its text is read by
        // walking the display tree until it equals the list containing only London.
        AppStart.runMainLooper(20000) { textsOf(screen.header.regularTitle) == listOf("London") }
        assertEquals(listOf("London"), textsOf(screen.header.regularTitle))

        // the search's row of the shown location: its menu button, then Properties
        tap(a, screen.header.regularTitle)
        val fragment = a.getCurrentFragment() as MainFragment
        var list: RecyclerView? = null
        // Waits until the search fragment exists and its suggestion list has laid out rows. Before
        // that, findViewHolderForAdapterPosition would return null.
        AppStart.runMainLooper(5000) {
            val search = fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
            list = search?.view?.findViewById(R.id.location_suggestion_list)
            (list?.childCount ?: 0) > 0
        }
        val search = fragment.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment
        // The row is found by location id in the view model's items, because the test does not fix
        // the order of the recents. The same index is then used as the adapter position.
        val row = search.viewModel.items.value.indexOfFirst { it.locationId == "gn:2643743" }
        list!!.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<android.view.View>(R.id.location_action).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The row's action button opens a popup window, which the shadow application reports as
        // the latest popup.
        AppStart.runMainLooper(5000) { app.latestPopupWindow?.isShowing == true }
        val menu = findList(app.latestPopupWindow.contentView)!!
        // Clicks position 2 of the popup's list. The next lines check that this started
        // LocationPropertiesActivity for the same id.
        menu.performItemClick(null, 2, 0L)
        // Robolectric records the start instead of running it. Taking the intent here also removes
        // it from the queue.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(LocationPropertiesActivity::class.java.name, started.intent.component!!.className)
        assertEquals("gn:2643743", started.intent.getStringExtra("extra_location_id"))

        // setup() takes the activity through create, start and resume with the recorded intent, so
        // it reads extra_location_id as the app would.
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        val toolbar = properties.findViewById<Toolbar>(R.id.toolbar)
        // The title and the rename menu item appear only after the activity has loaded, so the
        // test waits for both.
        AppStart.runMainLooper(5000) { properties.title == "London" && toolbar.menu.findItem(R.id.action_rename_location) != null }
        toolbar.menu.performIdentifierAction(R.id.action_rename_location, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // the dialog's OK listener is set as it shows
        shadowOf(Looper.getMainLooper()).idle()
        (shadowOf(dialog).view as EditText).setText("Londinium")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toolbar.menu.performIdentifierAction(R.id.action_location_is_home, 0)
        // Leaving by Back must give RESULT_OK. The rename and the new home must already be stored
        // when the next lines check them.
        properties.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(properties).resultCode)
        assertEquals("Londinium", LocationCache.findInfo("gn:2643743")!!.name)
        assertEquals("gn:2643743", YoModel.locationManager.getFixedHomeId())

        // Hands the result to MainActivity with the request's own intent, as the system would. The
        // header then has to redraw with the new name.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(properties).resultIntent)
        AppStart.runMainLooper(10000) { textsOf(screen.header.regularTitle) == listOf("Londinium") }
        assertEquals(listOf("Londinium"), textsOf(screen.header.regularTitle))
    }

    /**
     * Searches the popup's view tree depth-first and returns the first ListView found, or null
     * when there is none.
     */
    private fun findList(v: android.view.View): ListView? {
        if (v is ListView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findList(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? MainFragment ?: return null
        // During startup, the window's glView or screen may not exist yet, and reading them can
        // throw. runCatching turns that into null, and takeIf returns null until preload
        // completes, so the start predicate simply retries.
        return runCatching { f.win.glView.screen.takeIf { f.win.isPreloadCompleted } }.getOrNull()
    }

    /**
     * Collects the non-empty texts of visible TextFields, depth-first in child order. A hidden
     * node skips its whole subtree. Children are copied before the loop, so changes to the tree
     * during the walk don't disturb it.
     */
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
        // The target's centre, from half its width and height in local coordinates, is turned into
        // stage coordinates on the GL thread, which owns the display tree. Those coordinates are
        // then used as the view's touch position.
        val p = onGlThread((activity.getCurrentFragment() as MainFragment).win.glThreadController) { target.localToGlobal(Vec2(target.width / 2f, target.height / 2f)) }
        val view = (activity.getCurrentFragment() as MainFragment).win.getGlController().getGlView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.values[0], p.values[1], 0))
        // The up event comes 50 ms after the down event, at the same point, so the view sees a
        // short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.values[0], p.values[1], 0))
    }
}
