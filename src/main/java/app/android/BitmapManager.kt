/*
 * Texture manager whose reset hook, in debug builds with cache stats on, posts a BitmapCache stats
 * log to the Clock thread every 200 calls.
 */
package app.android

import app.bitmap.BitmapCache
import runtime.Clock
import debug.DebugFlags
import rs.core.p
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer

class BitmapManager(renderer: PixiRenderer) : MpTextureManager(renderer) {
    override fun reset() {
        if (!DebugFlags.isDebug || !BitmapCache.instance.isStatsEnabled()) return
        if (frameCounter % 200 == 0) {
            Clock.getThread().post { logStats() }
        }
        frameCounter++
    }

    companion object {
        /**
         * Lives in the companion, so all instances share one count; call 0 logs first, then 200,
         * 400 and so on.
         */
        private var frameCounter = 0

        private fun logStats() {
            p(
                """
    BitmapManager...
    ${BitmapCache.getStats()}
    """.trimIndent()
            )
        }
    }
}
