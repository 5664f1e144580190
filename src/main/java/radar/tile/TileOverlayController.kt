/*
 * Drives a time-lapse radar overlay on a map: it reads capabilities, builds one overlay wrapper
 * per radar time moment, loads the visible tiles of each moment through a TileLoader, and switches
 * moments on request or on a one-second playback loop. Tile progress flows from loader listeners
 * into markTileLoading and onTileDataLoaded, which update the shared tileRegistry states and the
 * wrapper of the tile's moment, emit events and re-arm an idle timer. After two quiet seconds with
 * no loading, the idle path may request high-res tiles for the displayed moment. Capabilities and
 * overlays are set up only through showOverlays, and dispose tears everything down, after which
 * listener callbacks check the disposed flag. Callbacks are posted to a main-dispatcher coroutine
 * scope.
 */
package radar.tile

import runtime.Clock
import debug.DebugFlags
import app.tiles.CachedTileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import app.analytics.Logger
import map.core.CameraPosition2
import geo.GeoPoint
import geo.GeoRegion
import map.core.MapController
import map.core.VisibleRegion
import forecast.RallelixRequestFactory
import forecast.RequestQueue
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.event.ObservableValue
import rs.core.print
import status.RadarLoadState
import app.analytics.Analytics2
import app.thread.ThreadGuard
import tiles.TileCache
import tiles.TileData
import tiles.TileListener
import tiles.TileLoader
import app.tileoverlay.TileLayer
import app.tileoverlay.TileOverlayOptions2
import app.tileoverlay.TileSource
import app.time.DelayTimer
import app.time.TimeUtils
import app.tiles.render.TileMath
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.CapabilitiesLoadTask

