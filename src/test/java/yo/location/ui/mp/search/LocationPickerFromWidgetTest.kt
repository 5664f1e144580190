/*
 * Tests the location picker as the mini widget's configuration screen uses it. A LocalServer
 * serves an autocomplete answer for "Par" and location info for gn:2988507 from files in a
 * temporary folder. Widget id 43 is bound to MiniWidgetProvider, and the configuration activity is
 * built for it. Its location row starts LocationPickerActivity twice, each time from the recorded
 * intent. The first picker is closed with Back and must give RESULT_CANCELED. The second picker
 * searches, and its picked row must come back as RESULT_OK with the location id. That id must be
 * added to the recents while the selected location stays the same. Finally, the result is passed
 * back to the configuration, whose row must then name Paris.
 */
package yo.location.ui.mp.search

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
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
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import java.io.File

/**
 * The location picker as the app opens it: the widget configuration's location row starts
 * LocationPickerActivity; the search bar's Back with nothing typed closes it with no location; a
 * typed name lists the server stand-in's matches, and the picked one (its info loaded) is handed
 * back as the picker's result, kept in the recents without being selected for the main screen,
 * and the configuration then names it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LocationPickerFromWidgetTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun aPickedNameIsHandedBackToTheWidgetConfiguration() {
        val data = folder.root
        File(data, "autocomplete").mkdirs()
        File(data, "autocomplete/Par.json").writeText("""[{"geoname_id": "2988507", "value": "Paris, France", "name": "Paris"}]""")
        File(data, "world").mkdirs()
        File(data, "world/gn_2988507.json").writeText(
            """{"l": {"id": "2988507", "name": "Paris", "path": "6255148/3017382/2988507",
               "latitude": 48.85, "longitude": 2.35, "e_time_zone": "+01:00"}}"""
        )
        server = LocalServer(data).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        AppStart.makeProviders()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val id = 43
        // The configuration intent below uses the same id. Binding it first makes AppWidgetManager
        // report the widget as belonging to MiniWidgetProvider.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, ComponentName(app, MiniWidgetProvider::class.java))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, MiniWidgetConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val config = Robolectric.buildActivity(MiniWidgetConfigurationActivity::class.java, intent).setup().get()
        // The create button shows that the configuration layout is in place before its rows are
        // searched.
        AppStart.runMainLooper(20000) { config.findViewById<View>(R.id.create_widget_button) != null }
        val selected = YoModel.locationManager.selectedLocationId

        // the configuration's location row (the widget preview holds a location_name of its own)
        val row = rows(config.window.decorView).single { it.hasOnClickListeners() } as TextView
        // the search bar's Back with nothing typed closes the picker with no location
        row.performClick()
        val backed = Robolectric.buildActivity(LocationPickerActivity::class.java, shadowOf(config).nextStartedActivityForResult.intent).setup().get()
        AppStart.runMainLooper(10000) { backed.findViewById<View>(R.id.location_back_button) != null }
        backed.findViewById<View>(R.id.location_back_button).performClick()
        AppStart.runMainLooper(5000) { backed.isFinishing }
        assertTrue(backed.isFinishing)
        // With nothing typed, Back finishes the picker without a result, which leaves
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).resultCode)

        row.performClick()
        val started = shadowOf(config).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, started.intent.component!!.className)
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, started.intent).setup().get()
        AppStart.runMainLooper(10000) { picker.findViewById<EditText>(R.id.location_editor) != null }
        picker.findViewById<EditText>(R.id.location_editor).setText("Par")
        val list = picker.findViewById<RecyclerView>(R.id.location_suggestion_list)
        val search = picker.supportFragmentManager.findFragmentById(R.id.location_picker_container) as LocationSearchFragment
        // Waits until the view model holds server suggestions and the list has laid out a row. Row
        // 0 is then the only match, Paris, France.
        AppStart.runMainLooper(10000) { search.viewModel.items.value.any { it.suggestion } && list.childCount > 0 }
        list.getChildAt(0).performClick()
        // The picker finishes only after the picked location's info has loaded.
        AppStart.runMainLooper(10000) { picker.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals("gn:2988507", result.getStringExtra("locationId"))
        assertTrue(YoModel.locationManager.containsRecent("gn:2988507"))
        assertEquals(selected, YoModel.locationManager.selectedLocationId)
        // Passes the picker's result back with the request's own intent. The row text must then
        // contain Paris.
        shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertTrue(row.text.contains("Paris"))
    }

    /**
     * Returns every view with id location_name, depth-first, including v itself.
     */
    private fun rows(v: View): List<View> =
        (if (v.id == R.id.location_name) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else emptyList())
}
