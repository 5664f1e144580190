/*
 * Seeds the location cache with a record for whatever id "#home" resolves to, resets the forecast
 * provider to "default", then hosts WeatherFragment as the root guided step. Clicking its second
 * row opens ForecastFragment in the same activity. A row is picked there and the page is closed,
 * each step followed by a looper idle. Afterwards the stored forecast provider and the weather
 * page's row description must both name the picked provider.
 */
package app.settings

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.system.SystemContext
import app.weather2.AppSettings
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.lib.mp.model.YoModel

/**
 * The TV weather page: it shows the stored providers, opens the forecast page, and the provider
 * picked there is stored when the page closes and shown on the weather page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherFragmentTest {
    @Test
    fun forecastProviderPickedOnItsPageIsStored() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        LocationCache.setLoading(false)
        // The home id must resolve; the record below reuses its numeric part by stripping the
        // "gn:" prefix, so the cache holds a location for home.
        val home = checkNotNull(YoModel.locationManager.resolveId("#home"))
        val json = """{"id": "${home.removePrefix("gn:")}", "name": "Oxford", "path": "2635167/6269131/${home.removePrefix("gn:")}",
            "latitude": 51.75, "longitude": -1.26}"""
        LocationCache.addInfo(LocationInfo(WeatherLocation(JsonUtils.parseElement(json) as JsonObject)))
        // Resets the forecast provider so the page starts with "Default" in both rows.
        AppSettings.setSelectedProvider("forecast", "default")

        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep)
        val activity = controller.setup().get()
        val page = WeatherFragment()
        GuidedStepSupportFragment.addAsRoot(activity, page, android.R.id.content)
        shadowOf(Looper.getMainLooper()).idle()
        // Each row's description shows its provider's name, and both start as Default.
        assertEquals(listOf("Default", "Default"), page.actions.map { it.description.toString() })

        // The row at index 1 is the forecast row, whose description is checked after the pick.
        page.onGuidedActionClicked(page.actions[1])
        shadowOf(Looper.getMainLooper()).idle()
        val forecast = activity.supportFragmentManager.fragments.filterIsInstance<ForecastFragment>().single()
        // Index 0 on the forecast page is the default provider, checked because it is the stored
        // one.
        assertTrue(forecast.actions[0].isChecked)
        // Index 2 is a provider other than the default, so a change is visible.
        val picked = forecast.actions[2]
        forecast.onGuidedActionClicked(picked)
        forecast.close()
        // The looper is idled after close so the pick is stored before it is read back.
        shadowOf(Looper.getMainLooper()).idle()

        val stored = AppSettings.getProviderId("forecast")
        // The stored id is mapped back to a name so it can be compared with the picked row's
        // title.
        assertEquals(AppSettings.getProviderName(stored!!), picked.title.toString())
        assertEquals(picked.title.toString(), page.actions[1].description.toString())
    }
}