class TileOverlayController(
    private val map: MapController,
    private val locationCategory: LocationCategory,
    private val variant: Int,
    val requestFactory: RallelixRequestFactory,
) {
    /**
     * Moment whose overlay is displayed. Every wrapper lookup keys on OverlayKeys.overlayKey of
     * this value, so a null moment looks up the string "null".
     */
    private var currentMoment: RadarTimestamp? = null
    /**
     * One wrapper per moment, keyed by overlayKey(moment); wrappers track per-moment tile loading
     * and visibility.
     */
    private val overlays = HashMap<String, TileOverlayWrapper>()
    /**
     * Providers created by createTileOverlay, stored under the same keys as overlays so
     * removeOverlays can dispose both together.
     */
    private val tileOverlays = LinkedHashMap<String, TileSource>()
    /**
     * Integer zoom at construction; onCameraChange drops loadingCallback once the zoom falls below
     * it.
     */
    private val initialZoom = TileMath.floatToInt(map.cameraPosition.zoom)
    private var currentZoom = initialZoom
    private var disposed = false
    /**
     * Called when the live moment's provider reports all tiles loaded; performAfterOverlaysAdded
     * sets it to loadInitialTiles.
     */
    internal var loadingCallback: (() -> Unit)? = null
    private var loadingOverlay: TileLayer? = null
    /**
     * Guards the loading-overlay callback so it fires once per showLoadingOverlay call, even if
     * the provider reports several times.
     */
    internal var loadingStarted = false
    /**
     * Non-null only while the idle timer runs; startIdleTimer requires it to be null and
     * cancelIdleTimer resets it.
     */
    private var idleTimer: DelayTimer? = null
    private var userInteracting = false
    internal val loadStateEvent = ObservableValue<RadarLoadState>(RadarLoadState.ready())
    /**
     * The live moment; removeOverlayData makes it current again.
     */
    private var lastMoment: RadarTimestamp? = null
    /**
     * Kept sorted by TimeComparator in addOverlayWrapper; positions in this list are the frame
     * indices sent through frameIndexEvent.
     */
    internal val timeMoments: MutableList<RadarTimestamp> = ArrayList()
    private var playing = false
    private var playbackJob: Job? = null
    /**
     * Clock time of the last tile load, camera change, moment switch or pause; the idle handler
     * waits until 2000 ms have passed since it.
     */
    private var lastActivityTime = 0L
    /**
     * Set when the camera position changes and cleared whenever an overlay is shown.
     */
    private var cameraMoved = false
    /**
     * Latest TileData per cache key, scanned by invalidateErrorTiles to find tiles in the ERROR
     * state.
     */
    private val tileDataByKey = HashMap<String, TileData>()
    private val tileLoader: TileLoader
    /**
     * Per-tile load state shared with every RadarTileProvider; markTileLoading sets LOADING and
     * onTileDataLoaded writes the state resolved from the data.
     */
    private val tileRegistry: TileStateStore = TileStateStore()
    private val tileRequestConfig: RequestQueue
    private val tileCache = TileCache
    val tilesEvent = FunctionSignal()
    private var debugTileOverlay: CachedTileProvider? = null
    private var debugOverlayHandle: TileLayer? = null
    private var lastCameraPosition = GeoPoint(0.0, 0.0)
    /**
     * Ensures the "tiles" event is emitted once per loading batch; onTileDataLoaded clears it when
     * nothing is loading any more.
     */
    private var loadingTiles = false
    private var zoomListener: ((Int) -> Unit)? = null
    /**
     * All listener work is posted here; dispose cancels it so no posted callback runs afterwards.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)
    private val busy = FunctionSignal()


    /**
     * Runs on each tick of the 300 ms idle timer. It calls performWhenIdle only after 2000 ms
     * without activity, with no user interaction and no overlay loading. If an overlay is loading,
     * the timer is cancelled instead and onTileDataLoaded re-arms it once loading settles.
     * Example: last activity at 10000 ms, a tick at 11800 gives 1800 and returns; a tick at 12100
     * gives 2100 and proceeds.
     */
    private val idleHandler = ObjectEventListener<Any?> { _ ->
        if (idleTimer == null) throw IllegalStateException("RsTimer null")
        idleTimer ?: return@ObjectEventListener
        val timeNow = Clock.now()
        val idleTime = timeNow - lastActivityTime
        if (idleTime < 2000) {
            return@ObjectEventListener
        }
        if (userInteracting) {
            return@ObjectEventListener
        }
        if (hasLoadingOverlays()) {
            cancelIdleTimer()
            return@ObjectEventListener
        }
        scope.launch {
            performWhenIdle()
        }
    }

    val timeMomentEvent: ActionSignal = ActionSignal()
    val playbackEvent = ActionSignal()
    val pauseEvent = ActionSignal()
    val frameIndexEvent = FunctionSignal()

    /**
     * Builds the request queue and loader, disables map rotation, and seeds timeMoments with a
     * single moment at the cache's current time, so currentMoment and lastMoment are non-null
     * before capabilities arrive.
     */
    init {
        tileCache.init()
        tileRequestConfig = RequestQueue()
        tileRequestConfig.setReady(true)
        val loader = TileLoader(tileRequestConfig, requestFactory)
        tileLoader = loader
        // Both loader callbacks are posted to the main scope rather than run inline.
        loader.listener = object : TileListener {
            override fun onTileRequested(params: TileParams) {
                scope.launch { markTileLoading(params) }
            }

            override fun onTileLoaded(tileData: TileData) {
                scope.launch { onTileDataLoaded(tileData) }
            }
        }
        this.map.uiSettings.setRotateGesturesEnabled(false)

        // 10 * 60 * 1000 = 600000 ms, a ten-minute maximum age for cached tiles.
        tileCache.setMaxAge(10 * 60 * 1000.toLong())
        val timeNow = Clock.now()
        tileCache.touch(timeNow)
        val firstMoment = RadarTimestamp( tileCache.currentTime(), selectRadarLayer())
        timeMoments.add(firstMoment)
        setCurrentMoment(firstMoment)
        lastMoment = firstMoment
        Logger.debug("YoRadar::TileOverlayController", "init: locationCat=$locationCategory")
    }

    /**
     * Hides the current overlay, makes the live moment current again and forgets all wrappers and
     * moments. It does not dispose wrappers; removeOverlays does that and runs first in dispose.
     */
    private fun removeOverlayData() {
        Logger.debug("YoRadar::TileOverlayController", "removeOverlayData")
        hideOverlay(currentMoment)
        setCurrentMoment(lastMoment)
        overlays.clear()
        timeMoments.clear()
    }

    /**
     * Validates the selected layer's image data, builds the moment list, sets map and loader zoom
     * bounds from all layers, adds one wrapper per moment, then shows the current moment and
     * starts listening to the camera. Any failure sets the error load state and returns false.
     * currentMoment must already be set by initCurrentMoment.
     */
    private fun onCapabilitiesLoaded(data: CapabilitiesData?): Boolean {
        if (data == null) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null")
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        val layer = selectRadarLayer()
        val imageData = data.getImageData(layer.layerId())
        val extent = imageData?.extent
        val times = imageData?.times
        val availableTimes = times?.available
        if (imageData == null || extent == null || times == null || availableTimes == null) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data")
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        if (times.current == null) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null")
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        // A null result from the factory is treated as no moments.
        val moments = TileRequestFactory.buildTimesFromCapabilities(layer, data) ?: ArrayList()
        val uniqueMoments: MutableList<RadarTimestamp> = ArrayList()
        // Keeps only the first moment seen for each RadarApi, so layersIds names each layer once.
        // Example: [A@t1, A@t2, B@t1] gives layersIds [A, B].
        val uniqueApis = HashSet<RadarApi>()
        for (moment in moments) {
            if (uniqueApis.add(moment.api)) {
                uniqueMoments.add(moment)
            }
        }
        val layersIds = uniqueMoments.map { it.api }
        // Largest minZoom across the layers; a layer without image data or extent counts as 0.
        // Example: minZooms 3 and 5 give 5.
        var maxMinZoom: Int? = null
        if (layersIds.isNotEmpty()) {
            val firstImageData = data.getImageData(layersIds[0].layerId())
            val firstImageExtent = firstImageData?.extent
            var largestMinZoom = if (firstImageData == null || firstImageExtent == null) 0 else firstImageExtent.minZoom
            for (i in 1 until layersIds.size) {
                val iimageData = data.getImageData(layersIds[i].layerId())
                val iimageExtent = iimageData?.extent
                val minZoom = if (iimageData == null || iimageExtent == null) 0 else iimageExtent.minZoom
                if (largestMinZoom < minZoom) {
                    largestMinZoom = minZoom
                }
            }
            maxMinZoom = largestMinZoom
        }
        // Floors the minimum zoom at 4: minZooms 2 and 3 give 4, and an empty layer list also
        // gives 4.
        maxMinZoom = (maxMinZoom ?: 4).coerceAtLeast(4)
        map.minZoom = maxMinZoom
        tileLoader.setMinZoom(maxMinZoom)
        // Smallest maxZoom across the layers, so every layer has data at every allowed zoom; a
        // layer without extent counts as 6. Example: 8 and 10 give 8. No layers gives 6.
        var maxMaxZoom: Int? = null
        if (layersIds.isNotEmpty()) {
            val firstImageData = data.getImageData(layersIds[0].layerId())
            val firstImageExtent = firstImageData?.extent
            var maxZoom = if (firstImageData == null || firstImageExtent == null) 6 else firstImageExtent.maxZoom
            for (i in 1 until layersIds.size) {
                val iimageData = data.getImageData(layersIds[i].layerId())
                val iimageExtent = iimageData?.extent
                val iMaxZoom = if (iimageData == null || iimageExtent == null) 6 else iimageExtent.maxZoom
                if (maxZoom > iMaxZoom) {
                    maxZoom = iMaxZoom
                }
            }
            maxMaxZoom = maxZoom
        }
        val maxZoom = maxMaxZoom ?: 6
        map.maxZoom = maxZoom
        Logger.info(
            "YoRadar::TileOverlayController",
            "onCapabilitiesLoaded: timeMoments=${timeMoments.size}, time=${availableTimes.size}, current=${times.current}, layersIds=$layersIds"
        )
        // Stops at the first wrapper that fails to be added. With an empty moment list ok stays
        // false, so that case also ends in the error state.
        var ok = false
        for (it in moments) {
            ok = addOverlayWrapper(it, false)
            if (!ok) break
        }
        if (!ok) {
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        // showOverlay creates the current moment's provider on first display.
        checkNotNull(currentMoment)
        showOverlay(currentMoment)
        listenCameraChanges()
        return moments.isNotEmpty()
    }

    /**
     * Disposes each wrapper and the provider stored under the same key, then clears wrappers and
     * moments.
     */
    private fun removeOverlays() {
        Logger.debug("YoRadar::TileOverlayController", "removeOverlays")
        for (k in overlays.keys) {
            overlays[k]?.dispose()
            tileOverlays[k]?.dispose()
        }
        overlays.clear()
        timeMoments.clear()
    }
    /**
     * Replaces any camera listener on the map; onCameraChange detaches and re-registers it around
     * its own corrective move.
     */
    private fun listenCameraChanges() {
        map.setOnCameraChangeListener(ObjectEventListener<Any?> {
            onCameraChange(it as CameraPosition2)
        })
    }


    /**
     * Requests every given tile at high resolution for one moment. The list must be non-empty and
     * share the first entry's time, since the wrapper is found from tileParamsList[0]; the wrapper
     * must have no loading tiles. Each tile is marked loading before any request is issued, so
     * wrapper counts rise before a callback can lower them. Callbacks here run inline and are
     * dropped after dispose.
     */
    private fun requestHighResTiles(tileParamsList: List<TileParams>) {
        Logger.info("YoRadar::TileOverlayController", "requestHighResTiles: ${tileParamsList.size}")
        val key = OverlayKeys.overlayKey(tileParamsList[0].time)
        val overlay = checkNotNull(overlays[key])
        check(!overlay.hasLoadingTiles()) { "Overlay is already loading" }

        for (tileParams in tileParamsList) {
            markTileLoading(tileParams)
        }
        val tileListener = object : TileListener {
            override fun onTileRequested(tileParams: TileParams) {
                if (disposed) return
                this@TileOverlayController.markTileLoading(tileParams)
            }

            override fun onTileLoaded(tileData: TileData) {
                if (disposed) return
                this@TileOverlayController.onTileDataLoaded(tileData)
            }
        }
        for (tileParams in tileParamsList) {
            tileLoader.loadTile(tileParams, tileListener)
        }
    }

    /**
     * Stops the timer and clears its tick listeners, then nulls the field so ensureIdleTimer can
     * start a fresh one. Does nothing when no timer runs.
     */
    private fun cancelIdleTimer() {
        if (idleTimer == null) return
        Logger.debug("YoRadar::TileOverlayController", "cancelIdleTimer")
        val timer = idleTimer
        if (timer != null) {
            timer.stop()
            timer.tickEvent.clear()
            idleTimer = null
        }
    }

    /**
     * Called from the playback loop: requests the visible tiles of the first moment that is not
     * fully ready, or nothing when all are ready.
     */
    private fun requestMissingTiles() {
        val moment = resolveDisplayedMoment()
        if (moment != null) {
            Logger.info("YoRadar::TileOverlayController", "requestMissingOverlayTiles: $moment")
            requestTimeMomentTiles(moment, getVisibleTiles())
        }
    }

    /**
     * Requires a running playback job; stopPlayback only calls it while playing.
     */
    private fun cancelPlaybackTimer() {
        Logger.info("YoRadar::TileOverlayController", "cancelPlaybackTimer")
        checkNotNull(playbackJob)
        playbackJob!!.cancel()
        playbackJob = null
    }

    /**
     * Requests each visible tile of the moment that has no finished data; tiles already loaded or
     * errored are skipped. A tile is flagged highRes when the map zoom equals the loader's current
     * zoom. Each tile is marked loading before any request goes out, and callbacks are ignored
     * after dispose.
     */
    private fun requestTimeMomentTiles(moment: RadarTimestamp, visibleTiles: List<TileCoord>) {
        Logger.info("YoRadar::TileOverlayController", "requestTimeMomentTiles: $moment")
        Logger.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: visibleTiles=${visibleTiles.size}")

        Logger.debug("YoRadar::TileOverlayController", "requestTimeMomentTiles: requesting tile load $moment")
        // Fails fast when no wrapper exists for the moment; markTileLoading would throw for it
        // anyway.
        val overlay = checkNotNull(overlays[OverlayKeys.overlayKey(moment)])
        // create list of requests
        val tileParamsList = ArrayList<TileParams>(visibleTiles.size)
        for (i in 0 until visibleTiles.size) {
            val tileParams = TileParams(visibleTiles[i], moment, moment.api)
            val tileData = tileLoader.getTileData(tileParams)
            if (tileData != null && (tileData.isError || tileData.isLoaded)) {
                Logger.info("YoRadar::TileOverlayController", "requestTimeMomentTiles: skipping $tileParams")
                continue
            }
            if (getZoom() == tileLoader.currentZoom()) {
                tileParams.highRes = true
            }
            tileParamsList.add(tileParams)
            markTileLoading(tileParams)
        }
        val tileListener = object : TileListener {
            override fun onTileRequested(tileParams: TileParams) {
                if (disposed) return
                this@TileOverlayController.markTileLoading(tileParams)
            }

            override fun onTileLoaded(tileData: TileData) {
                if (disposed) return
                this@TileOverlayController.onTileDataLoaded(tileData)
            }
        }
        Logger.info("YoRadar::TileOverlayController", "requestTimeMomentTiles: tiles to load ${tileParamsList.size}")
        for (tileParams in tileParamsList) {
            tileLoader.loadTile(tileParams, tileListener)
        }
    }

    /**
     * Collects the displayed moment's visible tiles that already have data and that shouldReload
     * approves, flagging each as highRes. Tiles without any data are skipped. hasLoadingTiles only
     * feeds the log line.
     */
    private fun collectHighResTileParams(): List<TileParams> {
        val visibleTiles = getVisibleTiles()
        val presentedTimeMoment = checkNotNull(currentMoment)
        val tileParamsList: MutableList<TileParams> = ArrayList()
        var hasLoadingTiles = false
        for (coord in visibleTiles) {
            val tileParams = TileParams(coord, presentedTimeMoment, presentedTimeMoment.api)
            val tileData = tileLoader.getTileData(tileParams)
            if (tileData == null) continue
            if (shouldReload(tileData)) {
                val state = tileRegistry.getState(tileParams)
                // A reload candidate whose registry state is an error throws in debug builds and
                // is only recorded otherwise; the tile is still added.
                if (state.isError) {
                    val message = "Error stated NOT allowed: $tileParams"
                    if (DebugFlags.enabled) throw IllegalStateException(message)
                    else Logger.recordException(IllegalStateException(message))
                }
                tileParams.highRes = true
                tileParamsList.add(tileParams)
            }
            if (tileRegistry.getState(tileParams) == TileLoadState.LOADING) hasLoadingTiles = true
        }
        if (tileParamsList.isEmpty()) {
            Logger.debug(
                "YoRadar::TileOverlayController",
                "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=$hasLoadingTiles"
            )
        }
        return tileParamsList
    }

    /**
     * Creates the provider for a moment, registers it under the moment's key, links it to the
     * wrapper and adds it to the map. The provider loads while hidden only if the map allows it.
     * For the live moment, the visible tiles are marked pending and loadingCallback runs on the
     * main scope once they have all loaded.
     */
    private fun createTileOverlay(moment: RadarTimestamp, overlay: TileOverlayWrapper): TileLayer {
        Logger.info("YoRadar::TileOverlayController", "createTileOverlay: time=${moment.label}")
        val tileOverlay = RadarTileProvider(tileLoader, moment, moment.api, tileRegistry)
        tileOverlay.setLoadingEnabled(map.isInvisibleOverlayTileLoadAllowed)
        if (moment.isNow) {
            tileOverlay.markPending(getVisibleTiles())
            tileOverlay.setAllLoadedCallback {
                print("YoRadar::TileOverlayController", "onInitialLiveTilesLoadFinished: ")
                scope.launch { loadingCallback?.invoke() }

            }
        }
        // In debug builds a provider error is rethrown on the main scope.
        if (DebugFlags.enabled) {
            tileOverlay.setTileListener { error: Throwable ->
                scope.launch {
                    throw error
                }
            }
        }
        tileOverlays[OverlayKeys.overlayKey(moment)] = tileOverlay
        tileOverlay.setOverlay(overlay)
        val options = TileOverlayOptions2(
            tileOverlay,
            0.4f,
            true,
            moment.toString()
        )
        val ov = map.addTileOverlay(options)
        overlay.overlay = ov
        return ov
    }

    /**
     * Asks the moment's wrapper to reset; a missing wrapper is only logged.
     */
    private fun resetTileOverlay(moment: RadarTimestamp) {
        Logger.info("YoRadar::TileOverlayController", "resetTileOverlay: moment=$moment")
        val overlay = overlays[OverlayKeys.overlayKey(moment)]
        if (overlay == null) {
            Logger.debug("YoRadar::TileOverlayController", "resetTileOverlay: overlay NOT found!")
            return
        }
        overlay.reset()
    }

    private fun setCurrentMoment(moment: RadarTimestamp?) {
        currentMoment = moment
    }

    /**
     * Records a finished tile: syncs its registry state from the data, stamps activity time,
     * stores the data and notifies its moment's wrapper. A tile from another zoom emits
     * timeMomentEvent once nothing is loading; a tile at the current zoom resets a visible overlay
     * whose layer at that zoom is empty. When all loading has settled, it ends the loading batch
     * and re-arms the idle timer unless playing.
     */
    internal fun onTileDataLoaded(tileData: TileData) {
        if (disposed) return
        val tileState = tileData.resolveState()
        val currentState = tileRegistry.getState(tileData.params)
        if (currentState != tileState) {
            tileRegistry.setState(tileData.params, tileState)
        }
        lastActivityTime = Clock.now()
        tileDataByKey[TileCache.keyOf(tileData.params)] = tileData
        val tileTimeMillis = tileData.params.time
        val key = OverlayKeys.overlayKey(tileTimeMillis)
        // Every loaded tile's time must have a wrapper; otherwise this throws.
        val overlay = checkNotNull(overlays[key])
        overlay.onTileLoaded(tileData.params)
        val loadingAny = hasLoadingOverlays()
        if (tileData.params.zoom != getZoom() && !loadingAny) {
            timeMomentEvent.emit()
        }
        if (tileData.params.zoom == getZoom() && overlay.isLayerEmpty(getZoom())) {
            if (overlay.isOverlayVisible()) {
                Logger.info(
                    "YoRadar::TileOverlayController",
                    "doOnTileDataLoaded: resetting Overlay. Triggered by ${tileData.params} load"
                )
                resetTileOverlay(tileTimeMillis)
            }
        }

        if (loadingAny) return

        // While playing with some moment still not ready, the batch is left open for the playback
        // loop. Example: playing, moment B has a missing tile, so resolveDisplayedMoment returns B
        // and neither the event nor the flag reset happens.
        if (!playing || resolveDisplayedMoment() == null) {
            Logger.info("YoRadar::TileOverlayController", "doOnTileDataLoaded: loading finished")
            timeMomentEvent.emit()
            loadingTiles = false
        }
        if (!playing) {
            ensureIdleTimer()
        }
    }

    /**
     * Called before a tile request is issued and again from loader onTileRequested. The first call
     * of a batch emits "tiles". A tile whose time has no wrapper throws.
     */
    internal fun markTileLoading(tileParams: TileParams) {
        if (!loadingTiles) {
            tilesEvent.emit("tiles")
            loadingTiles = true
        }
        val overlay = overlays[OverlayKeys.overlayKey(tileParams.time)]
        if (overlay == null) {
            val message = "Overlay null for $tileParams"
            throw IllegalStateException(message)
        }
        val tileState = tileRegistry.getState(tileParams)
        if (tileState != TileLoadState.LOADING) {
            tileRegistry.setState(tileParams, TileLoadState.LOADING)
        }
        overlay.onTileLoading(tileParams)
    }

    /**
     * Only error tiles that were not already high-res and are older than the timeout qualify:
     * 10000 ms in debug builds, 60000 ms otherwise. Example: loadedAt 1000 and now 62000 gives
     * 61000 > 60000, so it reloads.
     */
    private fun shouldReload(tileData: TileData): Boolean {
        val timeout: Long = if (DebugFlags.enabled) 10000L else 60000L
        val reload = tileData.isError && !tileData.params.highRes && Clock.now() - tileData.loadedAt > timeout
        return reload
    }

    private fun currentOverlay(): TileOverlayWrapper? {
        return overlays[OverlayKeys.overlayKey(currentMoment)]
    }

    private fun showCurrentMoment() {
        checkNotNull(currentMoment)
        showOverlay(currentMoment)
    }

    /**
     * UNITED_STATES picks NWS_RADAR only for variant 0; any category not listed falls back to the
     * 15-minute precipitation forecast layer.
     */
    private fun selectRadarLayer(): RadarApi {
        return when (locationCategory) {
            LocationCategory.UNITED_STATES -> if (variant == 0) RadarApi.NWS_RADAR else RadarApi.RALLELIX_NA_RADAR
            LocationCategory.AUSTRALIA -> RadarApi.RALLELIX_AUSTRALIA_RADAR
            LocationCategory.EASTERN_ASIA -> RadarApi.RALLELIX_EASTERN_ASIA_RADAR
            LocationCategory.EU -> RadarApi.RALLELIX_EU_RADAR
            else -> RadarApi.RALLELIX_PRECIP_FORECAST_15MIN
        }
    }
    /**
     * Marks loading started and shows a loading overlay, creating it on first use. Its listener
     * runs the callback once the provider reports a non-zero tile count. loadingStarted is checked
     * again inside the coroutine, so two reports before it runs call back once. The listener keeps
     * the callback from the call that created the overlay; later calls only re-show it and re-arm
     * the flag.
     */
    private fun showLoadingOverlay(callback: () -> Unit) {
        loadingStarted = true
        if (loadingOverlay == null) {
            val provider = StaticTileProvider(tileLoader.tileStore())
            provider.setListener { totalTiles: Int ->
                if (loadingStarted) {
                    if (totalTiles != 0) scope.launch {
                        if (loadingStarted) {
                            loadingStarted = false
                            callback()
                        }
                    }
                }
            }
            val tileOverlayOptions: TileOverlayOptions2 = TileOverlayOptions2(provider, 0.4f, true, "loading", false)
            loadingOverlay = map.addTileOverlay(tileOverlayOptions)
        }
        loadingOverlay?.isVisible = true
    }

    /**
     * True when any wrapper has loading tiles; false when there are no wrappers.
     */
    private fun hasLoadingOverlays(): Boolean {
        val overlays = getOverlays()
        if (overlays.isEmpty()) {
            return false
        }
        var loadingCount = 0
        for (entry in overlays.entries) {
            if (entry.value.hasLoadingTiles()) loadingCount++
        }
        return loadingCount > 0
    }



    private val visibleRegion: VisibleRegion get() {
        return map.visibleRegion
    }

    private fun getOverlays(): MutableMap<String, TileOverlayWrapper> {
        return overlays
    }

    /**
     * Walks forward cyclically from the frame after the current one to the first ready moment,
     * returning the current index when no other moment is ready. Requires a non-empty list.
     * Example: four moments, current 2, only 0 ready: index 3 is not ready, and since it is the
     * last index it wraps to 0, which is returned.
     */
    private fun nextPlayableIndex(): Int {
        val currentIndex = timeMoments.indexOf(currentMoment)
        var index = currentIndex + 1
        if (index > timeMoments.size - 1) index = 0
        while (!isMomentReady(timeMoments[index])) {
            if (index == currentIndex) return currentIndex
            if (index >= timeMoments.size - 1) {
                index = 0
                continue
            }
            index++
        }
        return index
    }

    /**
     * Shows a moment's wrapper, creating its provider on first display; a missing wrapper makes
     * this a no-op.
     */
    private fun showOverlay(moment: RadarTimestamp?) {
        Logger.info("YoRadar::TileOverlayController", "showOverlay: moment=$moment")
        val overlay = overlays[OverlayKeys.overlayKey(moment)]
        if (overlay == null) {
            return
        }
        val tileOverlay = overlay.overlay
        if (tileOverlay == null) {
            createTileOverlay(moment!!, overlay)
        }
        cameraMoved = false
        overlay.show()
    }

    /**
     * Chooses the moment that still needs tiles: the current one if its wrapper is not loaded or
     * its visible tiles are not all ready, otherwise the first other moment in list order that is
     * not ready, or null when all are ready. Throws when the current moment has no wrapper.
     */
    private fun resolveDisplayedMoment(): RadarTimestamp? {
        val currentOverlay = overlays[OverlayKeys.overlayKey(currentMoment)]
        if (currentOverlay == null) {
            val message = "Current overlay can't be null overlayCount=\$${overlays.size}, $currentMoment, momentCount=${timeMoments.size}"
            throw IllegalStateException(message)
        }
        if (!currentOverlay.loadedState.value || !areAllTilesReady(checkNotNull(currentMoment))) return currentMoment
        for (moment in timeMoments) {
            if (moment == currentMoment) continue
            if (!areAllTilesReady(moment)) return moment
        }
        return null
    }

    /**
     * Requires no timer to be running; each tick of the 300 ms timer goes to idleHandler.
     */
    private fun startIdleTimer() {
        Logger.debug("YoRadar::TileOverlayController", "startIdleTimer")
        check(idleTimer == null)
        val timer = DelayTimer(300L).apply {
            tickEvent.addListenerNow(idleHandler)
        }
        idleTimer = timer
        timer.start()
    }

    private fun ensureIdleTimer() {
        if (idleTimer != null) return
        startIdleTimer()
    }

    /**
     * Starts the frame loop and announces the current frame index.
     */
    private fun startPlayback() {
        ensurePlaybackTimer()
        val index = timeMoments.indexOf(currentMoment)
        frameIndexEvent.emit(index)
    }

    /**
     * Returns an empty list at rounded zoom 0 or when no tile is in range. Callers then treat
     * every moment as ready and request nothing.
     */
    private fun getVisibleTiles(): List<TileCoord> {
        val floatZoom = map.cameraPosition.zoom
        if (floatZoom.roundToInt() == 0) {
            return emptyList()
        }
        // x runs from the south-west tile's x to the north-east tile's x, and y from the
        // north-east tile's y to the south-west tile's y, both inclusive. Example: sw (3,7) and ne
        // (5,6) give 3 × 2 = 6 tiles.
        val region = visibleRegion.bounds
        val range = TileMath.tileRangeOf(region, getZoom())
        val se = range.northEastTile
        val sw = range.southWestTile
        val list: MutableList<TileCoord> = ArrayList()
        var ix = sw.x
        val ex = se.x
        while (ix <= ex) {
            var iy = se.y
            val ey = sw.y
            while (iy <= ey) {
                list.add(TileCoord(ix, iy, getZoom()))
                iy++
            }
            ix++
        }
        // A single-tile range yields that one tile.
        if (list.isEmpty()) {
            return emptyList()
        }
        return list
    }

    /**
     * Requires no playback job to exist.
     */
    private fun ensurePlaybackTimer() {
        check(playbackJob == null)
        startPlaybackTimer()
    }

    /**
     * Integer zoom used for all tile coordinates and zoom comparisons in this class.
     */
    private fun getZoom(): Int {
        return TileMath.floatToInt(map.cameraPosition.zoom)
    }

    /**
     * Emits the pause event and cancels the loop only when playing; the flag is cleared in every
     * case.
     */
    private fun stopPlayback() {
        if (playing) {
            Logger.info("YoRadar::TileOverlayController", "stop")
            pauseEvent.emit()
            cancelPlaybackTimer()
        }
        playing = false
    }

    /**
     * Stores whatever the task produced, possibly null, in the loader, then continues with the
     * loader's capabilities.
     */
    private fun onCapabilitiesTaskFinished(task: CapabilitiesLoadTask) {
        timeMomentEvent.emit()
        val result = task.result
        val caps = result?.capabilities?.capabilitiesData
        tileLoader.setCapabilities(caps)

        onCapabilitiesReady(tileLoader.getCapabilities())
    }

    /**
     * Clears the moment list, sets the live moment from the data, then builds overlays. On success
     * the loading overlay is hidden and initial display continues.
     */
    private fun onCapabilitiesReady(data: CapabilitiesData?) {
        timeMoments.clear()

        if (!initCurrentMoment(data)) {
            loadStateEvent.value = RadarLoadState.error()
            return
        }
        val ok = onCapabilitiesLoaded(data)
        if (ok) {
            loadingOverlay?.isVisible = false
            performAfterOverlaysAdded()
        }
    }

    private fun onBecameVisible() {
    }

    /**
     * Every 1000 ms switches to the next ready frame, then requests missing tiles when no overlay
     * is loading. Runs until the job or the scope is cancelled.
     */
    private fun startPlaybackTimer() {
        this.playbackJob = scope.launch {
            val frameDurationMs = 1000L
            while (true) {
                delay(frameDurationMs)
                switchAnimationFrame()
                if (!hasLoadingOverlays()) requestMissingTiles()
            }
        }
    }

    /**
     * Does nothing when playback stopped or when no other frame is ready; otherwise hides the
     * current overlay, shows the next ready moment and announces its index.
     */
    private fun switchAnimationFrame() {
        if (!playing) {
            Logger.debug("YoRadar::TileOverlayController", "switchAnimationFrame: run: playback stopped")
            return
        }
        val currentIndex = timeMoments.indexOf(currentMoment)
        val indexToShow = nextPlayableIndex()
        if (indexToShow == currentIndex) {
            Logger.debug("YoRadar::TileOverlayController", "switchAnimationFrame: run: no frames loaded yet. Skipping ...")
            return
        }
        Logger.debug("YoRadar::TileOverlayController", "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow)
        hideCurrentOverlay()
        setCurrentMoment(timeMoments[indexToShow])
        showCurrentMoment()
        frameIndexEvent.emit(indexToShow)
    }

    private fun hideCurrentOverlay() {
        hideOverlay(currentMoment)
    }

    /**
     * The event name comes from the radar source, with the action as its only detail.
     */
    private fun trackAction(action: String) {
        val event = getRadarSource().analyticsName()
        val details = mapOf("action" to action)

        Analytics2.logEvent(event, details)
    }

    /**
     * Hides a moment's wrapper; a missing wrapper is only logged.
     */
    private fun hideOverlay(moment: RadarTimestamp?) {
        Logger.debug("YoRadar::TileOverlayController", "hideOverlay: moment=$moment")
        val overlay = overlays[OverlayKeys.overlayKey(moment)]
        if (overlay == null) {
            Logger.debug("YoRadar::TileOverlayController", "hideOverlay: overlay NOT found!")
            return
        }
        overlay.hide()
    }

    fun zoomIn() {
        // Capped at the map's maximum. Example: zoom 6 with maxZoom 6 stays 6.
        val zoom = (getZoom() + 1).coerceAtMost(map.maxZoom)
        Logger.info("YoRadar::TileOverlayController", "zoomIn: zoom to $zoom")
        val position = map.cameraPosition
        map.moveCamera(position.point, zoom)
    }

    fun zoomOut() {
        // Floors at 1, not at the map's minimum. Where the map cannot enforce its minimum,
        // onCameraChange moves the camera back up; with minZoom 4, zoom 4 goes to 3 and is moved
        // back to 4.
        val zoom = (getZoom() - 1).coerceAtLeast(1)
        Logger.info("YoRadar::TileOverlayController", "zoomOut: zoom to %d", zoom)
        val position = map.cameraPosition
        map.moveCamera(position.point, zoom)
    }

    /**
     * Posts a "refresh" event, invalidates in the loader every stored tile whose registry state is
     * ERROR, in any moment, then resets the touched moment's overlay.
     */
    private fun invalidateErrorTiles(tileParams: TileParamsWithState) {
        Logger.info("YoRadar::TileOverlayController", "invalidateErrorTiles: tileParams=$tileParams")
        scope.launch {
            tilesEvent.emit("refresh")
        }
        for (k in tileDataByKey.keys) {
            val tileData = checkNotNull(tileDataByKey[k])
            val params = tileData.params
            val state = tileRegistry.getState(params)
            if (state == TileLoadState.ERROR) tileLoader.invalidate(params)
        }
        resetTileOverlay(tileParams.time)
    }

    private fun isCurrentOverlayLoading(): Boolean {
        val overlay = currentOverlay() ?: return false
        return overlay.hasLoadingTiles()
    }

    /**
     * Requires the remote flag, capabilities and image data with an extent for the moment's layer;
     * the last three throw when absent. Zoom must fall inside the extent, inclusive. Example:
     * extent 4..8 allows zoom 8 but not 9.
     */
    private fun shouldLoadHighResTiles(moment: RadarTimestamp): Boolean {
        val enabled = YoModel.remoteConfig.getBoolean("radar_load_high_res_tiles")
        if (!enabled) {
            return false
        }
        val data = checkNotNull(tileLoader.getCapabilities())
        val imageData = checkNotNull(data.getImageData(moment.api.layerId()))
        val extent = checkNotNull(imageData.extent)
        val zoom = getZoom()
        return zoom <= extent.maxZoom && zoom >= extent.minZoom
    }

    private fun isMomentReady(moment: RadarTimestamp): Boolean {
        return areAllTilesReady(moment)
    }

    // True when every visible tile of the moment has finished loading, either with data or with an error
    private fun areAllTilesReady(moment: RadarTimestamp): Boolean {
        // A tile with no data at all counts as not ready; an empty visible list counts as ready.
        val visibleTiles = getVisibleTiles()
        for (i in 0 until visibleTiles.size) {
            val tileParams = TileParams(visibleTiles[i], moment, moment.api)
            val tileData = tileLoader.getTileData(tileParams) ?: return false
            if (!tileData.isError && !tileData.isLoaded) {
                return false
            }
        }
        return true
    }

    /**
     * Must pass ThreadGuard. Emits "caps", then handles the task at once if it already finished,
     * or when it signals completion.
     */
    private fun loadCapabilities() {
        ThreadGuard.check()
        tilesEvent.emit("caps")
        val task = YoModel.radar.load()
        if (task.isFinished) {
            onCapabilitiesTaskFinished(task)
            return
        }
        task.onFinishSignal.addFunctionDeferred {
            onCapabilitiesTaskFinished(task)
        }
    }

    /**
     * Makes available[times.current] the live moment and both the current and last moment.
     * Example: five available times with current 4 succeeds; current 5 returns false. The two
     * failures without an error state are still turned into one by onCapabilitiesReady.
     */
    private fun initCurrentMoment(data: CapabilitiesData?): Boolean {
        if (data == null) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: caps null")
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        val apiLayer = selectRadarLayer()
        val imageData = data.getImageData(apiLayer.layerId())
        val times = imageData?.times
        if (imageData == null || times == null) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: no image data for layer " + apiLayer.layerId())
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        if (times.current == null) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: current time null")
            loadStateEvent.value = RadarLoadState.error()
            return false
        }
        val available = times.available ?: return false
        if (times.current > available.lastIndex) {
            Logger.error("YoRadar::TileOverlayController", "onCapabilitiesLoaded: imageData date null for future positions")
            return false
        }
        val time = TimeUtils.parseDateTime(available[times.current])
        val currentMoment = RadarTimestamp(time, apiLayer)
        currentMoment.isNow = true
        lastMoment = currentMoment
        setCurrentMoment(currentMoment)
        return true
    }

    /**
     * Requests tiles for the current moment and later ones, limited by the remote preload count,
     * where -1 means all. Example: current index 2, ten moments, count 3: indexEnd = min(9, 5) =
     * 5, so indices 2 to 5. Only moments whose wrapper is neither loaded nor loading are
     * requested. The current moment must be in the list.
     */
    private fun loadInitialTiles() {
        Logger.debug("YoRadar::TileOverlayController", "loadInitialTiles")

        val indexStart = timeMoments.indexOf(currentMoment)
        var indexEnd = timeMoments.size - 1
        val preloadedFrameCount = YoModel.remoteConfig.getLongParameter("radar_preload_frame_count").toInt()
        if (preloadedFrameCount != -1) indexEnd = Math.min(indexEnd, indexStart + preloadedFrameCount)
        val visibleTiles = getVisibleTiles()
        for (index in indexStart..indexEnd) {
            val moment = timeMoments[index]
            val overlay = checkNotNull(overlays[OverlayKeys.overlayKey(moment)])
            if (!overlay.loadedState.value && !overlay.hasLoadingTiles()) {
                requestTimeMomentTiles(moment, visibleTiles)
            } else {
                if (currentMoment == moment && overlay.isFullyLoaded()) {
                    Logger.debug("YoRadar::TileOverlayController", "loadInitialTiles: overlay loaded. Resetting overlay ...")
                }
            }
        }
    }

    /**
     * After the camera moves, hidden overlays that already have a provider are flagged for reset.
     */
    private fun markOverlaysForReload() {
        for (o in overlays.values) {
            if (!o.isOverlayVisible() && o.overlay != null) {
                o.needsReset = true
            }
        }
    }

    /**
     * Handles every camera change: a new position flags hidden overlays for reload, a zoom below
     * the minimum is corrected when the map cannot enforce it, and a new integer zoom is reported,
     * stops playback and may drop loadingCallback. Each change counts as activity and re-arms the
     * idle timer when not playing.
     */
    private fun onCameraChange(position: CameraPosition2) {
        if (lastCameraPosition != position.point) {
            if (!cameraMoved) Logger.info("YoRadar::TileOverlayController", "onCameraChange: pos=${position.point}")
            lastCameraPosition = position.point
            cameraMoved = true
            markOverlaysForReload()
        }
        val newZoom = TileMath.floatToInt(position.zoom)
        if (!map.supportsSettingMinMaxZoom && newZoom < map.minZoom) {
            // move camera to pos correct for min zoom
            val point = position.point
            // The listener is removed during the corrective move and re-registered afterwards;
            // this call then returns without updating zoom or activity.
            map.setOnCameraChangeListener(null)
            map.moveCamera(point, map.minZoom)
            listenCameraChanges()
            return
        }
        var zoomChanged = newZoom != currentZoom
        if (zoomChanged ) {
            zoomListener?.let{it(newZoom)}
            Logger.info("YoRadar::TileOverlayController", "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b",currentZoom, newZoom, position.zoom, zoomChanged)
            currentZoom = newZoom
            stopPlayback()
            if (newZoom < initialZoom) loadingCallback = null
            // The current moment must still be in the list after a zoom change.
            check(timeMoments.indexOf(currentMoment) != -1) { "Current moment index -1, current=$currentMoment, momentCount=${timeMoments.size}" }
        }
        lastActivityTime = Clock.now()
        if (!playing) ensureIdleTimer()
    }


    /**
     * Arms the idle timer and shows the first live moment. With no live moment it returns and
     * leaves the load state untouched. Otherwise it reports ready and sets loadingCallback so the
     * other frames preload once the live tiles finish.
     */
    private fun performAfterOverlaysAdded() {
        Logger.debug("YoRadar::TileOverlayController", "performAfterOverlaysAdded: time moments count ${timeMoments.size}")
        ensureIdleTimer()
        var entryMoment: RadarTimestamp? = null
        for (moment in timeMoments) {
            if (moment.isNow) {
                entryMoment = moment
                break
            }
        }
        if (entryMoment == null) {
            return
        }
        loadStateEvent.value = (RadarLoadState.ready())
        showOverlay(entryMoment)
        loadingCallback = {
            loadInitialTiles()
        }
    }

    /**
     * Only in debug builds, and only once: adds a cached debug provider as its own overlay.
     */
    private fun ensureDebugOverlay() {
        if (!DebugFlags.enabled) return
        if (debugTileOverlay == null) {
            debugTileOverlay = CachedTileProvider()
            val options = TileOverlayOptions2(debugTileOverlay!!,
                0.5f,
                true,
                "debug"
            )
            debugOverlayHandle = map.addTileOverlay(options)
        }
    }

    /**
     * Appends the moment and re-sorts the list, creates a wrapper whose initial loaded flag is the
     * moment's current tile readiness, and adds a provider only when visible. A duplicate moment
     * replaces the wrapper under the same key but appears twice in the list.
     */
    private fun addOverlayWrapper(moment: RadarTimestamp, visible: Boolean): Boolean {
        Logger.info("YoRadar::TileOverlayController", "addOverlayWrapper: time=" + moment.label + ", visible=" + visible)
        timeMoments.add(moment)
        if (timeMoments.size > 1) timeMoments.sortWith(TimeComparator())
        val tilesReady = areAllTilesReady(moment)
        val overlay = TileOverlayWrapper(moment.toString(), tilesReady)
        if (visible) createTileOverlay(moment, overlay)
        overlays[OverlayKeys.overlayKey(moment)] = overlay
        if (moment.isNow) {
            overlay.loadedState.observe { loaded -> if (loaded) onBecameVisible()}
        }
        return true
    }

    /**
     * Skips when there is no current overlay or it is loading. Otherwise it cancels the idle timer
     * before checking for high-res work, so later activity arms a fresh one.
     */
    internal fun performWhenIdle() {
        Logger.debug("YoRadar::TileOverlayController", "performWhenIdle")
        val overlay = currentOverlay()
        if (overlay == null) return
        if (isCurrentOverlayLoading()) {
            Logger.debug("YoRadar::TileOverlayController", "performWhenIdle: tiles loading")
            return
        }
        cancelIdleTimer()
        checkNotNull(currentMoment)
        if (!shouldLoadHighResTiles(currentMoment!!)) return
        val tileParamsList = collectHighResTileParams()
        if (tileParamsList.isEmpty()) return

        requestHighResTiles(tileParamsList)
    }

    /**
     * Public entry point: reports loading, shows the loading overlay, and once that overlay
     * reports tiles uses cached capabilities or loads them.
     */
    fun showOverlays() {
        Logger.info("YoRadar::TileOverlayController", "showOverlays")
        loadStateEvent.value = (RadarLoadState.loading())
        showLoadingOverlay {
            val caps = tileLoader.getCapabilities()
            if (caps == null) {
                loadCapabilities()
            } else {
                onCapabilitiesReady(tileLoader.getCapabilities())
            }
        }
    }

    /**
     * Returns the internal list itself, so later capability loads change what callers see.
     */
    fun getTimeMoments(): List<RadarTimestamp> {
        return timeMoments
    }

    /**
     * Playback stops even when the requested moment is already current.
     */
    fun switchTimeMoment(timeMoment: RadarTimestamp) {
        Logger.info("YoRadar::TileOverlayController", "switchTimeMomentAndOverlay: moment=$timeMoment, currentMoment=$currentMoment")
        stopPlayback()
        if (timeMoment == currentMoment) return
        hideOverlay(currentMoment)
        setCurrentMoment(timeMoment)
        showOverlay(timeMoment)
        lastActivityTime = Clock.now()
        ensureIdleTimer()
    }

    /**
     * The first call creates the debug overlay in debug builds only; later calls toggle its
     * visibility.
     */
    fun toggleDebugOverlay() {
        val handle = debugOverlayHandle
        if (handle == null) {
            ensureDebugOverlay()
            return
        }
        handle.isVisible = !handle.isVisible
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun onPauseClick() {
        Logger.info("YoRadar::TileOverlayController", "onPauseClick")
        stopPlayback()
        ensureIdleTimer()
        lastActivityTime = Clock.now()
    }

    /**
     * Throws when already playing. The idle timer is cancelled, so no high-res requests start
     * during playback.
     */
    fun play() {
        Logger.info("YoRadar::TileOverlayController", "onPlayClick")
        check(!playing) { "Already playing" }
        trackAction("play")
        playing = true
        cancelIdleTimer()
        playbackEvent.emit()
        startPlayback()
    }

    /**
     * idleHandler skips its work while this flag is set.
     */
    fun beginUserInteraction() {
        userInteracting = true
    }

    /**
     * Runs the idle check immediately instead of waiting for the next timer tick.
     */
    fun endUserInteraction() {
        userInteracting = false

        scope.launch {
            performWhenIdle()
        }
    }

    /**
     * Invalidates all error tiles, not only the touched one, and resets the touched moment's
     * overlay.
     */
    fun onTileTouched(touchedTileParams: TileParamsWithState) {
        invalidateErrorTiles(touchedTileParams)
    }

    /**
     * Cancels the scope first so posted callbacks never run, clears events and listeners, then
     * removes overlays, flushes the cache and disposes the map. The disposed flag, checked by
     * per-request listeners, is set last.
     */
    fun dispose() {
        zoomListener = null
        scope.cancel()
        cancelIdleTimer()
        playbackEvent.clear()
        pauseEvent.clear()
        frameIndexEvent.clear()
        stopPlayback()
        tileLoader.listener = null
        tileLoader.clear()
        // removeOverlays disposes every wrapper and provider before removeOverlayData resets the
        // current moment.
        removeOverlays()
        removeOverlayData()
        tileCache.setFilter(NonEmptyTileFilter())
        tileCache.flush()
        map.dispose()
        loadStateEvent.clear()
        tilesEvent.clear()
        timeMomentEvent.clear()
        tileDataByKey.clear()
        if (debugTileOverlay != null) {
            debugTileOverlay!!.dispose()
        }
        disposed = true
    }



    /**
     * Only stops playback; overlays and loading are kept.
     */
    fun stop() {
        stopPlayback()
    }

    /**
     * No-op when there is no current moment.
     */
    fun resetCurrentOverlay() {
        currentMoment?.let { resetTileOverlay(it) }
    }

    /**
     * Hands serialized tile bytes to the loader.
     */
    fun restoreTileCache(bytes: ByteArray) {
        tileLoader.restoreTiles(bytes)
    }

    /**
     * Hands serialized registry bytes to the loader.
     */
    fun restoreTileRegistry(bytes: ByteArray) {
        tileLoader.restoreRegistry(bytes)
    }

    /**
     * Logs each visible tile of the current moment with its data and registry state; throws when
     * there is no current moment or overlay.
     */
    fun dumpState() {
        val currentMoment = checkNotNull(currentMoment)
        Logger.debug("YoRadar::TileOverlayController", "dumpState: currentMoment$currentMoment")
        val currentOverlay = currentOverlay()
        checkNotNull(currentOverlay)
        Logger.debug("YoRadar::TileOverlayController", "dumpState: current overlay $currentOverlay")
        val visibleTiles = getVisibleTiles()
        Logger.debug("YoRadar::TileOverlayController", "dumpState: visible tiles ${visibleTiles.size}")
        for (tile in visibleTiles) {
            val tileParams = TileParams(tile, currentMoment, currentMoment.api)
            Logger.debug("YoRadar::TileOverlayController", "dumpState: tile $tileParams")
            val tileData = tileLoader.getTileData(tileParams)
            Logger.debug("YoRadar::TileOverlayController", "dumpState: tile data $tileData")
            val state = tileRegistry.getState(tileParams)
            Logger.debug("YoRadar::TileOverlayController", "dumpState: registry data $state")
        }
    }

    fun getLoadStateEvent(): ObservableValue<RadarLoadState> {
        return loadStateEvent
    }

    fun setZoomListener(l: ((Int) -> Unit)?) {
        zoomListener = l
    }

    /**
     * Returns null when no tile lies at the point or the tile has no data yet.
     */
    fun findTileAt(point: GeoPoint, region: GeoRegion): TileParamsWithState? {
        val coord = TileMath.findTileAt(point, region, getZoom()) ?: return null
        val currentMoment = checkNotNull(currentMoment)
        val tileParams = TileParams(coord, currentMoment, currentMoment.api)
        val tileData = tileLoader.getTileData(tileParams) ?: return null
        return TileParamsWithState(tileParams, tileData.state)
    }

    /**
     * Mirrors selectRadarLayer: only UNITED_STATES with variant 0 maps to NWS_RADAR.
     */
    fun getRadarSource(): RadarSource {
        return when (locationCategory) {
            LocationCategory.UNITED_STATES -> if (variant == 0) RadarSource.NWS_RADAR else RadarSource.RALLELIX
            else -> RadarSource.RALLELIX
        }
    }

    companion object OverlayKeys {
        /**
         * The key is the moment's string form, so moments with equal strings share one wrapper and
         * one provider slot.
         */
        internal fun overlayKey(moment: RadarTimestamp?): String {
            return moment.toString()
        }
    }
}
