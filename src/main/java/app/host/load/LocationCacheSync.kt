/*
 * Keeps the location cache and the landscape info in step. The constructor installs the
 * geolocation and location-info downloaders on the model's location manager. start subscribes to
 * cache changes, and each change delta marks the landscapes of the changed locations as new or due
 * for re-download. purgeUnusedLocations removes cached locations that are not reached from home,
 * recents, the geo and IP locations or widgets, and that carry no user data, landscape or demo
 * status. Ids are compared in normalized form.
 */
package app.host.load

import runtime.Clock
import app.host.Host
import app.location2.GeoIdUtils
import app.location2.LocationInfo
import app.location2.LocationCache
import app.location2.LocationLoadOptions
import yo.core.location.LocationManager
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import app.weather2.WeatherIconPicker
import app.settings2.WidgetOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class LocationCacheSync {
    private var initialized = false
    val locationManager: LocationManager = YoModel.locationManager
    val widgetState = WidgetOptions.widget
    val updateQueue: WeatherIconPicker = WeatherIconPicker()

    private val changeListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // Checks that the call comes in on the expected thread before the cache is read.
            Clock.thread().check()
            // The cast throws if the event is not a DeltaEvent carrying a LocationCache.Delta.
            val delta = (value as DeltaEvent).delta as LocationCache.Delta
            print("onLocationInfoCacheChange(), delta...\n$delta")
            for (opt in delta.getInfoDeltas()) {
                applyLandscapeUpdates(opt)
            }
        }
    }

    init {
        locationManager.locationProvider = GeoLocationSync()
        locationManager.locationSource = LocationInfoDownloader()
    }

    private fun collectKeptIds(): HashSet<String> {
        val actualIds = collectHomeIds()
        val fixedHomeId = locationManager.getFixedHomeId()
        if (fixedHomeId != null) {
            actualIds.add(GeoIdUtils.normalizeId(fixedHomeId))
        }
        locationManager.ipLocation?.locationId?.let {
            actualIds.add(GeoIdUtils.normalizeId(it))
        }
        for ((originalId, info) in LocationCache.infosByIdMap) {
            val id = GeoIdUtils.normalizeId(originalId)
            val resolvedId = info.getLandscapeId()
            // A cached entry is kept when it has user data, a landscape id or demo status. An
            // entry with none of these is skipped, and so is one already in the set.
            if (info.userData == null && resolvedId == null && !info.isDemo() || actualIds.contains(id)) {
                continue
            }
            actualIds.add(id)
        }
        // Parents are collected in a separate set and added afterwards, so only one level is
        // followed: if kept id A has city B, then B is kept, but B's own city is not.
        val parentIds = HashSet<String>()
        for (id in actualIds) {
            val info = LocationCache.get(id)
            if (info == null) {
                severe("info is null, locationId=$id, fixedHomeId=$fixedHomeId")
                continue
            }
            val parentId = info.requireServer().cityId
            if (parentId != null) {
                parentIds.add(GeoIdUtils.normalizeId(parentId))
            }
        }
        actualIds.addAll(parentIds)
        return actualIds
    }

    private fun collectHomeIds(): HashSet<String> {
        val actualIds = HashSet<String>()
        actualIds.add(locationManager.getHomeLocationId())
        actualIds.addAll(locationManager.myRecents)
        val geoLocationId = locationManager.geoLocation.locationId
        if (geoLocationId != null) {
            if (!actualIds.contains(geoLocationId)) {
                actualIds.add(geoLocationId)
            }
        }
        locationManager.ipLocation?.let {
            // An IP location with no location id makes this throw.
            val geoId = GeoIdUtils.normalizeId(it.locationId ?: throw IllegalStateException("Required value was null."))
            if (!actualIds.contains(geoId)) {
                actualIds.add(geoId)
            }
        }
        val infos = widgetState.getWidgetInfos()
        for (info in infos) {
            // Widget entries whose id is "#home" are skipped; the home location id was already
            // added at the start.
            if (info.locationId == "#home") continue
            actualIds.add(info.locationId)
        }
        return actualIds
    }

    private fun applyLandscapeUpdates(option: LocationLoadOptions) {
        val hostLocationManager = Host.model.locationManager
        val locationId = option.id
        for (manifest in option.landscapeItems) {
            val landscapeId = LandscapeServer.resolveFenneRenId(manifest.shortId)
            var info = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info == null) {
                info = LandscapeInfo(landscapeId)
                LandscapeInfoCollection.put(info)
            }
            // Both flags are one-shot: each is cleared on the manifest once it has been acted on,
            // so a later delta does not repeat it. active wins over enabled.
            if (manifest.active) {
                print("isNew, id=" + manifest.shortId)
                manifest.active = false
                info!!.setNew(true)
                // The notified state is reset only for the home location.
                if (hostLocationManager.getHomeLocationId() == locationId) {
                    info!!.setNotified(false)
                }
            } else if (manifest.enabled) {
                print("isReloadPending, id=" + manifest.shortId)
                manifest.enabled = false
                info!!.setRedownloadPending(true)
            }
            // Each info is applied once per item, and the collection once after the loop.
            info!!.apply()
        }
        LandscapeInfoCollection.apply()
    }

    fun purgeUnusedLocations() {
        val keptIds = collectKeptIds()
        val map = LocationCache.infosByIdMap
        val toPurge = ArrayList<String>()
        for (id in map.keys) {
            val geoId = GeoIdUtils.normalizeId(id)
            if (keptIds.contains(geoId)) continue
            // One hard-coded id is always left out of the purge.
            if (GeoIdUtils.normalizeId("2640729") == GeoIdUtils.normalizeId(geoId)) continue
            toPurge.add(geoId)
        }
        // Nothing is logged or removed when every cached id is kept.
        if (toPurge.isEmpty()) return
        print("purgeLocations: unused " + toPurge.size + " of " + map.size)
        for (i in 0 until toPurge.size) {
            val id = GeoIdUtils.requireStrippedId(toPurge[i])
            val info = map[id] as LocationInfo
            print("location purged, id=$id")
            // Removing the home location counts as an error and stops the purge with an exception.
            if (info.id == locationManager.getHomeLocationId()) {
                throw IllegalStateException("Attempt to delete home")
            }
            LocationCache.removeInfo(info)
            if (info.requireServer().id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    fun start() {
        // start may be called only once per instance; a second call throws.
        if (initialized) {
            throw IllegalStateException("Already initialized")
        }
        initialized = true
        LocationCache.getChangeEvent().addListenerNow(changeListener)
    }

    companion object {
        @JvmField
        var testMode = false
    }
}
