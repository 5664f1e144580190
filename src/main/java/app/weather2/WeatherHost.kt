/*
 * Listens for finished weather downloads and uses them to keep local state in step with the
 * server. Once subscribe() registers the listener on AppSettings.finishEvents, each successful,
 * uncancelled task with a response is routed by request id. "current" responses resync the clock
 * offset, compare location and city digests with cached server info and update the home provider,
 * while "forecast" responses only update the home provider. A digest mismatch or missing cached
 * info queues a download through the location source, and provider changes are written to
 * AppSettings and flushed.
 */
package app.weather2

import app.weather2.ForecastLoadTask
import runtime.Clock
import app.model.StoreConfig
import device.DeviceInfo
import app.json.JsonUtils
import app.location2.LocationCache
import app.analytics.Logger
import app.time.TimeUtils
import kotlin.math.floor
import kotlin.math.roundToInt
import math.MathUtils
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.TaskEvent
import serial.JsonElements
import yo.core.options.GeneralOptions

class WeatherHost {

    private fun checkLocationDigest(locationId: String, digest: String?) {
    	// An empty or null digest gives nothing to compare. Any difference from the cached server
    	// digest, including a null cached digest, queues a download of that location.
    	if (digest.isNullOrEmpty()) return

    	val serverInfo = LocationCache.requireInfo(locationId).requireServer()
    	val serverDigest = serverInfo.digest

    	if (serverDigest != digest) {
    		print("Location digest mismatch digest=${digest}, serverInfo.digest=${serverDigest}")
    		val settings = StoreConfig.instance.locationManager
    		settings.locationSource.requestDownload(locationId, "newDigestReceivedWithWeather")
    	}
    }

    private fun checkCityDigest(response: WeatherDownloadTask) {
        // checkNotNull throws if the response has no element or asObject yields null.
        val rootObject = checkNotNull(response.jsonElement?.let { JsonElements.asObject(it) })
        val request = response.request
        val resolvedId = request.resolvedId
        val info = LocationCache.findInfo(resolvedId)
        // With no cached info for the resolved id, no digest can be compared, so the gap is logged
        // and the location is downloaded instead.
        if (info == null) {
            val logger = Logger.instance
            logger.setTag("abstractId", request.abstractId)
            logger.setTag("resolvedId", resolvedId)
            logger.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            StoreConfig.instance.locationManager.locationSource.requestDownload(resolvedId, "checkDigestChange")
            return
        }
        val abstractInfo = info.requireServer()
        // The digest is read from "location/digest" and then its "value"; when that yields null,
        // checkLocationDigest returns without acting.
        val locationNode = JsonUtils.getObject(rootObject, "location/digest")
        val locationDigest = JsonUtils.getString(locationNode, "value")
        checkLocationDigest(resolvedId, locationDigest)

        // check city digest that comes with this request
        if (abstractInfo.hasCity()) {
            // A location that reports a city must carry its id. Unlike the location digest, a
            // missing city digest is logged and forces a download of the city.
            val cityId = abstractInfo.cityId ?: throw IllegalStateException("cityId missing")
            val cityNode = JsonUtils.getObject(rootObject, "location/cityDigest")
            val cityDigest = JsonUtils.getString(cityNode, "value")
            if (cityDigest != null) {
                checkLocationDigest(cityId, cityDigest)
            } else {
                val logger = Logger.instance
                logger.setTag("cityId", cityId)
                logger.setTag("resolvedId", resolvedId)
                logger.setTag("version", DeviceInfo.instance.versionName)
                logger.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                StoreConfig.instance.locationManager.locationSource.requestDownload(cityId, "checkDigestChange")
            }
        }
    }

	private fun handleCurrentWeather(response: WeatherDownloadTask) {
        // Only current-weather responses are used for the time sync and digest checks; forecast
        // responses go straight to the provider update.
        syncServerTime(response)
        checkCityDigest(response)
        updateHomeProvider("current", response)
    }

    private fun handleForecastWeather(response: WeatherDownloadTask) {
        updateHomeProvider("forecast", response)
    }

