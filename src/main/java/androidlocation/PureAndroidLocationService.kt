/*
 * Supplies locations from the platform LocationManager to the LocationService base class. onStart
 * registers one shared listener with the chosen providers, and onStop removes it. onRestart
 * registers it again only while running, with the current mode's providers and intervals. Each fix
 * reaches deliverLocation through that listener. Last-location requests run as tasks that finish
 * with the newest last known fix. Both paths check location permission first and report an error
 * if it is missing; neither asks for it.
 */
package androidlocation

import android.annotation.SuppressLint
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.locale.LocaleManager
import app.task2.AndroidLocationRequestTask
import location.GeoLocation
import location.LocationService
import rs.core.RsError

/**
 * Location source backed by Android's own LocationManager (no Play services): the network and
 * GPS providers' updates while started, and their last known fixes on request.
 */
@SuppressLint("MissingPermission")
class PureAndroidLocationService(private val context: Context) : LocationService() {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listener = LocationListener { location -> deliverLocation(GeoLocation(location)) }

    init {
        // The service counts as available when the device has any location provider, enabled or
        // not.
        setAvailable(manager.allProviders.isNotEmpty())
    }

    private fun hasPermission(): Boolean {
        // Either fine or coarse location permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun enabledProviders(): List<String> {
        val providers = ArrayList<String>()
        // Network serves low accuracy, GPS serves high accuracy, and continuous mode takes both;
        // for example, high accuracy without continuous mode gives only GPS, if it is enabled.
        if (!isHighAccuracy() || isContinuous) {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER)
        }
        if (isHighAccuracy() || isContinuous) {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER)
        }
        // If every chosen provider is disabled, any enabled provider except the passive one is
        // used instead.
        if (providers.isEmpty()) {
            providers.addAll(manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER })
        }
        return providers
    }

    private fun requestUpdates() {
        if (!hasPermission()) {
            reportError(RsError("error", LocaleManager.getString("Permission required")))
            return
        }
        // The same intervals as the fused monitor: every fix in continuous mode, 60 s / 100 m for
        // high accuracy, 5 min / 500 m otherwise.
        val minTime = if (isContinuous) 0L else if (isHighAccuracy()) 60000L else 300000L
        val minDistance = if (isContinuous) 0f else if (isHighAccuracy()) 100f else 500f
        for (provider in enabledProviders()) {
            // Fixes arrive on the main looper; because one listener serves every provider, a
            // single removeUpdates stops them all.
            manager.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper())
        }
    }

    override fun createLastLocationRequest(): AndroidLocationRequestTask {
        return object : AndroidLocationRequestTask() {
            override fun doStart() {
                if (isCancelled) return
                if (!hasPermission()) {
                    errorFinish(RsError("error", LocaleManager.getString("Error")))
                    return
                }
                // The newest of the providers' last known fixes; none known finishes with null.
                var best: Location? = null
                for (provider in manager.getProviders(true)) {
                    val l = manager.getLastKnownLocation(provider) ?: continue
                    if (best == null || l.time > best.time) best = l
                }
                job = best?.let { GeoLocation(it) }
                done()
            }
        }
    }

    override fun onIdle() {}

    override fun onRestart() {
        // Removing the updates first drops any provider the current mode no longer chooses before
        // registering again.
        if (isRunning()) {
            manager.removeUpdates(listener)
            requestUpdates()
        }
    }

    override fun onStart() {
        requestUpdates()
    }

    override fun onStop() {
        manager.removeUpdates(listener)
    }
}
