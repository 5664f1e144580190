/*
 * Loads one photo file of a landscape into a bitmap texture as an asynchronous task. Each start or
 * retry adds and starts a child task, then runs loadPhoto in a new coroutine task. loadPhoto opens
 * the photo through PhotoFileHelper, gets a power-of-two sample size from PhotoSampler and decodes
 * a downscaled CachedBitmap, doubling the sample size after each out-of-memory error until it
 * passes 16. Success and failure are both reported by blocks posted to the thread controller:
 * success marks the child task done, and failure ends the task with an error. When the task
 * finishes, doFinish gives the kept bitmap to the texture and sets the sample size as the texture
 * unit.
 */
package app.fenneren

import app.analytics.Logger
import bitmap.CachedBitmap
import debug.DebugFlags
import app.locale.LocaleManager
import rs.core.RsError
import rs.core.task.NoopTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.BitmapTextureTask
import rs.lib.mp.pixi.MpTexture
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A task to load a landscape photo as a texture.
 */
class GrayscaleTextureLoadTask(
    bitmapTexture: MpTexture,
    private val landscapeInfo: LandscapeInfo,
    private val fileName: String
) : BitmapTextureTask() {
    /**
     * Holds the texture passed in, the same object init assigns to the inherited texture property;
     * doFinish gives the decoded bitmap to it.
     */
    private val texture2 = bitmapTexture
    /**
     * Decoded result waiting for doFinish, set only after a successful decode and cleared once it
     * is given to the texture or released after a cancel or an error.
     */
    private var bitmap: CachedBitmap? = null
    /**
     * Bitmap from the current decode attempt; the finally block of each attempt disposes it and
     * sets it back to null.
     */
    private var sampledBitmap: CachedBitmap? = null
    /**
     * Child task that is added and started on each start or retry and marked done by
     * scheduleFinish after a successful decode.
     */
    private val subTask = NoopTask()
    private var photoFileHelper: PhotoFileHelper? = null
    /**
     * Divisor for the decoded width and height; it is 0 until loadPhoto computes it, and after
     * success it becomes the texture unit.
     */
    private var sampleSize = 0
    private var priority: Int = 0

    init {
        texture = bitmapTexture
        name = "LandscapeGrayscaleTextureLoadTask, url=${landscapeInfo.id}/${fileName}"
        subTask.name = "manual for $name"
        bitmapTexture.setName(name)
        // Lets the task be retried after an error, and doRetry then runs startLoading again.
        userCanRetryAfterError = true
    }

    /**
     * Shared by the first start and by retries, so the child task is added again each time before
     * the photo is read in a new coroutine task.
     */
    private fun startLoading() {
        add(subTask)
        subTask.start()
        startNewCoroutineTask { loadPhoto() }
    }


    /**
     * Every failure path calls finishWithError and returns, and success ends with scheduleFinish.
     * Example: starting at sample size 2, out-of-memory failures lead to tries at 4, 8 and 16; a
     * failure at 16 leaves sampleSize at 32, so the check after the loop ends the load with an
     * error.
     */
    private fun loadPhoto() {
        val landscapeId = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")

        val photoFileHelper: PhotoFileHelper
        // A helper that cannot open the landscape source throws RsError, and the task ends with
        // that message.
        try {
            photoFileHelper = PhotoFileHelper(landscapeInfo)
        } catch (e: RsError) {
            finishWithError(e.message)
            return
        }
        // Kept in the field so that decodeBitmap can close the helper once a decode attempt ends.
        this.photoFileHelper = photoFileHelper
        if (!photoFileHelper.hasFile(fileName)) {
            photoFileHelper.close()
            finishWithError("File not found, name=$fileName")
            return
        }

        // A null result means the file could not be found when it was opened.
        val photoByteArray = photoFileHelper.readFileBytes(fileName)
        if (photoByteArray == null) {
            photoFileHelper.close()
            finishWithError("Error reading photo, name=$fileName")
            return
        }
        // PhotoSampler caps this at 16 and returns 1 when the image header cannot be read.
        sampleSize = PhotoSampler.getPhotoSampleSize(photoByteArray)

        // Retry decoding with a doubled sample size after each out-of-memory error
        while (sampleSize <= 16) {
            try {
                val localBitmap: CachedBitmap? = decodeBitmap(photoByteArray)
                val tmp = localBitmap
                // Holding the attempt's bitmap in the field lets the finally block dispose it
                // whatever the outcome.
                sampledBitmap = tmp
                // decodeBitmap rethrows an out-of-memory failure after logging it, so a null result
                // here ends the load.
                if (tmp == null) {
                    Logger.instance.setStringKey("landscapeId", landscapeId)
                    Logger.instance.setStringKey("fileName", fileName)
                    Logger.instance.recordException(IllegalStateException("Can't load landscape image"))
                    finishWithError("Can't load landscape")
                    return
                } else if (tmp.isRecycled) {
                    Logger.instance.setStringKey("landscapeId", landscapeId)
                    Logger.instance.setBoolKey("cancelled", isCancelled)
                    Logger.instance.setBoolKey("disposed", isDisposed)
                    Logger.instance.recordException(IllegalStateException("Bitmap recycled"))
                    // The cancel and dispose state is recorded before the task ends with an error.
                    finishWithError("Bitmap recycled")
                    return
                }
                // The kept bitmap comes from original() when the type is 5 and from sampled(0)
                // otherwise. It is stored before the finally block disposes the attempt's
                // sampledBitmap.
                this.bitmap = if (tmp.type == 5) tmp.original()
                else tmp.sampled(0)
                // A successful decode leaves sampleSize at 16 or less, so the check after the loop
                // passes.
                break
            } catch (e: RsError) {
                // An out-of-memory error is not reported here; the loop doubles the sample size
                // and decodes again.
                if (e.errorId != "outOfMemory") {
                    finishWithError(e.message)
                }
            } finally {
                releaseSampledBitmap()
            }
            sampleSize *= 2
        }

        if (this.sampleSize > 16) {
            finishWithError("Sample size greater than 16")
            return
        }
        scheduleFinish()
    }

    /**
     * Posts to the thread controller, so the task state is checked and changed there. If the task
     * was cancelled or already has an error, only the bitmaps are released. Otherwise the debug
     * loading count goes down by one and the task ends with a localized RsError that carries the
     * message.
     */
    private fun finishWithError(message: String?) {
        threadController.post {
            if (isCancelled || error != null) {
                releaseBitmap()
                releaseSampledBitmap()
                return@post
            }
            DebugFlags.setLoadingCount(DebugFlags.getLoadingCount() - 1L)
            errorFinish(RsError("error", LocaleManager.getString("Landscape load error"), message))
        }
    }

    /**
     * Posts nothing once the thread controller is disposed. The posted block makes the same cancel
     * and error check as finishWithError, then lowers the loading count and marks the child task
     * done.
     */
    private fun scheduleFinish() {
        if (threadController.isDisposed) return
        threadController.post {
            if (isCancelled || error != null) {
                releaseBitmap()
                releaseSampledBitmap()
                return@post
            }
            DebugFlags.setLoadingCount(DebugFlags.getLoadingCount() - 1L)

            subTask.done()
        }
    }

    /**
     * Loads the whole image into a new CachedBitmap and then resizes it to its width and height
     * divided by sampleSize. For example, 4000 by 3000 at sample size 4 becomes 1000 by 750. The
     * finally block closes the photo helper after every attempt, whether it succeeds or fails.
     */
    private fun decodeBitmap(landscapeImageByteArray: ByteArray): CachedBitmap? {
        var bitmap: CachedBitmap? = null
        try {
            bitmap = CachedBitmap()
            bitmap.load(landscapeImageByteArray)
            bitmap.resize(bitmap.width / this.sampleSize, bitmap.height / this.sampleSize, 0)
            return bitmap
        } catch (e: RsError) {
            // On an out-of-memory error after the bitmap exists, the bitmap is disposed and the
            // error logged before it reaches the caller. Every other error reaches the caller.
            if (bitmap == null || e.errorId != "outOfMemory") {
                throw e
            }
            bitmap.dispose()
            Logger.instance.setStringKey("landscapeId", this.landscapeInfo.id)
            Logger.instance.recordException(e)

            throw e
        } finally {
            photoFileHelper?.close()
        }
    }

    private fun releaseSampledBitmap() {
        // Setting the field to null after dispose makes a second call do nothing.
        sampledBitmap?.dispose()
        sampledBitmap = null
    }

    private fun releaseBitmap() {
        bitmap?.dispose()
        bitmap = null
    }

    /**
     * Builds new tasks for the same texture, landscape and file, and passes on the priority that
     * was set before create was called.
     */
    class Factory(
        private val texture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : BitmapTextureTask.Factory() {
        private var priority = 0

        override fun create(): BitmapTextureTask {
            val task = GrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            task.setPriority(priority)
            return task
        }

        fun setPriority(priority: Int) {
            this.priority = priority
        }
    }

    /**
     * After the base class finish, the bitmap goes to the texture only if there is one and the
     * task was neither cancelled nor failed. The field is then cleared, so releaseBitmap will not
     * dispose it afterwards.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val bitmap = this.bitmap
        if (bitmap != null && !isCancelled && error == null) {
            this.texture2.setBitmap(bitmap)
            // The sample size becomes the texture unit, for example 2 for an image decoded at half
            // its width and height.
            requireTexture().setUnit(this.sampleSize)
            this.bitmap = null
            return
        }
    }

    override fun doInit() {
        // With a disposed thread controller the task is logged and cancelled instead of loading,
        // since scheduleFinish would post nothing.
        if (threadController.isDisposed) {
            Logger.instance.recordException(IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed"))
            cancel()
            return
        }
        startLoading()
    }

    override fun doRetry(canRetry: Boolean) {
        // Ignores canRetry and starts a fresh load, which adds the child task again.
        startLoading()
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }
}
