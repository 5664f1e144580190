/*
 * Loads a landscape photo into an MpTexture as a retryable task. The work runs in a coroutine task
 * through PhotoMasker, errors are posted back through threadController, and doFinish hands the
 * finished bitmap to the texture. TaskBuilder creates the task and copies its callback,
 * clearPixels and keepCopy options onto the masker before the load begins.
 */
package app.fenneren

import bitmap.CachedBitmap
import debug.DebugFlags
import app.locale.LocaleManager.translate
import rs.core.RsError
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(texture: MpTexture, landscapeViewInfo: LandscapeViewInfo) : TextureLoadTask() {
    private val photoMasker: PhotoMasker
    private var flipVertically = false

    init {
        this.texture = texture
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.setName(name)
        userCanRetryAfterError = true
        this.photoMasker = PhotoMasker(landscapeViewInfo)
    }

    /**
     * Only errors that the masker records are reported; an exception thrown from loadPhoto is not
     * caught here.
     */
    private fun loadMask() {
            photoMasker.loadPhoto()
            val error = photoMasker.error
            if (error != null) {
                reportError(error)
            }

    }

    /**
     * Posted to the task's thread, where the live-task count drops and the task finishes with a
     * translated message plus the original error text. The error must carry an id.
     */
    private fun reportError(e: RsError) {
        threadController.post {
            DebugFlags.liveTaskCount += -1
            val errorId = checkNotNull(e.errorId)
            errorFinish(RsError(errorId, translate("Landscape load error"), e.message))
        }
    }

    /**
     * A cancelled task lowers the live-task count and, once finished, frees the masker's bitmaps.
     * A successful task gives the texture the photo, flipped if requested, and uses the sample
     * size as its unit.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            DebugFlags.liveTaskCount = DebugFlags.liveTaskCount + -1
            if (isFinished) {
                photoMasker.release()
            }
            return
        }
        if (!isSuccess) {
            return
        }
        val mpTexture:MpTexture = texture as MpTexture
        if (flipVertically) photoMasker.photo?.let { flipRows(it) }
        mpTexture.setBitmap(photoMasker.photo)
        mpTexture.setUnit(photoMasker.sampleSize)
    }

    override fun doInit() {
        texture.manager.renderer.stage.threadController.checkThread()
        startNewCoroutineTask {
            loadMask()
        }
    }

    /**
     * A retry reruns the load, and any bytes the masker cached on an earlier attempt are decoded
     * again without rereading the files.
     */
    override fun doRetry(retry: Boolean) {
        startNewCoroutineTask {
            loadMask()
        }
    }

    /** The photo's rows are turned upside down before the texture takes it. */
    fun setFlipVertically(value: Boolean) {
        flipVertically = value
    }

    /**
     * Swaps rows from both ends inwards through one row buffer: with height 5 it swaps rows 0 and
     * 4, then 1 and 3, and row 2 stays put. Bitmaps with no data are left alone.
     */
    private fun flipRows(bitmap: CachedBitmap) {
        val data = bitmap.data ?: return
        val row = bitmap.width * bitmap.bytesPerPixel
        val tmp = ByteArray(row)
        for (y in 0 until bitmap.height / 2) {
            val a = y * row
            val b = (bitmap.height - 1 - y) * row
            System.arraycopy(data, a, tmp, 0, row)
            System.arraycopy(data, b, data, a, row)
            System.arraycopy(tmp, 0, data, b, row)
        }
    }

    fun getPhotoMasker(): PhotoMasker {
        return photoMasker
    }

    class TaskBuilder(
        private val texture: MpTexture,
        private val landscapeViewInfo: LandscapeViewInfo
    ) : TextureLoadTask.TextureListener() {

        private var callback: ((CachedBitmap) -> Unit)? = null
        private var keepCopy = false
        private var clearPixels: Boolean = false

        override fun build(): TextureLoadTask? {
            val result = PhotoTextureLoadTask(texture, landscapeViewInfo)
            val masker = result.getPhotoMasker()
            masker.setCallback(callback)
            masker.setClearPixels(clearPixels)
            masker.setKeepCopy(keepCopy)
            return result
        }

        fun setCallback(callback: ((CachedBitmap) -> Unit)?) {
            this.callback = callback
        }

        fun setClearPixels(clearPixels: Boolean) {
            this.clearPixels = clearPixels
        }

        fun setKeepCopy(keepCopy: Boolean) {
            this.keepCopy = keepCopy
        }
    }

    companion object {
    }


}
