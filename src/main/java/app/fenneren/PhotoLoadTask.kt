/*
 * Loads a FenneRenView's photo and its optional depth, parallax and water-mask maps as successive
 * child tasks of one composite. For remote ids, the file downloads come first. On finish it either
 * disposes every texture after cancel or error, or derives the scale, mask, CPU depth copy and
 * water rectangle. It then queues creation of the GL textures before the next frame.
 * flipVertically must be set before start, since doStart passes it to the photo task and doFinish
 * reads it.
 */
package app.fenneren

import app.cache.BitmapConverter
import bitmap.CachedBitmap
import device.DeviceInfo
import rs.core.MpLogger
import rs.core.task.CompositeTask
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureLoadTask
import runtime.Clock

class PhotoLoadTask(
    private val landscapeView: FenneRenView,
) : CompositeTask() {
    var photoMask: CachedBitmap? = null
        private set
    var flipVertically = false
    /**
     * Set in doStart and required by doFinish, which releases its photo masker or cancels it if it
     * is still running.
     */
    private var photoTextureTask: PhotoTextureLoadTask? = null
    var photoTexture: MpTexture? = null
        private set
    var parallaxTexture: MpTexture? = null
        private set
    private var parallaxLoadTask: TextureLoadTask? = null
    var depthTexture: MpTexture? = null
        private set
    var waterTexture: MpTexture? = null
        private set
    /**
     * Derived in doFinish as 1 / photoTexture.unit, e.g. a unit of 2 gives 0.5; stays 1 until
     * then.
     */
    var photoScale = 1f
        private set

    /** [photoMask] as a texture, for the photo sprite; made when the load finishes. */
    var photoMaskTexture: MpTexture? = null
        private set

    /**
     * A copy of the depth map, one byte a pixel, kept for depth reads on the CPU
     * (FenneRenView.getDepthAt); null when the landscape has no depth map.
     */
    var depthMask: CachedBitmap? = null
        private set

    /**
     * Share of the photo the landscape shows, 1 = all of it: the loader keeps the whole photo
     * (the editor crops it before it is saved), scaling it only to fit the texture.
     */
    val crop: Float
        get() = 1f

    init {
        // Fails construction when the view has no landscape, before any child task exists.
        val landscape = landscapeView.landscape
            ?: throw IllegalStateException("view.landscape is null unexpectedly")
        name = "PhotoLoadTask(), landscape.id=" + landscapeView.viewInfo.landscapeInfo.id
    }

    /**
     * Returns the bounding box of non-zero mask bytes as fractions of width−1 and height−1. Each
     * scan stops at the first hit, and the outer check breaks once the flag is set. Example: a 5×5
     * mask with bytes only at column 2, rows 1 to 3, gives left = right = 2/4 = 0.5, top = 0.25
     * and bottom = 0.75, i.e. Rect2(0.5, 0.25, 0, 0.5). An all-zero mask keeps the defaults,
     * giving the full Rect2(0, 0, 1, 1).
     */
    fun computeMaskRect(mask: CachedBitmap): Rect2 {
        val data = mask.data ?: throw IllegalStateException("Required value was null.")
        var top: Float = 0f
        var bottom: Float = 1f
        var left: Float = 0f
        var right: Float = 1f
        var isTopSet = false
        var isBottomSet = false
        var isLeftSet = false
        var isRightSet = false
        for (i in 0 until mask.height) {
            if (isTopSet) break
            for (j in 0 until mask.width) {
                // Data is read row-major, one byte per pixel, so the data must hold at least width
                // × height bytes.
                val index = j + i * mask.width
                if (data[index] != 0.toByte()) {
                    top = i.toFloat() / (mask.height - 1)
                    isTopSet = true
                    break
                }
            }
        }
        for (i in mask.height - 1 downTo 0) {
            if (isBottomSet) break
            for (j in 0 until mask.width) {
                val index = j + i * mask.width
                if (data[index] != 0.toByte()) {
                    bottom = i.toFloat() / (mask.height - 1)
                    isBottomSet = true
                    break
                }
            }
        }
        // Left and right scan column by column, unlike top and bottom, so each finds the first
        // column with any non-zero byte.
        for (j in 0 until mask.width) {
            if (isLeftSet) break
            for (i in 0 until mask.height) {
                val index = j + i * mask.width
                if (data[index] != 0.toByte()) {
                    left = j.toFloat() / (mask.width - 1)
                    isLeftSet = true
                    break
                }
            }
        }
        for (j in mask.width - 1 downTo 0) {
            if (isRightSet) break
            for (i in 0 until mask.height) {
                val index = j + i * mask.width
                if (data[index] != 0.toByte()) {
                    right = j.toFloat() / (mask.width - 1)
                    isRightSet = true
                    break
                }
            }
        }
        return Rect2(left, top, right - left, bottom - top)
    }

    private fun applyPhotoMask(
        myPhotoCallbackCopy: PhotoLoadTask,
        photoTextureCopy: MpTexture,
        photo: CachedBitmap
    ) {
        val deviceInfo = DeviceInfo
        // Runs as the photo-load callback, and converts only on Android with SDK 27 or higher and
        // a vertical flip; otherwise the photo is left as loaded.
        if (deviceInfo.isAndroid() && myPhotoCallbackCopy.flipVertically && deviceInfo.sdkVersion() >= 27) {
            BitmapConverter.convert(photo, photoTextureCopy)
        }
    }

    private fun createTextures(
        photoTextureCopy2: MpTexture,
        myPhotoCallbackCopy: PhotoLoadTask
    ) {
        // Runs in the renderer's pre-frame queue; if the photo texture was disposed before then,
        // none of the textures is created.
        if (photoTextureCopy2.isDisposed) return
        photoTextureCopy2.createTexture()
        myPhotoCallbackCopy.depthTexture?.createTexture()
        myPhotoCallbackCopy.parallaxTexture?.createTexture()
        myPhotoCallbackCopy.waterTexture?.createTexture()
        myPhotoCallbackCopy.photoMaskTexture?.createTexture()
    }

    @Suppress("IfNullToElvis")
    override fun doFinish(e: TaskEvent) {
        val photoTextureTask =
            this.photoTextureTask ?: throw IllegalStateException("Required value was null.")
        super.doFinish(e)
        // Cancel or error disposes and nulls all four textures. The mask texture and depth copy
        // are not yet made at that point.
        if (this.isCancelled || this.error != null) {
            this.photoTexture?.dispose()
            this.photoTexture = null
            this.depthTexture?.dispose()
            this.depthTexture = null
            this.parallaxTexture?.dispose()
            this.parallaxTexture = null
            this.waterTexture?.dispose()
            this.waterTexture = null
            // A still-running photo task is cancelled and the method returns, leaving
            // photoTextureTask set and its masker unreleased.
            if (photoTextureTask.isRunning) {
                photoTextureTask.cancel()
                return
            }
            photoTextureTask.getPhotoMasker().release()
            this.photoTextureTask = null
            return
        }
        // A parallax failure drops only that texture, and the finish goes on with the rest.
        if (this.parallaxLoadTask?.error != null) {
            this.parallaxTexture?.dispose()
            this.parallaxTexture = null
        }
        val photoTexture =
            this.photoTexture ?: throw IllegalStateException("Required value was null.")
        this.photoScale = 1f / photoTexture.unit
        // The mask copy comes from the photo masker, so it needs the keep-copy setting given in
        // doStart.
        this.photoMask = photoTextureTask.getPhotoMasker().maskCopy
        this.photoMaskTexture = this.photoMask?.let { createMaskTexture(it, photoTexture) }
        // Copies the depth bitmap so depth reads still work after the texture takes it over.
        this.depthMask = this.depthTexture?.bitmap?.copy()

        this.waterTexture?.bitmap?.let {
            val water = this.landscapeView.viewInfo.water
                ?: throw IllegalStateException("Required value was null.")
            // Computes the water rectangle only when none is set yet, so a rectangle already on
            // the view info is kept.
            if (water.maskRect == null) {
                water.maskRect = computeMaskRect(it)
            }
        }
        if (this.flipVertically) {
            this.landscapeView.landscape.loaderGroup.update(photoTexture.attributes)
        }
        val photoTextureCopy2 = photoTexture

        // Defers GL texture creation to just before the next frame instead of doing it here.
        photoTexture.manager.renderer.queuePreFrame { createTextures(photoTextureCopy2, this) }
    }

    override fun doStart() {
        val landscapeView = landscapeView
        // Throws with the view's disposed, attached and name state for diagnosis.
        if (landscapeView.landscape == null) {
            throw IllegalStateException("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached()}, v.name=${landscapeView.name}")
        }
        val viewInfo = landscapeView.viewInfo
        val landscapeInfo = viewInfo.landscapeInfo
        // Anything but a content URI needs a localPath to read the files from, else the start
        // fails with the info and the log in the message.
        if (!landscapeInfo.isContentUri()) {
            if (landscapeInfo.localPath == null) {
                val url = landscapeInfo.id
                val msg = (
                    "\n" +
                            "    myLandscapeInfo.localPath missing, url=${url}, myLandscapeInfo...\n" + "    $landscapeInfo, log...\n" +
                            "    ${MpLogger.log}\n"
                ).trimIndent()
                throw RuntimeException(msg)
            }
        }
        val landscapeId = landscapeInfo.id
        val manifest = viewInfo.manifest
        val depthManifest = manifest.depthInfo
        val parallaxManifest = manifest.parallaxInfo
        val waterManifest = manifest.water
        // Remote ids queue the file downloads first, so the texture tasks added after them run on
        // downloaded files.
        if (landscapeId.startsWith("http") || landscapeId.startsWith("https")) {
            val myClock = Clock.getThread()
            val filesTask = ThreadSwitchTask(myClock, TaskBuilder {
                val result = CompositeTask()
                // When this task has already finished, e.g. it was cancelled before the switch
                // ran, an empty composite is returned so nothing downloads.
                if (isFinished) {
                    return@TaskBuilder result
                }
                result.add(landscapeView.createFileDownloadTask("mask.png"))
                result.add(landscapeView.createFileDownloadTask("photo.jpg"))
                if (depthManifest != null) {
                    result.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                }
                if (parallaxManifest != null) {
                    // Parallax and water downloads are added with the flag true, as their texture
                    // tasks are, while mask, photo and depth use false.
                    result.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                }
                if (waterManifest != null) {
                    result.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                }
                result
            })

            filesTask.name = "PhotoLoadTask.filesDownloadTask"
            this.add(filesTask, false, "successive")
        }
        val landscapeName = landscapeInfo.manifest.name
        val photoTexture = MpTexture(landscapeView.renderer2.textureManager, 2)
        // The callback runs applyPhotoMask on each loaded photo, with pixel clearing and copy
        // keeping turned on.
        val taskBuilder = PhotoTextureLoadTask.TaskBuilder(photoTexture, viewInfo).apply {
            setCallback { photo ->
                applyPhotoMask(this@PhotoLoadTask, photoTexture, photo)
            }
            setClearPixels(true)
            setKeepCopy(true)
        }
        // The texture takes the builder as its listener.
        photoTexture.setListener(taskBuilder)
        val task = taskBuilder.build() as PhotoTextureLoadTask
        // Reads flipVertically at start, so setting it later does not reach the photo task.
        task.setFlipVertically(this.flipVertically)
        this.photoTextureTask = task
        photoTexture.name = "photo, landscape.name=" + landscapeName
        this.add(task, false, "successive")
        this.photoTexture = photoTexture
        if (depthManifest != null) {
            // Files are named after the view id when there is one, e.g. view id v1 gives
            // v1_depth_map.jpg, else plain depth_map.jpg; the parallax and water names follow the
            // same rule.
            val photoDepthFileName = viewInfo.id?.let { "${it}_depth_map.jpg" } ?: "depth_map.jpg"
            val depthTexture = MpTexture(landscapeView.renderer2.textureManager, 2)
            val depthBuilder = MapTextureLoadTask.MaskTaskBuilder(depthTexture, landscapeInfo, photoDepthFileName)
            val myDepthTextureLoadTask = depthBuilder.build()
            this.add(myDepthTextureLoadTask, false, "successive")
            depthTexture.setListener(depthBuilder)
            depthTexture.name = "depth, landscape.name=" + landscapeName
            this.depthTexture = depthTexture
        }
        if (parallaxManifest != null) {
            val parallaxFileName = viewInfo.id?.let { "${it}_parallax_map.jpg" } ?: "parallax_map.jpg"
            val parallaxTexture = MpTexture(landscapeView.renderer2.textureManager, 2)

            val parallaxBuilder = MapTextureLoadTask.MaskTaskBuilder(parallaxTexture, landscapeInfo, parallaxFileName)
            val myParallaxTextureLoadTask = parallaxBuilder.build()
            // Kept so doFinish can see its error; added with true, so a failure there only drops
            // the parallax texture.
            this.parallaxLoadTask = myParallaxTextureLoadTask
            this.add(myParallaxTextureLoadTask, true, "successive")

            parallaxTexture.setListener(parallaxBuilder)
            parallaxTexture.name = "parallax, landscape.name=" + landscapeName
            this.parallaxTexture = parallaxTexture
        }
        if (waterManifest != null) {
            val waterMaskFileName = viewInfo.id?.let { "${it}_water_mask.png" } ?: "water_mask.png"
            val waterTexture = MpTexture(landscapeView.renderer2.textureManager, 2)

            var builder = MapTextureLoadTask.MaskTaskBuilder(waterTexture, landscapeInfo, waterMaskFileName)
            builder.setFormat(1)
            // The water task is not kept in a field, so doFinish does not check its error.
            val myParallaxTextureLoadTask = builder.build()

            this.add(myParallaxTextureLoadTask, true, "successive")

            waterTexture.setListener(builder)
            waterTexture.name = "water mask, landscape.name=" + landscapeName
            this.waterTexture = waterTexture
        }
    }
}

/** The photo mask as a texture beside the photo's, named after it; its GL texture is made with the photo's. */
private fun createMaskTexture(mask: CachedBitmap, photoTexture: MpTexture): MpTexture {
    // Shares the photo texture's manager, and gets its GL texture in createTextures together with
    // the photo's.
    val texture = MpTexture(photoTexture.manager, 2)
    texture.name = "mask, " + photoTexture.name
    texture.bitmap = mask
    return texture
}