    private fun updateHomeProvider(requestId: String, response: WeatherDownloadTask) {
        val settings = StoreConfig.instance.locationManager
        // Nothing happens unless a fixed home id is set; after that, only the resolved home id is
        // used.
        val fixedHomeId: String? = settings.getFixedHomeId() ?: return

        val homeId = settings.resolveHomeId()
        // This one home id is logged as unexpected and skipped.
        if ("2640729" == homeId) {
            Logger.instance.recordException(IllegalStateException("Oxford unexpected"))
            return
        }

        val homeLocationId = response.request.resolvedId
        // Responses for locations other than the resolved home leave the home provider alone.
        if (homeLocationId != homeId) return

        val as1 = AppSettings

        // Stored first-home providers are preferred, with a lookup by home id as the fallback; if
        // neither exists, nothing changes.
        val providerWrapper = as1.firstHomeProviders ?: as1.findProviders(homeId)

        if (providerWrapper == null) return

        val firstHomeId = providerWrapper.firstHomeId
        // Providers recorded for a different first home are not touched.
        if (homeId != firstHomeId) {
            print("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        
        // homeId equals the response's resolved id at this point, which is what the !! relies on.
        var serverProviderId = LocationCache.requireInfo(homeId!!).requireServer().getProviderId(requestId)
        // A server provider that equals the value in AppSettings is stored as null rather
        // than as its id.
        if (as1.getProviderId(requestId) == serverProviderId) {
	        print("serverProviderId is the default one, serverProviderId reset to null")
	        serverProviderId = null
        }

        // Stores the id, possibly null, under this request id ("current" or "forecast"), and then
        // flushDirty is called.
        providerWrapper.setProviderId(requestId, serverProviderId)
        as1.flushDirty()
    }

    private fun syncServerTime(response: WeatherDownloadTask) {
        // The clock is updated here even when the response failed, and again just before the
        // system time is read.
        // The clock reads the system time on every call, so it needs no refresh here.
        if (!response.isSuccess()) return
        // A successful response must hold a JSON object, or checkNotNull throws.
        val json = checkNotNull(response.jsonElement?.let { JsonElements.asObject(it) })

        // The clock reads the system time on every call, so it needs no refresh here.
        val systemGmt = Clock.getTime()

        val serverGmtStr = JsonUtils.getString(json, "serverTime")
        val serverGmt = TimeUtils.parseDateTime(serverGmtStr)
        // A missing or unparsable serverTime is logged with the whole JSON and leaves the offset
        // unchanged.
        if (TimeUtils.isUndefined(serverGmt)) {
            val log = Logger.instance
            log.setTag("json", JsonUtils.encodeOrNullLiteral(json))
            log.recordException(IllegalStateException("serverTime is NaN"))
            return
        }
        val gmtDeltaMinutes =
            (floor(serverGmt / 60000.0).toLong() - floor(systemGmt / 60000.0).toLong()).toInt()

        // the correction goes in steps of 30 minutes
        val gmtCorrectionMinutes = (gmtDeltaMinutes / 30f).roundToInt() * 30
        // Nothing is written or emitted while the stored offset already matches.
        if (TimeUtils.timezoneOffset == gmtCorrectionMinutes) {
            // ok
            return
        }
        severe("Significant GMT difference between this computer and Skycast server.\n" + "delta: " + gmtDeltaMinutes + " min, gmt correction: " + gmtCorrectionMinutes + " min\n" + "serverGmt=" + serverGmt + "\n" + "localGmt=" + systemGmt + "")

        // The new offset is stored in TimeUtils and GeneralOptions before timeChanged fires, so
        // listeners see the updated value.
        TimeUtils.timezoneOffset = gmtCorrectionMinutes
        GeneralOptions.gmtCorrectionMinutes = gmtCorrectionMinutes
        TimeUtils.timeChanged.emit()
    }

    fun subscribe() {
        // No download result reaches the handlers below until this registration is made.
        AppSettings.finishEvents.addListener(weatherLoadListener)
    }

    /**
     * Events are cast without a check, so only TaskEvents carrying a ForecastLoadTask may reach
     * this listener. Failed, cancelled or empty tasks are ignored.
     */
    private val weatherLoadListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as TaskEvent
            val task = event.task as ForecastLoadTask
            val request = task.request
            if (task.error != null) return

            if (task.isCancelled) return

            val response = task.response ?: return

            // The request id selects the handler through two independent tests; any other id is
            // ignored.
            if ("current" == request.requestId) {
                handleCurrentWeather(response)
            }

            if ("forecast" == request.requestId) {
                handleForecastWeather(response)
            }
        }
    }
}
