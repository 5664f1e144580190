package yo.weather.ui.mp

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.system.SystemContext
import app.ui3.ViewIds
import app.weather2.AppSettings
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The forecast provider screen as the settings open it: it lists "Default" and the forecast
 * providers in their rows (app.ui3.LayoutIds' fixed layout numbers), a tap on a provider moves the
 * selection, and leaving the screen stores the choice as the forecast setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ForecastWeatherSettingsActivityTest {
    @Test
    fun listsTheProvidersAndStoresTheTappedOne() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        YoModel.loadTask = null
        LocationCache.setLoading(false)
        val id = checkNotNull(YoModel.locationManager.resolveId("#home"))
        val json = """{"id": "${id.removePrefix("gn:")}", "name": "Oxford", "path": "2635167/6269131/${id.removePrefix("gn:")}", "latitude": 51.75, "longitude": -1.26}"""
        if (LocationCache.findInfo(id) == null) LocationCache.addInfo(LocationInfo(WeatherLocation(JsonUtils.parseElement(json) as JsonObject)))

        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(ViewIds.CONTENT)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val ids = listOf("default") + AppSettings.forecastProviderIds
        assertEquals(ids.size, list.adapter!!.itemCount)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RadioButton>(ViewIds.radioButton).isChecked)

        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        list.layout(0, 0, 480, 800)
        assertTrue(list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<RadioButton>(ViewIds.radioButton).isChecked)
        activity.onBackPressed()
        assertEquals(ids[2], AppSettings.getProviderIdForRequest("forecast"))
    }

    @Test
    @Config(application = YoWindowApplication::class)
    fun backBeforeTheModelHasLoadedClosesTheScreen() {
        // The app has just started (the screen restored on a new process): its model has not
        // loaded yet. The case above ran in this sandbox and skipped the load, so its task is made
        // again as the process starts with it.
        AppStart.makeProviders()
        YoModel.loadTask = YoModel.LoadTask()

        val activity = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java).setup().get()
        assertFalse(activity.isReady())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
