/*
 * Loads the bitmap for an AndroidBitmapTexture and then uploads it to GL. doInit picks or creates
 * the target texture, builds a BitmapRequestLoadTask from the path or the locator, attaches
 * finishListener and starts the request as a child task. When the request finishes, the listener
 * checks the renderer, cancellation, errors and any bitmap already present. It then gives the
 * bitmap to the texture through the renderer's thread controller and queues the upload, or a
 * sub-region draw, to run before a frame. loadTask holds the request in flight so doCancel can
 * detach and cancel it.
 */
package pixi.texture

import platform.AppContext
import bitmap.CachedBitmap
import app.bitmap.BitmapRequestLoadTask
import resource.AndroidResourceLocator
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.LogConfig
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.TextureLoadTask

class BitmapLoadTask : MpBitmapTextureLoadTask {
    private var locator: ResourceLocator? = null
    private val renderer: PixiRenderer
    private var path: String? = null
    private var loadTask: BitmapRequestLoadTask? = null
    /**
     * Handles the finish event of the bitmap request; the same instance is added in doInit and
     * removed in doCancel or on finish.
     */
    private val finishListener: ObjectEventListener<Any?> =
        object : ObjectEventListener<Any?> {
            private fun applyBitmap(task: BitmapLoadTask, bitmap: CachedBitmap) {
                // A sub-texture update draws into an existing texture, so the bitmap is not stored
                // on it.
                if (task.isSubTextureUpdate()) return
                task.bitmapTexture.bitmap = bitmap
            }

            private fun finishTextureLoad(texture: MpTexture, task: BitmapLoadTask, bitmap: CachedBitmap, bitmapTask: BitmapRequestLoadTask) {
                // A texture disposed between queueing and the pre-frame run gets no upload.
                if (texture.isDisposed) return
                if (task.isSubTextureUpdate()) {
                    // A sub-texture update needs a sub-region, and checkNotNull throws if none is
                    // set.
                    texture.drawSubTexture(bitmap, checkNotNull(task.getSubRegion()).getBounds())
                } else {
                    texture.createTexture()
                }
                bitmapTask.releaseBitmap()
            }

            override fun onEvent(event: Any?) {
                onBitmapLoadFinish(event as TaskEvent)
            }
            fun onBitmapLoadFinish(e: TaskEvent) {
                // Cleared first, so a later doCancel finds no request to cancel.
                loadTask = null
                if (this@BitmapLoadTask.isCancelled) {
                    severe("onBitmapLoadFinish, this task cancelled")
                }
                val bitmapLoadTask = e.task as BitmapRequestLoadTask
                // Detaching the listener keeps it from running a second time for this request.
                bitmapLoadTask.onFinishSignal.remove(this)
                val finalTexture = requireTexture()
                val renderer = finalTexture.manager.renderer
                // A disposed renderer can no longer upload, so the task ends with an error.
                if (renderer.isDisposed) {
                    errorFinish(RsError("error", "renderer is disposed"))
                    return
                }
                if (bitmapLoadTask.isCancelled) {
                    cancel()
                    return
                }
                if (bitmapLoadTask.error != null) {
                    bitmapLoadTask.releaseBitmap()
                    return
                }
                val bitmap = bitmapLoadTask.bitmap
                // A request that finished with no error and no bitmap is logged with its state,
                // then fails this task.
                if (bitmap == null) {
                    val texture = bitmapTexture
                    val name = texture.name
                    val error = bitmapLoadTask.error
                    val isCancelled = bitmapLoadTask.isCancelled
                    val isFinished = bitmapLoadTask.isFinished
                    val message = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=$name, error=$error, cancelled=$isCancelled, finished=$isFinished"
                    severe(message)
                    bitmapLoadTask.releaseBitmap()
                    errorFinish(RsError("error", message))
                    return
                }
                // Parsed as disposed || (full load && bitmap already set): the new bitmap is
                // released instead of replacing one that is already there.
                if (finalTexture.isDisposed || !isSubTextureUpdate() && this@BitmapLoadTask.bitmapTexture.bitmap != null) {
                    print("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.name)
                    bitmapLoadTask.releaseBitmap()
                    return
                }
                // Extracted colors are stored only for full loads, never for sub-region updates.
                if (isExtractColors() && !isSubTextureUpdate()) {
                    finalTexture.attributes.setColors(bitmapLoadTask.wallpaperColors)
                }
                // The bitmap is assigned through the renderer's thread controller, and the GL
                // upload is queued to run before a frame.
                renderer.threadController.run({ this.applyBitmap(this@BitmapLoadTask, bitmap) })
                renderer.queuePreFrame({ this.finishTextureLoad(finalTexture, this@BitmapLoadTask, bitmap, bitmapLoadTask) })
            }
        }

