/*
 * Hosts a Pixi renderer that draws a YoStage on a GL surface. The surfaceCreated flag and
 * onSurfaceCreated signal let callers tell whether the surface already exists or wait for it.
 */
package app.valdero

import android.content.Context
import android.opengl.GLSurfaceView
import app.android.AndroidPixiRenderer
import landscape.YoStage
import rs.core.event.ActionSignal
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage

/**
 * GL surface using an OpenGL ES 2 context. It draws a YoStage through AndroidPixiRenderer
 * and emits onSurfaceCreated when the renderer reports its surface.
 */
class ValdeRoView(context: Context): GLSurfaceView(context) {
    var renderer: AndroidPixiRenderer

    private var paused = false
    var surfaceCreated = false
    var onSurfaceCreated = ActionSignal()

    /**
     * Stored as a field so that releaseRenderer can disconnect the same function instance it
     * connected.
     */
    private val surfaceCreatedListener: () -> Unit = {
        surfaceCreated = true
        onSurfaceCreated.emit()
    }

    init {
        // The context version is set before setRenderer, as GLSurfaceView requires, and the render
        // mode only after it.
        setEGLContextClientVersion(2)
        renderer = AndroidPixiRenderer("valdero", this, RendererFactory())
        renderer.onSurfaceInitFinish.connectAction(surfaceCreatedListener)
        setRenderer(renderer)

        renderMode = RENDERMODE_CONTINUOUSLY
    }

    fun releaseRenderer() {
        renderer.onSurfaceInitFinish.disconnectAction(surfaceCreatedListener)
        renderer.dispose()
    }


    class RendererFactory(): RenderStage.StageFactory {
        override fun create(renderer: PixiRenderer): RenderStage {
            return YoStage(renderer)
        }
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    override fun onResume() {
        if (paused) {
            paused = false
        }
        super.onResume()
    }
}
