/*
 * Streams device locations from the Google Play Services fused provider into the LocationService
 * base class. The `running` flag, together with locationTask, tracks whether updates are
 * registered; startUpdates and stopUpdates enforce it with check() and throw IllegalStateException
 * when it is out of step. Lifecycle hooks from the base class drive the flow. onStart registers
 * using the current accuracy settings, onRestart re-registers with fresh settings only while
 * running, and onStop unregisters. Fixes reach the base class through deliverLocation, and request
 * failures reach it through reportError. A separate one-shot task reads the provider's cached last
 * location.
 */
package app.location4

import android.content.Context
import android.os.Looper
import app.locale.LocaleManager
import app.analytics.Logger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import debug.DebugFlags
import device.DeviceInfo
import java.util.Date
import app.task2.AndroidLocationRequestTask
import location.GeoLocation
import location.LocationService
import rs.core.RsError
import app.time.TimeUtils

class GoogleLocationMonitor(
    private val context: Context
) : LocationService() {

    private val client = LocationServices
        .getFusedLocationProviderClient(context)
    private var running = false
    private var locationTask: Task<Void>? = null

    /**
     * Availability is decided once, at construction. SERVICE_VERSION_UPDATE_REQUIRED also counts
     * as available, so an outdated Play Services install still gets a chance to serve requests.
     */
    init {
        val status = GoogleApiAvailability
            .getInstance()
            .isGooglePlayServicesAvailable(context)
        setAvailable(status == ConnectionResult.SUCCESS
                || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
    }

    /**
     * Registered on the main looper, so it runs on the main thread. The per-fix loop only logs.
     * Just lastLocation, the most recent fix in the batch, is delivered. If the batch has none,
     * null is delivered.
     */
    private val locationCallback = object : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult) {
            val locations = locationResult.locations
            if (isDebug) {
                Logger.e("Locations fix available, size=" + locations.size)
            }
            for (index in 0 until locations.size) {
                val location = locations[index]
                if (isDebug) {
                    Logger.e("location, " + location.latitude + ", " +
                            location.longitude + ", accuracy=" + location.accuracy +
                            ", provider=" + location.provider +
                            ", time=" + TimeUtils.formatTimeHm(location.time))
                }
            }
            val bestLocation = locationResult.lastLocation
            if (isDebug) {
                Logger.e("GeoLocationManager.onLocationChanged()")
                val s = bestLocation?.latitude?.toString()
                val d = bestLocation?.longitude
                val f = bestLocation?.accuracy
                val date = bestLocation?.let { Date(it.time) }
                Logger.e("bestLocation: $s, $d, accuracy=$f, time=$date")
            }
            val geoLocation = if (bestLocation != null) GeoLocation(bestLocation) else null
            deliverLocation(geoLocation)
        }
    }

    private val failureListener = OnFailureListener {
        handleFailure(it)
    }

    private fun handleFailure(e: Exception) {
        if (e is ApiException) {
            DebugFlags.logError("onFailureLocationUpdates, ApiException", e.statusMessage)
        } else {
            DebugFlags.logError("onFailureLocationUpdates", e.message)
        }
        reportError(RsError("error", LocaleManager.getString("Permission required")))
    }

    /**
     * Stops and then starts again, so a changed isContinuous or isHighAccuracy setting takes
     * effect through a newly built request.
     */
    private fun restartUpdates() {
        if (running) stopUpdates()
        val request = createLocationRequest()
        startUpdates(request)
    }

    /**
     * `running` is set before the request is made. A later failure reported through
     * failureListener leaves it true, so stopUpdates still succeeds.
     */
    private fun startUpdates(request: LocationRequest) {
        check(!running) { "location updates already running" }
        running = true
        val cb = locationCallback
        val updatesTask = client.requestLocationUpdates(request, cb, Looper.getMainLooper())
        locationTask = updatesTask
        updatesTask?.addOnFailureListener(failureListener)
    }

    /**
     * removeLocationUpdates is only called when a task was stored by startUpdates.
     */
    private fun stopUpdates() {
        check(running) { "location updates are not running" }
        running = false
        locationTask?.let {
            client.removeLocationUpdates(locationCallback)
            locationTask = null
        }
    }

    /**
     * There are three tiers, with intervals in milliseconds. Continuous mode asks for every fix (0
     * ms, 0 m). High accuracy asks every 60 s, accepts fixes up to every 30 s and needs 100 m of
     * movement. Otherwise it uses balanced power with 300000 ms = 5 min, 120000 ms = 2 min and 500
     * m.
     */
    private fun createLocationRequest(): LocationRequest {
        val request = LocationRequest.create()
        val minTime: Long
        val minDistanceMeters: Float
        val fastestInterval: Long
        val priority: Int
        if (isContinuous) {
            priority = Priority.PRIORITY_HIGH_ACCURACY
            minTime = 0L
            minDistanceMeters = 0f
            fastestInterval = 0L
        } else if (isHighAccuracy()) {
            priority = Priority.PRIORITY_HIGH_ACCURACY
            minTime = 60000L
            minDistanceMeters = 100f
            fastestInterval = 30000L
        } else {
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
            minTime = 300000L
            minDistanceMeters = 500f
            fastestInterval = 120000L
        }
        if (isDebug) {
            Logger.e("GoogleGeoLocationMonitor.setupLocationRequest(), " +
                    "minTime=" + minTime +
                    ", minDistanceMeters=" + minDistanceMeters +
                    ", priority=" + priority)
        }
        request.setPriority(priority)
        request.setInterval(minTime)
        request.setFastestInterval(fastestInterval)
        request.setSmallestDisplacement(minDistanceMeters)
        return request
    }

    /**
     * This is a one-shot task. It checks cancellation and DeviceInfo.isAllowed() before querying.
     * A successful query with no cached location still finishes with a null job, and only a failed
     * Task ends in errorFinish.
     */
    override fun createLastLocationRequest(): AndroidLocationRequestTask {
        return object : AndroidLocationRequestTask() {
            override fun doStart() {
                if (isCancelled) return
                if (!DeviceInfo.isAllowed()) {
                    errorFinish(RsError("error", LocaleManager.getString("Error")))
                    return
                }
                val client = client
                client.getLastLocation().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        var geoLocation: GeoLocation? = null
                        val location = task.result
                        if (location != null) {
                            geoLocation = GeoLocation(location)
                        }
                        job = geoLocation
                        done()
                    } else {
                        errorFinish(RsError("error", LocaleManager.getString("Error")))
                    }
                }
            }
        }
    }

    override fun onIdle() {}

    override fun onRestart() {
        if (running) restartUpdates()
    }

    /**
     * Calls startUpdates directly, without checking `running`. A second onStart without an onStop
     * in between throws from check().
     */
    override fun onStart() {
        val request = createLocationRequest()
        startUpdates(request)
    }

    override fun onStop() {
        if (running) stopUpdates()
    }
}
