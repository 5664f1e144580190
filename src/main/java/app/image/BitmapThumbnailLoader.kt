/*
 * Loads one landscape thumbnail as a Bitmap into a shared BitmapCache rather than into a view.
 * loadThumbnail asks the base loader for a request and attaches a Picasso target: a loaded bitmap
 * goes to the cache, while a failure clears it and, for local or content-URL landscapes, starts
 * building a thumbnail from the landscape archive. When onChange reports a ThumbnailReadyEvent,
 * the last item sent down the archive path is requested again through BitmapTarget. BitmapTarget's
 * failure handler does nothing, so a second failure does not start another archive build.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.bitmap.BitmapCache
import app.organizer.LandscapeViewItem
import app.analytics.Logger
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.core.event.ListenerFactory
import yo.lib.mp.model.landscape.LandscapeInfo

class BitmapThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {

    init {
        useTransform = false
    }

    val cache: BitmapCache = BitmapCache(null)
    /**
     * Holds the current target strongly, because Picasso keeps only a weak reference to targets
     * and an unreferenced one could be collected before the load ends.
     */
    private var target: Target? = null

    private var archiveItemView: LandscapeViewItem? = null
    /**
     * Set once the archive listener is on onChange, so repeated fallbacks add it only once.
     */
    private var isListeningForArchive = false
    /**
     * Reads archiveItemView when the event fires, so the event serves whichever item reached
     * loadFromArchive last.
     */
    private val archiveReadyListener = ListenerFactory.fromLambda { event: LandscapeThumbnailLoader.ThumbnailReadyEvent ->
        val item = archiveItemView
        if (item != null) onThumbnailReady(item, event)
    }

    private fun onThumbnailReady(itemView: LandscapeViewItem, event: LandscapeThumbnailLoader.ThumbnailReadyEvent) {
        Logger.info(LOG_TAG, "onThumbnailReady")
        requestLoad(itemView)
    }

    private fun requestLoad(itemView: LandscapeViewItem) {
        val position = 0
        requestThumbnail(position, itemView, object : ImageLoader {
            override fun setPlaceholder(resId: Int) {}
            override fun loadInto(request: RequestCreator, callback: Callback) {
                val target = BitmapTarget(this@BitmapThumbnailLoader)
                request.into(target)
                setTarget(target)
            }

            override fun cancelLoad() {}
        })
    }

    fun setTarget(target: Target?) {
        this.target = target
    }

    fun clearCache() {
        cache.clear()
    }

    fun loadThumbnail(item: LandscapeViewItem) {
        Logger.info(LOG_TAG, "loading thumb for " + item.landscapeId)
        requestThumbnail(0, item, object : ImageLoader {
            override fun setPlaceholder(resId: Int) {}
            override fun loadInto(request: RequestCreator, callback: Callback) {
                attachTarget(request, item)
            }

            override fun cancelLoad() {}

        }
        )
    }

    private fun attachTarget(request: RequestCreator, itemView: LandscapeViewItem) {
        val newTarget = object : Target {
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                loadFromArchive(itemView)
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                cache.setBitmap(bitmap)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        target = newTarget
        request.into(newTarget)
    }

    private fun loadFromArchive(itemView: LandscapeViewItem) {
        // The cache gets null before any early return below, so every failed load ends with a null
        // bitmap set, whether or not the archive is tried.
        cache.setBitmap(null)
        val landscapeInfo = itemView.info ?: return
        // checkNotNull throws IllegalStateException if the info has no id.
        val landscapeId = checkNotNull(landscapeInfo.id)
        if (!LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)) {
            return
        }
        archiveItemView = itemView
        if (!isListeningForArchive) {
            onChange.add(archiveReadyListener)
            isListeningForArchive = true
        }
        Logger.info(LOG_TAG, "onBitmapLoadFailed: creating thumb from landscape archive ...")
        createThumbnailFromArchive(0, itemView)
    }

    companion object {
        private const val LOG_TAG = "BitmapThumbnailLoader"
    }
}
