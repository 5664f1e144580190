/*
 * Serves one bitmap request for a path or resource id on top of BitmapCache, sharing a single
 * BitmapLoadTask between requests for the same key. doStart posts startLoad to Clock.threadHost().
 * startLoad attaches loadListener to a load task already in BitmapCache, takes a bitmap
 * BitmapCache already holds, or creates and starts a new BitmapLoadTask. When that load finishes,
 * LoadFinishListener reads its bitmap, colors and error and posts finishLoad through
 * threadController to finish this request. Cancelling posts detachLoadTask, which stops listening
 * and posts the cache release.
 */
package app.bitmap

import android.app.WallpaperColors
import android.content.Context
import bitmap.CachedBitmap
import runtime.Clock
import app.time2.NameHashes
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent

open class BitmapRequestLoadTask : Task2 {
    /**
     * A single listener instance per request, so it can be removed from whichever load task it was
     * added to.
     */
    private val loadListener = LoadFinishListener()
    private var context: Context? = null
    var bitmap: CachedBitmap? = null
        private set
    private var loadTask: BitmapLoadTask? = null
    private var extractColors = false
    var wallpaperColors: WallpaperColors? = null
        private set
    private var path: String? = null
    private var resourceId = -1
    /**
     * Passed on only to a newly created BitmapLoadTask; it has no effect when an existing task or
     * a cached bitmap is used.
     */
    private var fillColor = 0xffffff

    constructor(context: Context?, path: String, name: String) {
        this.context = context
        this.path = path
        // The name joins the caller's label and the path, e.g. "sky-path=a.png", and appears in
        // this task's log lines.
        this.name = name + "-path=" + path
    }

    constructor(context: Context?, resourceId: Int, name: String) {
        this.context = context
        this.resourceId = resourceId
        this.name = name + "-resourceId=" + resourceId
    }

    fun setFillColor(color: Int) {
        this.fillColor = color
    }

    override fun doCancel() {
        if (BitmapCache.isLogging()) print("BitmapRequestLoadTask.doCancel(), $name")
        // Detaching is posted to the thread host, as startLoad is, rather than run on the
        // cancelling thread.
        Clock.threadHost().post { detachLoadTask() }
    }

    override fun doFinish(e: TaskEvent) {
        if (BitmapCache.isLogging())  print("BitmapRequestLoadTask.doFinish(), $name")
    }

    override fun doStart() {
        if (BitmapCache.isLogging())  print("BitmapRequestLoadTask.doStart(), $name")
        Clock.threadHost().post { startLoad() }
    }

    /**
     * Stops listening to the load task and releases the bitmap.
     */
    private fun detachLoadTask() {
        val task = loadTask
        if (task != null) {
            // The shared load task keeps running; only this request stops listening, so other
            // requests attached to it still finish.
            task.onFinishSignal.removeListener(loadListener)
            loadTask = null
        }
        releaseBitmap()
    }

    /**
     * Joins a running load task, takes a cached bitmap, or starts a new load task.
     */
    private fun startLoad() {
        releaseFromCache()
        // Cancellation may have arrived while startLoad waited in the post queue.
        if (isCancelled) return // check if still interested
        var task = findCachedTask()
        if (task != null) {
            task.onFinishSignal.addListener(loadListener)
            loadTask = task
        }
        else {
            bitmap = null
            val path = this.path
            // A bitmap that BitmapCache already holds finishes the request without any load;
            // done() is posted and checked against cancellation rather than called directly.
            val bitmap = if (path != null) BitmapCache.getBitmapByPath(path) else BitmapCache.getBitmapByResourceId(resourceId)
            this.bitmap = bitmap
            if (bitmap != null) {
                threadController.post { finishIfNotCancelled() }
                return
            }
            // A path takes precedence over a resource id; a resource load without a context cannot
            // be built and throws.
            task = if (path != null) {
                BitmapLoadTask(context, path)
            }
            else {
                if (context != null) {
                    BitmapLoadTask(context!!, resourceId)
                }
                else {
                    throw IllegalStateException("Unexpected input, path=$path, context=$context")
                }
            }
            // The settings and the listener are set before start(), so the new task decodes with
            // them and its finish event reaches this request.
            task.extractColors = this.extractColors
            task.fillColor = fillColor
            task.onFinishSignal.addListener(loadListener)
            loadTask = task
            task.start()
        }
    }

    private fun releaseFromCache() {
        Clock.threadHost().start()
        if (resourceId != -1) BitmapCache.releaseTaskByResourceId(resourceId)
        else BitmapCache.releaseTaskByPath(checkNotNull(path))
    }

    private fun findCachedTask(): BitmapLoadTask? {
        Clock.threadHost().start()
        // Returns a BitmapLoadTask registered in BitmapCache for the same resource id or path, or
        // null.
        return if (resourceId != -1) BitmapCache.getTaskByResourceId(resourceId)
        else BitmapCache.getTaskByPath(checkNotNull(path))
    }

    private fun finishIfNotCancelled() {
        if (!isCancelled) {
            done()
        }
    }

    fun releaseBitmap() {
        // The field is cleared at once, while the cache release is posted to the thread host.
        Clock.threadHost().post { releaseCache() }
        bitmap = null
    }

    private fun releaseCache() {
        if (resourceId != -1) BitmapCache.releaseResource(resourceId)
        else BitmapCache.releasePath(checkNotNull(path))
    }

    fun setExtractColors(extractColors: Boolean) {
        this.extractColors = extractColors
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }


    private inner class LoadFinishListener : ObjectEventListener<TaskEvent> {
        private fun onLoadFinished(e: TaskEvent) {
            // A cancelled request ignores the event and leaves listener removal to detachLoadTask.
            if (this@BitmapRequestLoadTask.isCancelled) return
            val task = e.task as BitmapLoadTask
            if (BitmapCache.isLogging()) print("BitmapRequestLoadTask, LoadTask.onLoadFinish(), $name, cancelled=${task.isCancelled}, task=${NameHashes.nameOf(task.hashCode())}")
            task.onFinishSignal.removeListener(this)
            // A cancelled shared load fails this request with a Cancelled error instead of
            // finishing it without a bitmap.
            if (task.isCancelled) {
                this@BitmapRequestLoadTask.errorFinish(RsError("error", "Cancelled"))
                return
            }
            // The values are read now because BitmapLoadTask clears its bitmap once done()
            // returns. An error or a bitmap must be present; having neither throws
            // IllegalStateException.
            val bitmap = task.bitmap
            val error = task.error
            val isSuccess = error != null || bitmap != null
            if (!isSuccess) {
                throw IllegalStateException("bitmap is null with no error, path=$path")
            }
            val colors = task.wallpaperColors
            threadController.post { finishLoad(bitmap, colors, error) }
        }

        override fun onEvent(value: TaskEvent) {
            onLoadFinished(value)
        }

        /**
         * Runs later through threadController. An error fails the request even if it was cancelled
         * in the meantime, while a success is dropped on cancellation, although bitmap and
         * wallpaperColors are still stored.
         */
        private fun finishLoad(d: CachedBitmap?, colors: WallpaperColors?, e: RsError?) {
            loadTask = null
            bitmap = d
            wallpaperColors = colors
            if (e != null) {
                this@BitmapRequestLoadTask.errorFinish(e)
                return
            }
            if (this@BitmapRequestLoadTask.isCancelled) return
            this@BitmapRequestLoadTask.done()
        }
    }

}
