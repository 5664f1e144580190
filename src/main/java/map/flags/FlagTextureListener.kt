package map.flags

import landscape.AppdataTextureDownloadTask
import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.MpTexture

class FlagTextureListener internal constructor(
    private val texture: AppdataTextureDownloadTask,
    private val flagMapItem: FlagMapItem,
    private val countryCode: String
) : ObjectEventListener<Any?> {

    fun onFlagLoaded(value: TaskEvent) {
        // A failed load leaves the flag and its code unchanged.
        if (!texture.isSuccess) return
        val flagTexture = texture.texture as MpTexture

        // Creates the texture through the renderer unless it was disposed in the meantime.
        flagMapItem.renderer2.post {
            if (flagTexture.isDisposed) return@post
            flagTexture.createTexture()
        }

        // clearFlag fails its check when no sprite exists, so it is called only when one is
        // present.
        if (flagMapItem.getFlagSprite() != null) {
            flagMapItem.clearFlag()
        }

        // The code is set even when detached, so doAttach can build from the finished task later.
        flagMapItem.assignFlagCode(countryCode)
        if (flagMapItem.attached) {
            flagMapItem.buildFlagFromTexture(flagTexture)
        }
    }

    override fun onEvent(data: Any?) {
        onFlagLoaded(data as TaskEvent)
    }
}

/** Runs [lambda] on the renderer's GL thread, where textures are created. */
private fun rs.lib.mp.pixi.PixiRenderer.post(lambda: () -> Unit) = runOnRenderThread(lambda)
