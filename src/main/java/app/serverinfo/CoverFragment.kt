/*
 * Shows a landscape cover as two stacked images: a quick thumbnail from Picasso and a
 * higher-resolution cover placed on top of it. The shared CoverViewModel drives loading through
 * callbacks installed in onCreate, so views must be bound by _setupViews before those callbacks
 * can paint anything. Thumbnails arrive through coverTarget. High-resolution images come either
 * from an offline Picasso load in a coroutine or from LandscapeCoverImageLoader, whose coverBitmap
 * result is handled by onCoverLoaded. Both image paths use the same scale-to-fill matrix, which
 * aligns native landscapes to the bottom edge. onDestroy cancels every pending source.
 */
package app.serverinfo

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import app.actions.LandscapeCoverImageLoader
import controller.ControllerArguments
import coroutine.CoroutineErrorHandler
import device.DeviceInfo
import app.landscape.server.CoverViewModel
import app.organizer.LandscapeViewItem
import app.res.DimensionIds
import app.res.ViewIds
import app.ui.AnimationHelper
import app.util.BundleUtils
import ui.ViewUtils
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import dialogs.getBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.event.ListenerFactory
import rs.core.event.ObjectEventListener
import rs.core.p
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {

    private var topOffset: Int = 0
    private var coverHeight: Int = 0
    private var loadJob: Job? = null

    private lateinit var viewModel: CoverViewModel
    private lateinit var landscapeThumbnailCover: ImageView
    private lateinit var landscapeCover: ImageView

    private var currentBitmap: Bitmap? = null
    private var useNativeLayout: Boolean = true
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a new request on
     * this same object replaces the earlier one, which is why each load cancels it first.
     */
    private var coverTarget: Target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            viewModel.setIsLoading(false)
            if (bitmap == null) return
            applyThumbnailImage(bitmap)
        }
        override fun onBitmapFailed(e: Exception?, drawable: Drawable?) { viewModel.setIsLoading(false) }
        override fun onPrepareLoad(drawable: Drawable?) {}
    }
    private val highResLoader = LandscapeCoverImageLoader()

    /**
     * Fires when readyState changes; only a true value forwards to the view model.
     */
    private val viewModelListener: ObjectEventListener<Any?> = ListenerFactory.fromLambda { readyMessage: Any ->
        val ready = readyMessage as Boolean
        if (ready) {
            viewModel.onCoverLoaded()
        }
    }

    /**
     * Uses the larger of the two axis scales so the bitmap covers the whole area, then crops the
     * overflow. Example: screen 1080, area 800, bitmap 540x300 gives scales 2 and 2.667, so 2.667
     * wins; the scaled size is 1440x800, dx=360, dy=0, and the image shifts left by 180.
     */
    private fun applyCoverImage(bitmap: Bitmap) {
        p("CoverFragment", "applyCoverImageWithTransformation")
        landscapeCover.setImageBitmap(bitmap)
        val screenWidth = requireActivity().window.decorView.width
        var scaleX = screenWidth.toFloat() / bitmap.width
        val scaleY = (coverHeight - topOffset).toFloat() / bitmap.height
        if (scaleY > scaleX) {
            scaleX = scaleY
        }
        val m = Matrix()
        m.setScale(scaleX, scaleX)
        val scaledWidth = bitmap.width * scaleX
        val scaledHeight = bitmap.height * scaleX
        val dx = scaledWidth - screenWidth
        // dx and dy are the overflow past the visible area and are never negative, because the
        // chosen scale fills both axes.
        val dy = scaledHeight - (coverHeight - topOffset)
        // native landscapes are aligned to the bottom edge, others are centered
        if (useNativeLayout && LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)) {
            // Shifting by the full dy puts the bitmap's bottom edge on the view's bottom edge, so
            // only the top is cropped.
            m.postTranslate(dx / 2 * -1, dy * -1)
        } else {
            m.postTranslate(dx / 2 * -1, dy / 2 * -1)
        }
        landscapeCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeCover.imageMatrix = m
    }

    /**
     * Same fill-and-crop matrix as applyCoverImage, but it takes the width from display metrics
     * instead of the decor view.
     */
    private fun applyThumbnailImage(bitmap: Bitmap) {
        p("CoverFragment", "applyThumbnailBitmapWithTransformation")
        landscapeThumbnailCover.setImageBitmap(bitmap)
        val screenWidth = resources.displayMetrics.widthPixels
        var scaleX: Float = screenWidth.toFloat() / bitmap.width
        val scaleY: Float = (coverHeight - topOffset).toFloat() / bitmap.height
        if (scaleY > scaleX) {
            scaleX = scaleY
        }
        val m = Matrix()
        m.setScale(scaleX, scaleX)
        val scaledWidth = bitmap.width * scaleX
        val scaledHeight = bitmap.height * scaleX
        val dx = scaledWidth - screenWidth
        val dy = scaledHeight - (coverHeight - topOffset)
        // native landscapes are aligned to the bottom edge, others are centered
        if (useNativeLayout && LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)) {
            m.postTranslate(dx / 2 * -1, dy * -1)
        } else {
            m.postTranslate(dx / 2 * -1, dy / 2 * -1)
        }

        landscapeThumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeThumbnailCover.imageMatrix = m
    }

    /**
     * First tries an offline-only Picasso load, which reads only from cache or assets. On a miss
     * it falls back to highResLoader, unless that loader is already busy; the loader's result
     * comes back through onCoverLoaded.
     */
    private fun loadHighResCover(uri: String) {
        loadJob = lifecycleScope.launch(CoroutineErrorHandler + Dispatchers.Main) {
            val newBitmap = loadBitmapAsync(uri)

            if (newBitmap != null) {
                viewModel.loadingState.value = false
                // Stops a pending thumbnail so it can't arrive later and repaint the thumbnail
                // view.
                Picasso.get().cancelRequest(coverTarget)
                revealCover(newBitmap, animate = true)
            } else if (highResLoader.loading.value == true) {
                p("CoverFragment", "loadHighResCover: already loading")
                return@launch
            } else {
                highResLoader.loadPhoto(viewModel.landscapeItem)
            }
        }
    }

    private fun buildAssetUri(it: String) = "assets://landscape/cover/$it.jpg"

    private fun loadIntoTarget(uri: String) {
        val url = uri.replace("assets://", "file:///android_asset/")
        Picasso.get().cancelRequest(coverTarget)
        viewModel.loadingState.value = true
        Picasso.get().load(url).into(coverTarget)
    }

    private fun loadCoverForItem(item: LandscapeViewItem) {
        p("CoverFragment", "onLoadCoverForItem: $item")

        // Guards against starting a second photo load while one is running.
        if (highResLoader.loading.value == true) {
            p("CoverFragment", "onLoadCoverForItem: already loading")
            return
        }

        highResLoader.loadPhoto(item)
    }

    /**
     * Receives highResLoader results. A null bitmap leaves the cover hidden and reports not-ready.
     * Setting readyState true triggers viewModelListener, which calls viewModel.onCoverLoaded.
     */
    private fun onCoverLoaded(bitmap: Bitmap?) {
        p("CoverFragment", "on cover loaded ok=${bitmap != null}")
        viewModel.loadingState.value = false
        if (bitmap == null) {
            viewModel.readyState.value = false
            return
        }
        Picasso.get().cancelRequest(coverTarget)
        revealCover(bitmap, animate = landscapeThumbnailCover.drawable !is BitmapDrawable)
        viewModel.readyState.value = true
    }

    /**
     * Runs the blocking bitmap fetch on the IO dispatcher so the main thread isn't held up.
     */
    private suspend fun loadBitmapAsync(uri: String): Bitmap? {
        val url = uri.replace("assets://", "file:///android_asset/")
        val dispatcher = Dispatchers.IO
        val bitmap = withContext(dispatcher) {
            val creator = Picasso.get().load(url)
            val bitmap = creator.networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE).getBitmap()
            bitmap
        }
        return bitmap
    }

    private fun revealCover(p: Bitmap, animate: Boolean) {
        p("CoverFragment", "revealCoverWithBitmap: $p")
        currentBitmap = p
        applyCoverImage(p)
        if (animate) {
            ViewUtils.setVisible(landscapeCover, true)
        }
        else {
            AnimationHelper(landscapeCover).fadeIn()
        }
    }

    /**
     * Registers the ready listener, then sizes both images to coverHeight minus topOffset. The
     * cover shares the thumbnail's LayoutParams object, so both views always get the same size.
     */
    fun _setupViews(view: View) {
        viewModel.readyState.addListenerNow(viewModelListener)

        landscapeThumbnailCover = view.findViewById(ViewIds.landscapeThumbnailCover)
        landscapeThumbnailCover.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                coverHeight - topOffset
        )

        landscapeCover = view.findViewById(ViewIds.landscapeCover)
        landscapeCover.layoutParams = landscapeThumbnailCover.layoutParams
        // The cover starts hidden and stays hidden until revealCover runs.
        ViewUtils.setVisible(landscapeCover, false)
        landscapeThumbnailCover.setImageDrawable(null)
        val bundle = requireArguments()
        // Called last, once both lateinit views are assigned, because the callbacks installed in
        // onCreate draw into them.
        viewModel.onViewCreated(ControllerArguments(BundleUtils.toMap(bundle)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        p("CoverFragment", "onCreate")

        coverHeight = resources.getDimensionPixelSize(DimensionIds.coverHeight)

        // Scoped to the parent fragment, so this view model is shared with the parent rather than
        // owned by this fragment.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CoverViewModel::class.java)

        viewModel.nativeLandscapeThumbnailUriFactory = { this.buildAssetUri(it) }
        viewModel.onLoadThumbnail = { this.loadIntoTarget(it) }
        viewModel.onOpenUrl = { uri -> DeviceInfo.openUrl(uri) }
        viewModel.onLoadCover = { this.loadHighResCover(it) }
        viewModel.onLoadCoverForItem = { this.loadCoverForItem(it) }

        // Loader busy state is mirrored into the view model. Its bitmap output goes to
        // onCoverLoaded.
        highResLoader.loading.observe { viewModel.setIsLoading(it) }
        highResLoader.coverBitmap.connectFunction { this.onCoverLoaded(it as Bitmap?) }
    }

    override fun onDestroy() {
        p("CoverFragment", "onDestroy")
        // Releases the listener and every in-flight source: the Picasso target, the loader and the
        // offline-load coroutine.
        Picasso.get().cancelRequest(coverTarget)
        viewModel.readyState.unsubscribe(viewModelListener)
        viewModel.onViewDisposed()
        highResLoader.dispose()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeViewItem): CoverFragment {
            val fragment = CoverFragment()
            val args = Bundle()
            // The item travels as JSON under "item"; _setupViews hands the whole bundle, as a map,
            // to the view model.
            args.putString("item", item.toJsonString())
            fragment.arguments = args
            return fragment
        }
    }

}
