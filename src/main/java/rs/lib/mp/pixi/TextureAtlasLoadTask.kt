/*
 * Loads a texture atlas from a bitmap texture and a binary atlas structure, found either from one
 * path (adding ".png" and ".bin") or from two given locators. doInit builds a child composite task
 * that holds the texture load and the structure load. When that child finishes without error or
 * cancellation, a no-op child is added, and code queued on the renderer's thread controller builds
 * the atlas and then marks the no-op done. deliverAtlas instead builds the atlas at once for a
 * callback, as soon as both loads have succeeded.
 */
package rs.lib.mp.pixi

import app.dob.LoaderTask
import app.dob.LoaderTaskFactory
import app.dob.TextureAtlas as MpFbTextureAtlas
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.core.print
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

open class TextureAtlasLoadTask : CompositeTask {
    /**
     * Only the locator branch of doInit passes this flag to its texture load.
     */
    private var premultiplied = false

    fun interface Callback2 {
        fun onLoaded(atlas: TextureAtlas?)
    }

    private lateinit var renderer: PixiRenderer
    private lateinit var mainTask: CompositeTask
    /**
     * Setting the path also renames the task, so logs show which atlas it loads.
     */
    var path: String? = null
        set(value) {
            field = value
            this.name = "TextureAtlasLoadTask, path=$value"
        }

    private var pngLocator: ResourceLocator? = null
    private var resolvedPngPath: String? = null
    private var binLocator: ResourceLocator? = null

    private var priority = 1
    var atlas: TextureAtlas? = null
        private set

    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: LoaderTask

    private var textureOptions: MpTexture? = null

    /**
     * Passed to each texture load; its first value becomes the atlas index, or 0 when this is
     * null.
     */
    private var samplerOptions: IntRange? = null

    /**
     * -1 keeps the path as given; any other value picks an entry of the variant folder list in
     * doInit.
     */
    @JvmField
    var variantIndex = -1

    @JvmField
    var scale = 1.0f

    @JvmField
    var filterMode = -1

    /** The least height, in pixels, of the atlas texture (set by the UI atlas for its dpi). */
    @JvmField
    var minHeight = 0

    /**
     * Only "png" makes the path branch of doInit create a texture load.
     */
    private var extension: String? = "png"

    constructor(renderer: PixiRenderer, path: String, priority: Int) : super() {
        this.renderer = renderer
        this.name = "TextureAtlasLoadTask, path=$path"
        this.priority = priority
        this.path = path
    }

    /**
     * Leaves path null, so doInit takes the locator branch; both locators are required there.
     */
    constructor(renderer: PixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, priority: Int) : super() {
        this.renderer = renderer
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.priority = priority
    }

    /**
     * Needs textureTask to be set by doInit; the texture takes the variant index, the scale and
     * the path as its name before wrapping.
     */
    private fun createAtlasFromStructure(structure: MpFbTextureAtlas): TextureAtlas {
        val texture = textureTask.texture
        texture.sourceIndex = variantIndex
        texture.scale = this.scale
        texture.name = this.path
        return createAtlas(texture, structure, this.samplerOptions?.first ?: 0)
    }

    /**
     * Subclasses can override this to return their own atlas type.
     */
    protected open fun createAtlas(texture: MpTexture, structure: MpFbTextureAtlas, index: Int): TextureAtlas {
        return TextureAtlas(texture, structure, index)
    }

    /**
     * Throws IllegalStateException until the atlas has been built.
     */
    fun requireAtlas(): TextureAtlas {
        return checkNotNull(this.atlas)
    }

    fun getAtlasAsync(callback: Callback2) {
        deliverAtlas(callback)
    }

    /**
     * If the whole task has succeeded, the built atlas is returned. If either child load has not
     * succeeded, the callback gets null. Otherwise the atlas is built here, and the structure load
     * is removed as a child.
     */
    private fun deliverAtlas(callback: Callback2) {
        if (this.isSuccess) {
            callback.onLoaded(this.atlas)
            return
        }
        if (!this.binLoadTask.isSuccess) {
            callback.onLoaded(null)
            return
        }
        if (!this.textureTask.isSuccess) {
            callback.onLoaded(null)
            return
        }
        val structure = this.binLoadTask.getNative() as MpFbTextureAtlas
        this.atlas = createAtlasFromStructure(structure)
        remove(this.binLoadTask)
        callback.onLoaded(this.atlas)
    }

    fun setPremultiplied(premultiplied: Boolean) {
        this.premultiplied = premultiplied
    }

