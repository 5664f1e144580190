/*
 * Builds bitmap texture load tasks for a renderer, from either a path string or a resource
 * locator, and can pass an existing texture for the task to fill. Every function returns a
 * BitmapLoadTask typed as MpBitmapTextureLoadTask.
 */
package rs.lib.mp.pixi

import pixi.texture.BitmapLoadTask
import resource.ResourceLocator

object BitmapTextureLoaders {
    fun createTaskForPath(renderer: PixiRenderer, path: String, bitmapTexture: MpTexture? = null): MpBitmapTextureLoadTask {
        return BitmapLoadTask(renderer, path, bitmapTexture)
    }

    fun createTaskForLocator(renderer: PixiRenderer, locator: ResourceLocator, bitmapTexture: MpTexture? = null): MpBitmapTextureLoadTask {
        return BitmapLoadTask(renderer, locator, bitmapTexture)
    }

    /**
     * Forwards to createTaskForPath with the same arguments, and createTask forwards to
     * createTaskForLocator, so each pair builds identical tasks.
     */
    fun createLoadTask(renderer: PixiRenderer, path: String, bitmapTexture: MpTexture? = null): MpBitmapTextureLoadTask {
        return createTaskForPath(renderer, path, bitmapTexture)
    }

    fun createTask(renderer: PixiRenderer, locator: ResourceLocator, bitmapTexture: MpTexture? = null): MpBitmapTextureLoadTask {
        return createTaskForLocator(renderer, locator, bitmapTexture)
    }
}
