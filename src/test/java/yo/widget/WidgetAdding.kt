package yo.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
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
import yo.location.ui.mp.search.LocationPickerActivity
import yo.location.ui.mp.search.LocationSearchFragment
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Adding a widget as a launcher does: it binds a widget id and opens the configuration activity
 * the provider names; the location row opens LocationPickerActivity, a place of the server
 * stand-in is picked there, and Done adds the widget, which shows that place's name and the
 * stand-in's temperature (21 C, 70° in the test locale's units). One test a class, as the app starts
 * once a run; the first widget the test adds starts it and the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
abstract class WidgetAdding {
    @get:Rule
    val folder = TemporaryFolder()
    protected lateinit var server: LocalServer

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    /**
     * Adds the widget as [id] and returns the texts it shows once it names the place with its temperature;
     * [options] are the sizes the launcher reports for it; the run waits until [shows] holds too.
     */
    protected fun add(
        provider: Class<out AppWidgetProvider>, configuration: Class<out Activity>, options: Bundle = Bundle(),
        shows: (List<String>) -> Boolean = { true }, id: Int = 45,
    ): List<String> {
        if (!::server.isInitialized) start()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        manager.bindAppWidgetId(id, ComponentName(app, provider))
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        // each update shows as the launcher draws it anew
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, configuration)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val config = Robolectric.buildActivity(configuration, intent).setup().get()
        AppStart.runMainLooper(20000) { config.findViewById<View>(R.id.create_widget_button) != null }

        // the configuration's location row (the preview holds a location_name of its own)
        views(config.window.decorView).single { it.id == R.id.location_name && it.hasOnClickListeners() }.performClick()
        val started = shadowOf(config).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, started.intent).setup().get()
        AppStart.runMainLooper(10000) { picker.findViewById<EditText>(R.id.location_editor) != null }
        picker.findViewById<EditText>(R.id.location_editor).setText("Qui")
        val list = picker.findViewById<RecyclerView>(R.id.location_suggestion_list)
        val search = picker.supportFragmentManager.findFragmentById(R.id.location_picker_container) as LocationSearchFragment
        AppStart.runMainLooper(10000) { search.viewModel.items.value.any { it.suggestion } && list.childCount > 0 }
        list.getChildAt(0).performClick()
        AppStart.runMainLooper(10000) { picker.isFinishing }
        shadowOf(config).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        config.findViewById<View>(R.id.create_widget_button).performClick()
        AppStart.runMainLooper(20000) { texts(id).orEmpty().let { it.containsAll(listOf("Quillon Harbour", "70°")) && shows(it) } }
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertTrue(Host.mainWidgetController.getController(id)!!.isStarted)
        val shown = texts(id)!!
        assertTrue(shown.toString(), shown.containsAll(listOf("Quillon Harbour", "70°")))
        return shown
    }

    /** The server stand-in with the place's weather, and the app using it. */
    private fun start() {
        val data = folder.root
        val now = Instant.now()
        val hour = now.truncatedTo(ChronoUnit.HOURS)
        // the forecast: 15 degrees (59°) all days
        val intervals = (-30..240).joinToString(",") {
            val start = hour.plus(it.toLong(), ChronoUnit.HOURS)
            """{"start": "$start", "finish": "${start.plus(1, ChronoUnit.HOURS)}", "temperature": {"value": "15"}, "sky": {"clouds": {"value": "clear"}}}"""
        }
        for (dir in listOf("autocomplete", "world", "current", "forecast")) File(data, dir).mkdirs()
        File(data, "autocomplete/Qui.json").writeText("""[{"geoname_id": "2222222", "value": "Quillon Harbour", "name": "Quillon Harbour"}]""")
        File(data, "world/gn_2222222.json").writeText(
            """{"l": {"id": "2222222", "name": "Quillon Harbour", "path": "6255148/3017382/2222222",
               "latitude": 47.1, "longitude": -2.2, "e_time_zone": "+01:00"}}"""
        )
        File(data, "current/gn_2222222.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"}, "provider": {"id": "metno"},
               "temperature": {"value": "21"}, "sky": {"clouds": {"value": "clear"}}}}"""
        )
        File(data, "forecast/gn_2222222.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"},
               "provider": {"id": "metno"}, "intervals": {"interval": [$intervals]}}}"""
        )
        server = LocalServer(data).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        AppStart.makeProviders()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /** The texts widget [id] shows, as the home screen has its views. */
    protected fun texts(id: Int): List<String>? = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        .getViewFor(id)?.let { v -> views(v).filterIsInstance<TextView>().map { it.text.toString() } }

    /** The view and its visible descendants. */
    private fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList() else
        listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList())
}
