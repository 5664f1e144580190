package app.debug

import android.os.SystemClock
import yo.activity.gl.onGlThread
import android.view.MotionEvent
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.activity.ListItem
import app.host.Host
import app.organizer.LandscapeOrganizerViewModel
import app.time.TimeUtils
import graphics.math.Vec2
import rs.lib.mp.pixi.DisplayObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.GeneralOptions
import yo.host.ui.landscape.ViewModelFactory

/**
 * The main screen from the start (with the GL stand-in), and its overflow menu's "Landscape" as the
 * user opens the landscape organizer: a tap on the header's menu button, then on the menu item.
 */
class OrganizerFromMenu {
    lateinit var activity: MainActivity
    val main get() = activity.getCurrentFragment() as MainFragment

    /** The app from its start, past the first-run tutorial (which keeps the HUD's menu locked). */
    fun start(beforeLoad: () -> Unit = {}): OrganizerFromMenu {
        Host.loadModelAsync {
            beforeLoad()
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; runCatching { (it.getCurrentFragment() as MainFragment).isAppReady }.getOrNull() == true }
        activity = started!!
        AppStart.runMainLooper(30000) { shownId() != null && main.win.isPreloadCompleted }
        return this
    }

    fun organizer(): Fragment? = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)

    fun model() = ViewModelProvider(organizer()!!, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]

    /** The id of the landscape the window's nest shows. */
    fun shownId(): String? = runCatching { main.win.glView.screen.landscapeNest.landscape.info?.id }.getOrNull()

    /** A finger down and up on [target], as Android gives it to the GL view. */
    fun tap(target: DisplayObject) {
        val p = onGlThread(main.win.glThreadController) { target.localToGlobal(Vec2(target.width / 2f, target.height / 2f)) }
        val view = main.win.getGlController().getGlView()
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.values[0], p.values[1], 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.values[0], p.values[1], 0))
    }

    fun open() {
        tap(main.win.glView.screen.header.secondButton)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val old = app.latestPopupWindow
        AppStart.runMainLooper(5000) { app.latestPopupWindow != null && app.latestPopupWindow != old }
        val menu = app.latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        val item = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as ListItem).itemId == "landscape" }
        menu.performItemClick(null, item, 0L)
        AppStart.runMainLooper(20000) { organizer()?.isVisible == true && (rows()?.childCount ?: 0) > 0 }
        assertTrue("the organizer shows", organizer()?.isVisible == true && organizer()!!.requireView().isShown)
    }

    private fun rows() = organizer()?.view?.findViewById<RecyclerView>(R.id.categories_list)

    /** A tap on the landscape's tile. */
    fun choose(landscapeId: String) = chooseLandscape(organizer()!!, landscapeId)
}

/** A tap on the landscape's tile in the organizer's [page]. */
fun chooseLandscape(page: Fragment, landscapeId: String) {
    val rows = page.requireView().findViewById<RecyclerView>(R.id.categories_list)
    val model = ViewModelProvider(page, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
    val categories = model.categories.value!!.filter { !it.isStub }
    val c = categories.indexOfFirst { it.findItem(landscapeId) != null }
    val i = categories[c].items.indexOfFirst { it.landscapeId == landscapeId }
    rows.scrollToPosition(c)
    AppStart.runMainLooper(2000) { rows.findViewHolderForAdapterPosition(c) != null }
    val row = rows.findViewHolderForAdapterPosition(c)!!.itemView.findViewById<RecyclerView>(R.id.category_items)
    row.scrollToPosition(i)
    AppStart.runMainLooper(2000) { row.findViewHolderForAdapterPosition(i) != null }
    row.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
}
