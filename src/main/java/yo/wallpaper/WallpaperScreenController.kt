package yo.wallpaper

import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.PixiRenderer

/**
 * The wallpaper screen's frames once the wait screen is gone: [start] reports the screen ready and
 * from then on relays each frame the renderer asks for to [onRenderRequest] (the controller turns
 * it into a GL render request, which is what draws while animation is off).
 */
class WallpaperScreenController(private val renderer: PixiRenderer) {
    val onReady = FunctionSignal()
    val onRenderRequest = FunctionSignal()
    private var started = false

    private val renderRequestAction: () -> Unit = { onRenderRequest.emit(null) }

    fun start() {
        if (started) return
        started = true
        renderer.renderRequestEvent.add(renderRequestAction)
        onReady.emit(null)
    }

    fun dispose() {
        if (!started) return
        renderer.renderRequestEvent.remove(renderRequestAction)
        onReady.removeAll()
        onRenderRequest.removeAll()
    }
}
