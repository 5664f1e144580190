/*
 * Drives LocationPropertiesViewModel through a rename, a make-home click and a back press against
 * the shared location cache and location manager, checking what each step stores and what the
 * close event carries. The location is added to the cache from a small JSON record, geo location
 * is switched off first, and the previous fixed home is restored at the end.
 */
package app.location.ui

import android.app.Application
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.system.SystemContext
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import result.LocationResult
import yo.lib.mp.model.YoModel

/**
 * The location properties screen's model (LocationPropertiesFragment): a rename is stored in the
 * location cache, "make home" makes the location the fixed home, and leaving reports both.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationPropertiesViewModelTest {
    @Test
    fun renameAndMakeHomeAreSavedAndReported() {
        val app = RuntimeEnvironment.getApplication()
        // Both app contexts are initialized with the Robolectric application before any cache or
        // model call.
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        val json = JsonUtils.parseElement(
            """{"id": "2653822", "name": "Cardiff", "path": "2635167/2634895/2653822",
               "latitude": 51.48, "longitude": -3.18}"""
        ) as JsonObject
        // The cache is shared, so the record is added only if "gn:2653822" is not already there;
        // the lookup key is the JSON id with a "gn:" prefix.
        if (LocationCache.findInfo("gn:2653822") == null) LocationCache.addInfo(LocationInfo(WeatherLocation(json)))
        val manager = YoModel.locationManager
        // With geo location off beforehand, the make-home click is then expected to leave it off.
        manager.setGeoLocationOn(false)
        val oldHome = manager.getFixedHomeId()

        val model = LocationPropertiesViewModel()
        val closed = ArrayList<LocationResult>()
        // Collects every close event, so the back press can be checked to emit exactly one.
        model.closeEvent.connectFunction { closed.add(it as LocationResult) }
        model.onViewCreated(LocationParams("gn:2653822", false))
        assertEquals("Cardiff", model.title.value)
        assertTrue(model.homeState.value.enabled)
        // The model lists exactly these two items, in this order.
        assertEquals(listOf("current", "forecast"), model.itemsSignal.value.map { it.id })

        model.onNameChanged("Caerdydd")
        assertEquals("Caerdydd", LocationCache.findInfo("gn:2653822")!!.name)
        assertEquals("Caerdydd", model.title.value)

        model.onMakeHomeClick()
        assertEquals("gn:2653822", manager.getFixedHomeId())
        assertFalse(manager.isGeoLocationSwitchedOn())
        // Once the location is the home, the home action is disabled.
        assertFalse(model.homeState.value.enabled)

        model.onBackPressed()
        val event = closed.single()
        assertEquals("gn:2653822", event.locationId)
        assertTrue(event.nameChanged)
        assertTrue(event.homeChanged)
        // Puts the fixed home back so the shared location manager is left as it was found.
        manager.setFixedHomeId(oldHome)
    }
}
