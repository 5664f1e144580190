/*
 * Fills the providers, grants background location and binds id 41 to MiniWidgetProvider in the
 * shadow widget manager. It then starts the configure activity with that id as the launcher would.
 * The test pumps the main looper twice: first until the create button appears, then, after the
 * click, until the manager holds views for the widget. Only then does it check the activity's
 * result, the model's record and the started controller.
 */
package yo.widget.small

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication

/**
 * Adding a mini widget: the launcher binds a widget id and opens the configuration activity the
 * provider XML names; confirming returns RESULT_OK for that id, and the widget gets its
 * controller and its views on the home location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class MiniWidgetConfigurationActivityTest {
    @Test
    fun confirmingANewWidgetAddsItAndReturnsOk() {
        AppStart.makeProviders()
        val app = RuntimeEnvironment.getApplication()
        // Granted before the activity exists, so any check for it during setup finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Any id works as long as the same one is bound, put in the intent and looked up
        // afterwards.
        val id = 41
        manager.bindAppWidgetId(id, ComponentName(app, MiniWidgetProvider::class.java))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, MiniWidgetConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // setup() takes the activity through create, start, resume and visible; the button is
        // awaited separately because it may appear only later.
        val activity = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, intent).setup().get()
        AppStart.runMainLooper(20000) { activity.findViewById<View>(R.id.create_widget_button) != null }

        activity.findViewById<View>(R.id.create_widget_button).performClick()
        // The click's work counts as done once the widget manager has views for this id.
        AppStart.runMainLooper(20000) { manager.getViewFor(id) != null }

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The -1 default makes a missing extra fail the check rather than pass it.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val info = Host.model.widgetInfos.getWidgetInfo(id)!!
        assertEquals(1, info.providerId)
        assertTrue(Host.mainWidgetController.getController(id)!!.isStarted)
        // Reads the name from the views the manager holds, so this checks what the home screen
        // would draw.
        val name = manager.getViewFor(id).findViewById<TextView>(R.id.location_name).text
        assertTrue(name.isNotEmpty())
    }
}
