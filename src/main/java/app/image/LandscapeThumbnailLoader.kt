/*
 * Loads landscape thumbnails into list items with Picasso on the main thread. requestThumbnail
 * records each thumbnail URL in pendingIds and then either downloads a remote URL through a
 * DownloadCallback or loads a local thumbnail file. A failed local load starts a ThumbnailTask
 * that rebuilds the file and then emits a ThumbnailReadyEvent on onChange. Download completions
 * are counted in requestedKeys, and batchQueue is emitted from a posted runnable once the second
 * distinct one arrives. pendingIds later drives cancelling Picasso requests on dispose and
 * invalidating their cache entries through clearCacheItems.
 */
package app.image

import app.analytics.Analytics2
import android.content.Context
import android.net.Uri
import android.os.Handler
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import debug.DebugFlags
import res.DimenRes
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import collections.ListUtils
import app.net.EventBusHolder
import app.organizer.LandscapeViewItem
import app.res.DrawableIds
import rs.core.event.ActionSignal
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ListenerFactory
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Point2
import app.analytics.Logger
import app.system.SystemContext
import app.time.DelayTimer
import transform.ThumbnailTransformation
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class LandscapeThumbnailLoader(context: Context) {
    @JvmField
    var onChange = FunctionSignal()
    @JvmField
    var placeholderRes = DrawableIds.thumbnailPlaceholder
    /**
     * Target size in pixels, rounded to ints for Picasso resize and archive thumbnails; lateinit,
     * so it must be set before the first request.
     */
    lateinit var thumbnailSize: Point2
    /**
     * A custom transformation replaces defaultTransform when set; useTransform false skips
     * transforming altogether.
     */
    var transformation: Transformation? = null
    var useTransform = true
    /**
     * URLs requested or produced by this loader; used for cancelTag on dispose and for cache
     * invalidation.
     */
    private val pendingIds = mutableListOf<String>()
    /**
     * Running archive thumbnail tasks keyed by thumbnailUrl, so a URL is rebuilt by one task at a
     * time.
     */
    private val tasks = ConcurrentHashMap<String, Task2>()

    private val defaultTransform: ThumbnailTransformation
    @JvmField
    var batchQueue = ActionSignal()
    private var disposed = false
    /**
     * Distinct URLs whose download finished; only its size reaching two is acted on.
     */
    private val requestedKeys = HashSet<String>()
    private val callbacks = HashMap<String, DownloadCallback>()
    private val handler: Handler
    private val postRunnable = Runnable { flushQueue(this) }

    /**
     * A new loader cancels the dispose timer left by an earlier one and removes its listeners, so
     * the scheduled cache clear does not run.
     */
    init {
        val timer = disposeTimer
        if (timer != null) {
            Logger.d(TAG, "init: removing dispose timer")
            timer.cancel()
            timer.tickEvent.clear3()
            disposeTimer = null
        }

        handler = SystemContext.getInitializer().mainHandler
        val transformSize = context.resources.getDimensionPixelSize(DimenRes.transformSize)
        defaultTransform = ThumbnailTransformation(
            transformSize,
            0,
            ThumbnailTransformation.Mode.ALL
        )
    }

    private fun flushQueue(loader: LandscapeThumbnailLoader) {
        loader.batchQueue.emit()
    }


    protected fun createThumbnailFromArchive(position: Int, viewItem: LandscapeViewItem) {
        Logger.d(TAG, "createThumbnailFromLandscapeArchive: ${viewItem.landscapeId}")
        Analytics2.assertMainThread()
        val info = viewItem.info ?: return
        val key = viewItem.thumbnailUrl ?: return
        if (tasks.containsKey(key)) {
            return
        }
        val key2 = viewItem.thumbnailUrl ?: return
        val uri: Uri

        if (info.getLocalPath() != null) {
            uri = Uri.parse("file://" + info.getLocalPath())
        } else {
            uri = Uri.parse(info.id)
        }
        val width: Int = this.thumbnailSize.x.roundToInt()
        val height: Int = this.thumbnailSize.y.roundToInt()
        var thumbnailPath = key2.replace("file://", "")

        val task =
            ThumbnailTask(uri, width, height, info, thumbnailPath)
        task.onFinishSignal.addListenerDeferred(ListenerFactory.fromLambda {
            onThumbnailFinished(this, key, task, position, viewItem, it as TaskEvent)
        })
        tasks[key] = task
        task.start()
    }

    /**
     * Runs when a ThumbnailTask finishes: the task entry is freed so the URL can be rebuilt again,
     * and a produced file is tracked in pendingIds and announced with its list position unless the
     * loader is disposed.
     */
    private fun onThumbnailFinished(
        loader: LandscapeThumbnailLoader,
        s: String,
        task: ThumbnailTask,
        position: Int,
        viewItem: LandscapeViewItem,
        event: TaskEvent
    ) {
        loader.tasks.remove(s)
        val thumbFileName = task.resultUri
        if (thumbFileName != null) {
            Logger.d(TAG, "onThumbFileReady: $thumbFileName")
            if (loader.disposed) return
            loader.pendingIds.add(thumbFileName)
            loader.onChange.emit(ThumbnailReadyEvent(position, viewItem))
        }
    }


    /**
     * Clears all signal listeners and cancels Picasso requests tagged with pendingIds. With
     * clearCache the entries are invalidated only if a dispose timer is set, since clearCacheItems
     * returns early otherwise.
     */
    fun dispose(clearCache: Boolean) {
        Analytics2.assertMainThread()
        disposed = true
        onChange.clear3()
        batchQueue.clear3()
        cancelPendingRequests()
        if (clearCache) {
            clearCacheItems(getPicasso(), pendingIds)
        }
    }

    fun getPicasso(): Picasso {
        return Picasso.get()
    }

    /**
     * Local items with info go through loadLocalThumbnail; others are downloaded, except remote
     * landscapes while EventBusHolder is enabled, which return after the URL is recorded.
     */
    protected fun requestThumbnail(position: Int, item: LandscapeViewItem, listener: ImageLoader) {
        Analytics2.assertMainThread()
        val key = item.thumbnailUrl ?: return
        if (!pendingIds.contains(key)) {
            pendingIds.add(key)
        }
        val landscapeInfo = item.info
        val localId = item.landscapeId
        if (landscapeInfo == null || !LandscapeInfo.isLocal(localId)) {
            if (EventBusHolder.isEnabled() && LandscapeInfo.isRemote(item.landscapeId)) {
                return
            }
            loadThumbnailFromUrl(key, listener)
        } else {
            loadLocalThumbnail(position, item, listener)
        }
    }

    private fun loadThumbnailFromUrl(key: String, listener: ImageLoader) {
        val callbackInstance = DownloadCallback(key)
        callbacks[key] = callbackInstance
        val picasso = getPicasso()
        // Any earlier load on this target is cancelled before the new request is attached.
        listener.cancelLoad()
        var builder = picasso.load(key.replace("assets://", "file:///android_asset/")).tag(key).centerCrop()
        val width: Int = this.thumbnailSize.x.roundToInt()
        val height: Int = this.thumbnailSize.y.roundToInt()
        builder = builder.resize(width, height)
        if (this.useTransform) {
            val r = this.transformation ?: this.defaultTransform
            builder = builder.transform(r)
        }
        builder = builder.placeholder(this.placeholderRes)
        listener.loadInto(builder, callbackInstance)
    }

    /**
     * Unlike downloads, this request has no tag and no DownloadCallback, so it does not count
     * toward the batchQueue emission.
     */
    private fun loadLocalThumbnail(position: Int, item: LandscapeViewItem, listener: ImageLoader) {
        listener.setPlaceholder(this.placeholderRes)
        // A missing cached thumbnail is rebuilt from the landscape archive
        val cb: Callback = object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception) {
                createThumbnailFromArchive(position, item)
            }
        }
        var builder = getPicasso().load(item.thumbnailUrl).centerCrop()
        val width = this.thumbnailSize.x.roundToInt()
        val height = this.thumbnailSize.y.roundToInt()
        builder = builder.resize(width, height)
        if (this.useTransform) {
            val transform = this.transformation ?: this.defaultTransform
            builder = builder.transform(transform)
        }
        builder = builder.placeholder(this.placeholderRes)
        listener.loadInto(builder, cb)
    }

    /**
     * Success and failure both count as completion, so a failed download still advances the batch
     * count.
     */
    private inner class DownloadCallback(private val url: String) : Callback {
        override fun onSuccess() {
            scheduleUpdate(this@LandscapeThumbnailLoader, url)
        }

        override fun onError(e: Exception) {
            Logger.w(TAG, "download: onError $url")
            scheduleUpdate(this@LandscapeThumbnailLoader, url)
        }
    }

    /**
     * Ignored after dispose and for URLs already counted.
     */
    private fun markRequested(url: String) {
        if (disposed) {
            return
        }
        if (requestedKeys.contains(url)) {
            return
        }
        requestedKeys.add(url)
        // Emits batchQueue once, when the second distinct key completes
        if (2 == requestedKeys.size) {
            handler.post(postRunnable)
        }
    }

    private fun scheduleUpdate(loader: LandscapeThumbnailLoader, url: String) {
        loader.markRequested(url)
    }

    private fun cancelPendingRequests() {
        for (url in pendingIds) {
            getPicasso().cancelTag(url)
        }
    }

    /**
     * Schedules a cache clear for this loader's pendingIds. The timer is kept in the companion, so
     * a loader created later cancels it in its init.
     */
    fun startDisposeTimer() {
        Logger.d(TAG, "startDisposeTimer: ...")
        Analytics2.assertMainThread()
        // TimeUnit.MINUTES.toMillis(10) is 600000 ms; with fast timers SECONDS gives 10000 ms.
        val timer = DelayTimer((if (DebugFlags.fastTimers) TimeUnit.SECONDS else TimeUnit.MINUTES).toMillis(10L), 1)
        // The listener keeps the same pendingIds list object, so URLs added after this call are
        // also invalidated when it fires.
        val listener = DisposeTimerListener(getPicasso(), pendingIds)
        timer.tickEvent.addListenerNow(listener)
        timer.start()
        val timer2 = timer
        disposeTimer = timer2
    }

    /**
     * Carries the list position and item whose thumbnail file is ready, so listeners know which
     * entry changed.
     */
    class ThumbnailReadyEvent(position: Int, item: LandscapeViewItem) : Event(Event.changeType()) {
        @JvmField
        var position = position
        @JvmField
        var item = item
    }

    companion object {
        /**
         * Shared by all loader instances, so a clear scheduled by one can be cancelled by the
         * next.
         */
        private var disposeTimer: DelayTimer? = null
        private const val TAG = "LandscapeThumbnailLoader"

        /**
         * Invalidates each URL in Picasso's memory cache and stops and drops the timer; with no
         * timer set it does nothing, so a second call is a no-op.
         */
        private fun clearCacheItems(picasso: Picasso, list: List<String>) {
            Logger.d(TAG, "clearCache: items ${list.size}")
            val timer = disposeTimer ?: return
            timer.stop()
            disposeTimer = null
            if (!list.isEmpty()) {
                ListUtils.runEach<String>(list, InvalidateUriTask(picasso))
            }
            Logger.d(TAG, "clearCache: finished")
        }

        /**
         * Per-item action for ListUtils.runEach; item is not declared here and comes from the
         * ListUtils.Task base.
         */
        class InvalidateUriTask(private val picasso: Picasso) : ListUtils.Task<String>() {
            override fun run() {
                picasso.invalidate(Uri.parse(item))
            }
        }
    }

    /**
     * Bridges the timer's tick event to clearCacheItems; the event object is cast to DelayTimer.
     */
    protected class DisposeTimerListener(private val picasso: Picasso, private val items: List<String>) : ObjectEventListener<Any?> {
        fun onTimerFired(value: DelayTimer) {
            clearCacheItems(picasso, items)
        }

        override fun onEvent(event: Any?) {
            this.onTimerFired(event as DelayTimer)
        }
    }

}
