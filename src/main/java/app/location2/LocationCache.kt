/*
 * Keeps one process-wide registry of LocationInfo objects and folds their individual change
 * notices into batched cache-level change events. addInfo stores an info under its id minus a
 * leading "gn:". It unsubscribes any different info it replaces, attaches deltaListener to the new
 * one and emits infoAddedEvent. removeInfo detaches the listener and emits infoRemovedEvent only
 * if an entry was dropped. An info's DeltaEvent is queued in pendingDeltas and resumes the
 * validator job, whose onValidate calls notifyChanged to wrap the queue in a Delta and emit it on
 * changeEvent. The id lookups all go through findInfo, and all of them except findInfo throw on a
 * miss.
 */
package app.location2

import app.analytics.Logger
import app.time2.NameHashes
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.thread.ThreadBoundJob
import runtime.Clock

object LocationCache {
    private var pendingValidation: Boolean = false
    private var initialized: Boolean = false
    private val changeEvent = FunctionSignal()
    @JvmField
    var infoAddedEvent: FunctionSignal = FunctionSignal()
    @JvmField
    var infoRemovedEvent: FunctionSignal = FunctionSignal()
    /**
     * Entries keep insertion order, so toString and clearAll walk them in the order each key was
     * first stored; putting an existing key again keeps its original position.
     */
    val infos = LinkedHashMap<String, LocationInfo>() // key = id
    /**
     * Runs onValidate, which flushes pendingDeltas through notifyChanged; handleDelta resumes it
     * after every queued delta.
     */
    private val cacheValidator =
        ThreadBoundJob(this@LocationCache::onValidate, "LocationInfoCache", Clock.thread())
    /**
     * A var because notifyChanged swaps in a fresh list instead of clearing this one, so a Delta
     * already emitted keeps the batch it was given while new deltas go to the new list.
     */
    private var pendingDeltas = mutableListOf<LocationLoadOptions>()
    private val deltaListener = object : ObjectEventListener<Any?> {
        // Expects the DeltaEvent that LocationInfo.apply emits, carrying that info's
        // LocationLoadOptions; any other payload fails the casts with ClassCastException.
        fun handleDelta(value: Event) {
            ensureValidated()
            val delta = (value as DeltaEvent).delta as LocationLoadOptions
            pendingDeltas.add(delta)
            getValidator().resume()
        }

        override fun onEvent(o: Any?) {
            handleDelta(o as Event)
        }
    }

    init {
        ensureValidated()
    }

    @JvmStatic
    fun notifyChanged() {
        ensureValidated()
        // Example: if two infos call apply() before the validator runs, the list holds two options
        // and listeners get one Delta with both.
        val a = Delta(pendingDeltas)
        pendingDeltas = mutableListOf()
        changeEvent.emit(DeltaEvent("change", a))
    }

    private fun ensureValidated() {
        if (!pendingValidation) return
        Clock.thread().check()
    }

    @JvmStatic
    val ids: Set<String>
        get() {
            ensureValidated()
            // Each stored key goes through GeoIdUtils.normalizeId, so keys that normalize to the
            // same string collapse into one set entry; an empty cache gives an empty set.
            val keys = infosByIdMap.keys
            val set = HashSet<String>()
            for (id in keys) {
                set.add(GeoIdUtils.normalizeId(id))
            }
            return set
        }

    /**
     * Throws IllegalStateException when no info is cached under the id, including for an id that
     * findInfo cannot match.
     */
    @JvmStatic
    fun requireInfo(id: String): LocationInfo = checkNotNull(findInfo(id))

    @JvmStatic
    val infosByIdMap: MutableMap<String, LocationInfo>
        get() {
            ensureValidated()
            return infos
        }

    /**
     * @param inputId can be normalized or not.
     */
    @JvmStatic
    fun findInfo(inputId: String?): LocationInfo? {
        ensureValidated()
        // A null id gives null rather than throwing; a non-null id is passed through
        // GeoIdUtils.requireStrippedId before the map lookup, so both forms the doc comment allows
        // end up at one key.
        if (inputId == null) return null
        val infosMap = infosByIdMap
        val id = GeoIdUtils.requireStrippedId(inputId)
        return infosMap[id]
    }

    private fun onValidate() {
        notifyChanged()
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun clearAll() {
        // Detaches each info before emptying the map by calling removeAll on its dispatcher and
        // clearing its parent; unlike removeInfo it emits no infoRemovedEvent.
        val it = infosByIdMap.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            entry.value.eventDispatcher.removeAll()
            entry.value.setParent(null)
        }
        infosByIdMap.clear()
    }

