/*
 * When a texture download finishes successfully, queues creation of that texture on the layer's
 * render thread.
 */
package app.water2

import landscape.AppdataTextureDownloadTask
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.MpTexture

class WaterLayerLoadCallback internal constructor(
    private val texture: AppdataTextureDownloadTask,
    private val layer: WaterLayer
) : ObjectEventListener<Any?> {
    fun onTaskComplete(value: TaskEvent) {
        if(!texture.isSuccess) return
        val tex: MpTexture = texture.texture
        layer.renderer.runOnRenderThread {
            // The texture may be disposed before the queued block runs, and it is then skipped.
            if (tex.isDisposed) return@runOnRenderThread
            tex.createTexture()
        }
    }

    override fun onEvent(e: Any?) {
        // An event that is not a TaskEvent makes this cast throw ClassCastException.
        onTaskComplete(e as TaskEvent)
    }
}
