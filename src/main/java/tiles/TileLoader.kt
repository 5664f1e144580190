package tiles

import app.tile.TileResult
import forecast.RallelixRequestFactory
import forecast.RequestQueue
import radar.tile.TileParams
import runtime.Clock
import yo.lib.mp.model.radar.CapabilitiesData

/**
 * Loads radar tiles: each tile is asked once through the request queue, its data kept here and in
 * TileCache, and the listeners told when it is asked and when it is in. A failed tile keeps the
 * error image (restoreTiles) as its bytes; tileStore gives the image shown while tiles load
 * (restoreRegistry).
 */
class TileLoader(private val queue: RequestQueue, private val requestFactory: RallelixRequestFactory) {

    var listener: TileListener? = null

    private val tiles = HashMap<String, TileData>()

    private val waiting = HashMap<String, MutableList<TileListener>>()

    private var minZoom = 0

    private var zoom = -1

    private var capabilities: CapabilitiesData? = null

    private var errorTile: ByteArray? = null

    private var loadingTile = ByteArray(0)

    init {
        // answers come on the request's worker; the loader's listeners hear them on the main thread
        queue.setListener(RequestQueue.RequestCallback { request -> Clock.getMainThreadController().post { onRequestReady(request) } })
    }

    fun loadTile(params: TileParams, tileListener: TileListener) {
        val key = TileCache.keyOf(params)
        val known = synchronized(this) {
            val data = tiles[key] ?: TileCache.get(params)?.also { tiles[key] = it }
            if (data != null && data.isLoading) waiting.getOrPut(key) { ArrayList() }.add(tileListener)
            data
        }
        if (known != null && known.isLoaded) {
            tileListener.onTileLoaded(known)
            return
        }
        if (known != null && known.isLoading) return
        synchronized(this) { waiting.getOrPut(key) { ArrayList() }.add(tileListener) }
        tileListener.onTileRequested(params)
        request(params)
    }

    /** Asks the server for the tile; the loader's listener hears that it is asked. */
    private fun request(params: TileParams): TileData {
        val data = TileData(params)
        data.setLoading()
        synchronized(this) {
            tiles[TileCache.keyOf(params)] = data
            zoom = params.zoom
        }
        listener?.onTileRequested(params)
        queue.enqueue(requestFactory.createRequest(params))
        return data
    }

    private fun onRequestReady(request: TileResult) {
        val params = request.tileParams
        val key = TileCache.keyOf(params)
        val data: TileData
        val listeners: List<TileListener>
        synchronized(this) {
            // A tile cleared or invalidated while its request ran is not reported.
            data = tiles[key] ?: return
            if (!data.isLoading) return
            val success = request.isSuccess()
            val bytes = if (success) request.getData() as ByteArray? else errorTile
            data.setResult(bytes, success, Clock.now())
            listeners = waiting.remove(key) ?: emptyList()
        }
        if (data.isLoaded) TileCache.put(data)
        for (l in listeners) l.onTileLoaded(data)
        listener?.onTileLoaded(data)
    }

    /** The tile's data; a tile not known yet is asked for (the map's providers read tiles here). */
    fun getTileData(params: TileParams): TileData? {
        val key = TileCache.keyOf(params)
        return synchronized(this) { tiles[key] ?: TileCache.get(params)?.also { tiles[key] = it } } ?: request(params)
    }

    fun setMinZoom(minZoom: Int) {
        this.minZoom = minZoom
    }

    fun getMinZoom(): Int = minZoom

    /** The zoom of the tiles asked last. */
    @Synchronized
    fun currentZoom(): Int = zoom

    fun setCapabilities(capabilities: CapabilitiesData?) {
        this.capabilities = capabilities
    }

    fun getCapabilities(): CapabilitiesData? = capabilities

    /** The image shown over the map while tiles load. */
    fun tileStore(): ByteArray = loadingTile

    /** Forgets the tile, so the next loadTile asks the server again. */
    @Synchronized
    fun invalidate(params: TileParams) {
        val key = TileCache.keyOf(params)
        tiles.remove(key)
        waiting.remove(key)
        TileCache.remove(params)
    }

    @Synchronized
    fun clear() {
        tiles.clear()
        waiting.clear()
    }

    /** Sets the image a failed tile shows. */
    fun restoreTiles(bytes: ByteArray) {
        errorTile = bytes
    }

    /** Sets the image shown while tiles load. */
    fun restoreRegistry(bytes: ByteArray) {
        loadingTile = bytes
    }
}