    fun addInfo(info: LocationInfo) {
        ensureValidated()
        val h = info.requireServer()
        var id = info.id
        // Only a leading "gn:" is cut: "gn:123" is stored under "123", while an id with "gn:"
        // anywhere else is kept whole.
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3)
        }
        // A district can be added only after its city: when the server names a city that is not
        // cached, both ids are logged as keys and the method throws before touching the map.
        if (h.hasCity()) {
            val cityId = GeoIdUtils.normalizeIdOrNull(h.cityId)
            val cityInfo = findInfo(cityId)
            if (cityInfo == null) {
                val logger = Logger
                logger.setStringKey("locationId", info.id)
                logger.setStringKey("cityId", cityId.toString())
                throw IllegalStateException("cityInfo missing")
            }
        }
        // A different info that was under the key is unsubscribed, so its later deltas no longer
        // reach the cache; re-adding the same instance skips the unsubscribe before addListenerNow
        // runs.
        val previous = infosByIdMap.put(id, info)
        if (previous != null && previous !== info) {
            previous.eventDispatcher.unsubscribe(deltaListener)
        }
        info.eventDispatcher.addListenerNow(deltaListener)
        // Also emitted when an add replaces an entry, and no infoRemovedEvent goes out for the
        // replaced info.
        infoAddedEvent.emit(info)
    }

    fun removeInfo(info: LocationInfo) {
        ensureValidated()
        val id = GeoIdUtils.requireStrippedId(checkNotNull(info.id))
        // The listener is removed even when the id is not in the map; the removal event below
        // fires only when an entry was actually present.
        info.eventDispatcher.unsubscribe(deltaListener)
        // Removes whatever entry holds the id, which may be a different instance from info, yet
        // infoRemovedEvent still reports the argument.
        val removed = infosByIdMap.remove(id) != null
        p("LocationInfoCache", "remove ${info.id} success $removed")
        if (!removed) return
        infoRemovedEvent.emit(info)
    }

    fun setInitialized(g: Boolean) {
        initialized = g
    }

    fun getChangeEvent(): FunctionSignal {
        return changeEvent
    }

    fun getValidator(): ThreadBoundJob {
        return cacheValidator
    }

    // The names the callers use for the lookups, registry and state above.

    @JvmStatic
    fun get(id: String?): LocationInfo = checkNotNull(findInfo(id))

    /**
     * Looks the id up through get, so an unknown or null id throws IllegalStateException and no
     * entry is added.
     */
    fun getOrCreate(id: String?): LocationInfo = get(id)

    @JvmStatic
    fun getInfo(id: String?): LocationInfo = checkNotNull(findInfo(id))

    @JvmStatic
    fun getById(id: String?): LocationInfo = checkNotNull(findInfo(id))

    /** The info a redirect id (a district's city, see WeatherLocation.redirectId) names. */
    @JvmStatic
    fun getByAlias(id: String?): LocationInfo = checkNotNull(findInfo(id))

    @JvmStatic
    fun getLocationInfo(id: String?): LocationInfo = checkNotNull(findInfo(id))

    @JvmStatic
    fun infoFor(id: String?): LocationInfo = checkNotNull(findInfo(id))

    /** The cached info itself, to change and apply. */
    @JvmStatic
    fun editable(id: String?): LocationInfo = checkNotNull(findInfo(id))

    /**
     * The cache is loading from the database until the load task switches loading off.
     */
    @JvmStatic
    fun isLoading(): Boolean = !initialized

    /**
     * LocationManager's name for the cache being rebuilt: it holds its change events back, and
     * reports a missing IP-location info only once the load is over, so this is true while loading.
     */
    @JvmStatic
    fun isReady(): Boolean = !initialized

    /**
     * Inverts into initialized: setLoading(true) stores false, which isLoading then reports as
     * true.
     */
    @JvmStatic
    fun setLoading(value: Boolean) = setInitialized(!value)

    /**
     * Builds one block per entry from the normalized id, the name and the info's own toString run
     * through NameHashes.format, applying trimIndent to each block before appending it.
     */
    override fun toString(): String {
        ensureValidated()
        var result = ""
        val infos = infosByIdMap
        val entrySet = infos.entries
        for (entry in entrySet) {
            val locId = GeoIdUtils.normalizeId(entry.key)
            val info = entry.value
            val s0 = "\n    " + locId + ", " + info.name + "\n    " +
                    NameHashes.format("$info") + "\n\n\n    "
            result += s0.trimIndent()
        }
        return result
    }

    /**
     * Wraps the batch notifyChanged took, with one LocationLoadOptions per apply() of a cached
     * info, so an info applied twice before a flush appears twice; the cache no longer writes to
     * the list once it is wrapped.
     */
    class Delta(private val infoDeltas: List<LocationLoadOptions>) {
        fun getInfoDeltas(): List<LocationLoadOptions> {
            return infoDeltas
        }

        override fun toString(): String {
            var result = "LocationInfoCache\n"
            for (i0 in infoDeltas) {
                result += "$i0\n"
            }
            return result
        }
    }
}