    /**
     * The path and locator constructors throw unless the thread controller is running.
     */
    constructor(renderer: PixiRenderer, path: String, texture: MpTexture?) : super() {
        this.path = path
        name = path
        this.renderer = renderer
        if (!threadController.isRunning) {
            throw RuntimeException("main thread, path=$path")
        }
        this.texture = texture
    }

    constructor(renderer: PixiRenderer, locator: ResourceLocator, texture: MpTexture?) : super() {
        this.locator = locator
        name = "resource:" + this.locator
        this.renderer = renderer
        if (!threadController.isRunning) {
            throw RuntimeException("main thread, resource=" + this.locator)
        }
        this.texture = texture
    }

    /**
     * Used by the texture's factory: copies the texture's source, naming the task by its path or,
     * without one, by "resource:" plus the locator.
     */
    constructor(texture: AndroidBitmapTexture) : super() {
        this.texture = texture
        val path = texture.getPath()
        name = path ?: ("resource:" + texture.getLocator())
        this.path = texture.getPath()
        this.locator = texture.getLocator()
        this.renderer = texture.manager.renderer
    }

    val bitmapTexture: AndroidBitmapTexture
        get() = texture as AndroidBitmapTexture

    /**
     * A locator takes precedence over a path here; with neither, checkNotNull throws.
     */
    private fun createTexture() {
        val locator = this.locator
        val path = this.path
        val texture: AndroidBitmapTexture
        if (locator != null) {
            texture =
                AndroidBitmapTexture((renderer.textureManager), locator, getTextureFlags(), getTextureUnit())
        } else {
            texture =
                AndroidBitmapTexture((renderer.textureManager), checkNotNull(path), getTextureFlags(), getTextureUnit())
        }
        texture.isEnabled = isTextureEnabled()
        texture.extraFlags = getExtraFlags()
        this.texture = texture
    }

    /**
     * Detaches the listener before cancelling, so the cancelled request does not call back into
     * this task.
     */
    override fun doCancel() {
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.remove(finishListener)
            task.cancel()
            loadTask = null
        }
    }

    override fun doFinish(e: TaskEvent) {
        // ignore
    }

    /**
     * A preset texture replaces the current one, and a new texture is created only when there is
     * still none.
     */
    override fun doInit() {
        if (getPresetTexture() != null) {
            texture = getPresetTexture()
        }
        if (texture == null) {
            createTexture()
        }
        if (!threadController.isRunning) {
            throw RuntimeException("main thread, expecting GL thread")
        }
        if (LogConfig.enabled) {
            print("BitmapTextureLoadTask.doStart(), path=" + bitmapTexture.getPath() + ", resource=" + bitmapTexture.getLocator())
        }
        // Sub-region updates always request a bitmap, and full loads do so only while the texture
        // has none; otherwise init starts no request.
        if (isSubTextureUpdate() || bitmapTexture.bitmap == null) {
            val task: BitmapRequestLoadTask
            // Unlike createTexture, a path takes precedence over a locator here.
            if (path != null) {
                task =
                    BitmapRequestLoadTask(AppContext.getContext(), path!!, renderer.name)
            } else {
                if (locator == null) throw IllegalStateException("Unexpected input")
                when (val locator = locator!!) {
                    is PathResourceLocator -> {
                        task =
                            BitmapRequestLoadTask(AppContext.getContext(), (locator as PathResourceLocator).getPath(), renderer.name)
                    }

                    is AndroidResourceLocator -> {
                        val aLoc = locator as AndroidResourceLocator
                        task =
                            BitmapRequestLoadTask(aLoc.getContext(), aLoc.getResource(), renderer.name)
                    }

                    else -> throw IllegalStateException("Unexpected locator")
                }
            }
            task.setFillColor(if (isTextureEnabled()) 0 else 0xffffff)
            task.setExtractColors(isExtractColors())
            // loadTask and the listener are set before start, so a finish or cancel that arrives
            // during start still finds them.
            this.loadTask = task
            task.onFinishSignal.add(finishListener)
            add(task)
            task.start()
        }
    }

    /**
     * Each create call makes a new BitmapLoadTask bound to the same texture.
     */
    class TextureLoadTaskFactory(private val texture: AndroidBitmapTexture) : TextureLoadTask.TextureListener() {
        override fun create(): TextureLoadTask {
            return BitmapLoadTask(texture)
        }
    }
}
