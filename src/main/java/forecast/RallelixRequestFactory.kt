/*
 * Builds tile requests that fetch radar tiles through a RadarTileFetcher and report the outcome on
 * a TileResult. createRequest formats the tile time and hands it, with the params and API, to an
 * inner request. When performRequest runs, that request reads the factory's compressed flag and
 * cacheEnabled field. It may re-encode the bytes as PNG, sets bytes, success and defer-frame, and
 * then dispatches onFinish.
 */
package forecast

import app.analytics.Analytics2
import app.tile.TileResult
import app.tiles.render.TileBitmaps
import app.time.TimeUtils
import debug.DebugFlags
import rallelix.radar.RadarTileFetcher
import kotlin.random.Random
import radar.tile.RadarApi
import radar.tile.TileParams

class RallelixRequestFactory(private val rallelixClient: RadarTileFetcher, private val compressed: Boolean) {
    /**
     * Debug only: when set, every tile is reported as not loaded.
     */
    @JvmField
    var cacheEnabled = false

    fun createRequest(params: TileParams): TileResult {
        Analytics2.checkThread()
        // The time passed to getTile is the formatted epoch time with a literal "Z" appended.
        val timeText = TimeUtils.formatDateTime(params.time.epochMillis) + "Z"
        val api = params.api
        val tileParams2 = TileParams(params)
        return RallelixRequest(tileParams2, api, timeText)
    }

    inner class RallelixRequest(private val params: TileParams, private val api: RadarApi, private val time: String) :
        TileResult(params) {
        private var retried = false

        private val isRandomlyDropped: Boolean
            get() {
                // nextInt(100) yields 0..99, so values 0..29 make this true in about 30 of every
                // 100 reads.
                return Random.nextInt(100) < 30
            }

        override fun performRequest() {
            var bytes = rallelixClient.getTile(params.x, params.y, params.zoom, api.layerId, time)
            // Only non-empty replies are re-encoded, so a null or empty tile passes through
            // unchanged.
            if (compressed && (bytes != null) && bytes.isNotEmpty()) {
                bytes = TileBitmaps.redrawAsPng(bytes)
            }
            if (DebugFlags.isDebug && retried && isRandomlyDropped) {
                bytes = null
            }
            if (DebugFlags.isDebug && cacheEnabled) {
                bytes = null
            }
            setBytes(bytes)
            // An empty byte array counts as a failure, the same as null.
            setSuccess(bytes != null && bytes.isNotEmpty())
            setDeferFrame(true)
            // Dispatch comes last so finish listeners see the final bytes and success state.
            onFinish.dispatch()
        }
    }


}
