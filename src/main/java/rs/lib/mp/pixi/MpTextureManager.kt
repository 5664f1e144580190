/*
 * Tracks the textures created for one renderer and loads bitmap textures through path-based tasks.
 * Textures join the list through registerTexture on the renderer's thread. They leave through
 * unregisterTexture, which defers the GPU release until before the next frame. invalidateTextures
 * clears every texture's id, emits invalidated, and runs one composite task that reloads each
 * texture that has a listener.
 */
package rs.lib.mp.pixi

import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.task.CompositeTask

open class MpTextureManager(
    val renderer: PixiRenderer
) {
    @JvmField
    val invalidated = FunctionSignal()
    val textures = ArrayList<MpTexture>()

    /**
     * Reset to 0 whenever the textures are invalidated.
     */
    var generation = 0

    /**
     * Holds the latest reload task, and clearTextures sets it back to null.
     */
    var reloadTask: CompositeTask? = null
        private set

    fun containsTexture(texture: MpTexture): Boolean {
        // Compares with equals, just as textures.contains does.
        return textures.any {
            it == texture
        }
    }

    /**
     * Disposes every managed texture and forgets them.
     */
    open fun dispose() {
        // Iterates over a copy so the loop is unaffected if disposing a texture changes textures,
        // and it skips textures that are already disposed.
        for (texture in ArrayList(textures)) {
            if (!texture.isDisposed) texture.dispose()
        }
        clearTextures()
    }

    /**
     * Clears all managed textures.
     */
    open fun clearTextures() {
        textures.clear()
        reloadTask = null /* otherwise it remains set! */
    }

    fun loadTexture(
        path: String,
        priority: Int,
        extraFlags: Int = 0
    ): MpBitmapTextureLoadTask {
        val task = loadBitmapTexture(renderer, path, priority, extraFlags)
        return task
    }

    fun loadBitmapTexture(renderer: PixiRenderer, path: String, priority: Int, extraFlags: Int = 0): MpBitmapTextureLoadTask {
        // The loader is chosen from the path, and the priority and flags are set before the task
        // starts.
        val task = BitmapTextureLoaders.createTaskForPath(renderer, path)
        task.setPriority(priority)
        task.setExtraFlags(extraFlags)
        task.start()
        return task
    }

    /**
     * Marks every texture as invalid and starts a task that reloads them.
     */
    fun invalidateTextures() {
        if (LogConfig.enabled) {
            print("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=${textures.size}, name=${renderer.name}")
        }

        generation = 0
        val task: CompositeTask = CompositeTask()
        task.name = "TextureManager.ReloadTask"
        reloadTask = task

        val texturesV = textures
        for (i in 0 until texturesV.size) {
            val texture = texturesV[i]
            // An id of -1 marks the texture as having no GL texture until its loader reloads it.
            texture.textureId = -1
            val textureLoader = texture.listener
            // A texture without a listener stays at -1 and gets no reload task.
            if (textureLoader != null) {
                task.add(textureLoader.createLoadTask(), true)
            }
        }
        // Listeners hear invalidated before the reload task starts.
        invalidated.emit(null)

        task.start()
    }

    open fun reset() {
    }

    fun registerTexture(texture: MpTexture) {
        // On a disposed renderer the texture is not added, and the problem is recorded rather than
        // thrown.
        if (renderer.isDisposed) {
            Logger.recordException(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        renderer.threadController.assertThread()

        if (LogConfig.enabled) {
            print("registerTexture(), name=${texture.name}, renderer.name=${renderer.name}")
        }

        // Registering the same texture twice throws.
        if (textures.contains(texture)) {
            throw RuntimeException("Texture is already registered")
        }

        textures.add(texture)
    }

    fun unregisterTexture(texture: MpTexture) {
        renderer.threadController.assertThread()
        if (texture.isCreated()) {
            renderer.queuePreFrame {
                // If the texture was invalidated between queueing and running, there is nothing to
                // release.
                if (texture.textureId == -1) {
                    return@queuePreFrame
                }
                texture.release()
            }
        } else {
            if (LogConfig.enabled) {
                print("Unregister texture, texture was not bind, name=${texture.name}, skipped, name=${renderer.name}")
            }
        }
        // The texture leaves the list at once, even when its release runs later.
        textures.remove(texture)
    }
}
