package tiles

import radar.tile.TileParams

/**
 * A plain in-memory store of values by key; the companion keeps the loaded radar tiles across
 * radar screens for maxAge after they came, keyed by tile, time and layer, and flush drops what
 * the filter does not accept.
 */
class TileCache {

    fun interface Filter {
        fun accept(tileData: TileData): Boolean
    }

    private val values = HashMap<String, Any>()

    @Synchronized
    fun <T> get(key: String): T? {
        @Suppress("UNCHECKED_CAST")
        return values[key] as T?
    }

    @Synchronized
    fun put(key: String, value: Any) {
        values[key] = value
    }

    @Synchronized
    fun clear() {
        values.clear()
    }

    companion object {
        private val tiles = LinkedHashMap<String, TileData>()

        private var maxAge = Long.MAX_VALUE

        private var currentTime = 0L

        private var filter: Filter? = null

        fun keyOf(params: TileParams): String =
            "${params.x}, ${params.y}, ${params.zoom}, ${params.timeMoment.epochMillis}, ${params.api.layerId}"

        @Synchronized
        fun init() {
            filter = null
        }

        @Synchronized
        fun setMaxAge(maxAge: Long) {
            this.maxAge = maxAge
        }

        /** Sets the time now and drops the tiles older than maxAge. */
        @Synchronized
        fun touch(time: Long) {
            currentTime = time
            tiles.values.removeAll { time - it.loadedAt >= maxAge }
        }

        @Synchronized
        fun currentTime(): Long = currentTime

        @Synchronized
        fun setFilter(filter: Filter?) {
            this.filter = filter
        }

        @Synchronized
        fun flush() {
            val f = filter ?: return
            tiles.values.removeAll { !f.accept(it) }
        }

        @Synchronized
        fun get(params: TileParams): TileData? = tiles[keyOf(params)]

        @Synchronized
        fun put(tileData: TileData) {
            tiles[keyOf(tileData.params)] = tileData
        }

        @Synchronized
        fun remove(params: TileParams) {
            tiles.remove(keyOf(params))
        }
    }
}
