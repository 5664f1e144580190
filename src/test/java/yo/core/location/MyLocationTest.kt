package yo.core.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.host.Host
import app.location2.LocationManagerDelta
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import rs.core.event.DeltaEvent
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.core.options.GeoLocationOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchViewModel
import java.io.File
import android.location.LocationManager as AndroidLocationManager

/**
 * "My location" from the location search's current-location button: with location on and
 * allowed, and Android's own location service chosen in the options (Play services' fused
 * provider can't run here), the app asks the device for updates; the fix it reports is looked up
 * on the server stand-in by its coordinates (the geo download work) and `#home` resolves to that
 * place instead of the default one, and the location manager announces the home change.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class MyLocationTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server?.close()
    }

    @Test
    fun deviceFixBecomesHome() {
        val app = RuntimeEnvironment.getApplication()
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2988507", "name": "Paris", "path": "6255148/3017382/2988507",
               "latitude": 48.85, "longitude": 2.35, "e_time_zone": "+01:00"}}"""
        )
        val server = LocalServer(folder.root).start()
        this.server = server
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        GeoLocationOptions.setServiceId("pure_android")
        // the device: location on and allowed
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val device = shadowOf(app.getSystemService(AndroidLocationManager::class.java))
        device.setLocationEnabled(true)
        device.setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, true)
        // the app runs in its main process, where WorkManager runs the work, and the network is up
        // and validated, as the geo download work's constraint asks
        ShadowApplication.setProcessName(app.packageName)
        app.applicationInfo.processName = app.packageName
        val network = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
        val fix = Location(AndroidLocationManager.NETWORK_PROVIDER)
        fix.latitude = 48.85
        fix.longitude = 2.35
        fix.accuracy = 30f
        fix.time = System.currentTimeMillis()

        AppStart.makeProviders()
        var ready = false
        Host.loadModelAsync { ready = true }
        AppStart.runMainLooper(20000) { ready }
        val manager = YoModel.locationManager
        assertEquals("gn:2640729", manager.resolveId("#home"))

        // the main screen hears of each change of the manager's locations
        var homeChanges = 0
        manager.geoEvent.connectFunction { e: Any? ->
            if (((e as DeltaEvent).delta as LocationManagerDelta).isHomeChanged) homeChanges++
        }
        LocationSearchViewModel().requestCurrentLocation()
        var sent = false
        AppStart.runMainLooper(20000) {
            // the device reports its fix once the app asks for updates
            if (!sent && device.getLocationUpdateListeners(AndroidLocationManager.NETWORK_PROVIDER).isNotEmpty()) {
                device.simulateLocation(fix)
                sent = true
            }
            manager.resolveId("#home") == "gn:2988507" && homeChanges > 0
        }
        assertTrue(sent)
        assertTrue(homeChanges > 0)
        assertTrue(manager.isGeoLocationEnabled)
        assertEquals("gn:2988507", manager.myGeoLocation.locationId)
        assertEquals("gn:2988507", manager.resolveId("#home"))
        assertTrue(server.requests.any { it.contains("request=world") && it.contains("lat=48.85") })
    }
}