    /**
     * The atlas is released only after success, because before that it may not exist. Unfinished
     * child loads are cancelled, and the texture, once created, is disposed in every case.
     */
    override fun doDispose() {
        if (this.isSuccess) {
            this.atlas?.release()
        }
        if (this::textureTask.isInitialized && !this.textureTask.isFinished()) {
            this.textureTask.cancel()
        }
        if (this::textureTask.isInitialized) this.textureTask.texture.dispose()
        if (this::binLoadTask.isInitialized && !this.binLoadTask.isFinished()) {
            this.binLoadTask.cancel()
        }
    }



    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (LogConfig.enabled) {
            print("TextureAtlasLoadTask.doFinish(), path=$path, name=$name")
        }
    }

    /**
     * With neither a path nor a png locator, no children are added. If the renderer is already
     * disposed, the task is cancelled.
     */
    override fun doInit() {
        this.resolvedPngPath = null
        var atlasPath = this.path
        val pngLocator = this.pngLocator
        if (atlasPath == null && pngLocator == null) return
        if (this.renderer.isDisposed) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"
        run {
            // Inserts the variant folder in front of the file name
            if (this.variantIndex != -1) {
                // Only the first slash splits the path: "a/b/c" with folder F becomes "a/F/b/c",
                // and "c" becomes "F/c".
                var variantPath = checkNotNull(atlasPath)
                val slashIndex = variantPath.indexOf("/")
                val list: String? = if (slashIndex != -1) {
                    variantPath.substring(0, slashIndex).also {
                        variantPath = variantPath.substring(slashIndex + 1)
                    }
                } else {
                    null
                }
                variantPath = (LocationMonitorListener.variantFolders()[this.variantIndex]) + "/" + variantPath
                if (list != null) {
                    variantPath = list + "/" + variantPath
                }
                atlasPath = variantPath
            }
            // Fixes the chosen path in a val, so the null check below holds for the rest of the
            // block.
            val atlasPath = atlasPath
            if (atlasPath != null) {
                // With another extension, resolvedPngPath stays null, no texture load is made, and
                // textureTask stays unset.
                if ("png" == this.extension) {
                    this.resolvedPngPath = atlasPath + ".png"
                }
                val pngPath = this.resolvedPngPath
                if (pngPath != null) {
                    val task = BitmapTextureLoaders.createTaskForLocator(
                        renderer,
                        PathResourceLocator(pngPath)
                    )
                    task.setPriority(this.priority)
                    task.setFilterMode(this.filterMode)
                    task.setTexture(this.textureOptions)
                    task.setSamplerOptions(this.samplerOptions)
                    this.textureTask = task
                    mainTask.add(task)
                }
                val loadTask = LoaderTaskFactory.create(PathResourceLocator("$atlasPath.bin"), "FbTextureAtlas")
                mainTask.add(loadTask)
                this.binLoadTask = loadTask
                // A path takes precedence, so the locator branch runs only when no path was given.
                return@run
            }
            val pngLocator = this.pngLocator
            if (pngLocator != null) {
                this.name = "TextureAtlasLoadTask, pngResourceId=" + pngLocator
                val task = BitmapTextureLoaders.createTaskForLocator(renderer, pngLocator)
                task.setPriority(this.priority)
                task.setFilterMode(this.filterMode)
                task.setTexture(this.textureOptions)
                task.setSamplerOptions(this.samplerOptions)
                task.setPremultiplied(premultiplied)
                this.textureTask = task
                mainTask.add(task)
                val binLocator = checkNotNull(this.binLocator)
                val loadTask = LoaderTaskFactory.create(binLocator, "FbTextureAtlas")
                mainTask.add(loadTask)
                this.binLoadTask = loadTask
            }
        }
        // The callback is set before mainTask is added, so it is in place when mainTask finishes.
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    private val finishListener = Task2.FinishCallback { e: TaskEvent ->
        if (this.mainTask.isCancelled) return@FinishCallback
        if (this.mainTask.error != null) {
            val error = this.mainTask.error
            val path = this.path
            print("TextureAtlasLoadTask error=$error, path=$path")
            return@FinishCallback
        }

        // Stays unfinished until the queued code has built the atlas, so this task does not
        // complete before the atlas exists.
        val glTask = NoopTask()
        glTask.name = "TextureAtlasLoadTask, glTask"
        this.add(glTask)

        // Runs on the renderer thread and builds the atlas from the loaded structure
        this.renderer.threadController.remove {
            // The task may be cancelled or disposed after the code is queued; in that case glTask
            // is never marked done.
            if (this@TextureAtlasLoadTask.isCancelled) return@remove
            if (this@TextureAtlasLoadTask.isDisposed) return@remove

            val structure: MpFbTextureAtlas = this@TextureAtlasLoadTask.binLoadTask.getNative() as MpFbTextureAtlas
            this@TextureAtlasLoadTask.atlas = this@TextureAtlasLoadTask.createAtlasFromStructure(structure)
            glTask.done()
        }
    }

    companion object
}
