/*
 * Binds the "Random landscape" row, which represents the first item of its category. It sizes a
 * square image to the container's measured height and first shows a bundled picture, cropped to
 * that square and cached. Then it loads the item's thumbnail on the IO dispatcher and swaps it in
 * on the main thread. Each bind cancels the previous load job first, so a recycled row cannot
 * receive a bitmap meant for an earlier item.
 */
package app.ui.category

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.locale.LocaleManager
import app.res.DimensionIds
import app.res.ViewIds
import app.ui2.CategoryViewHolder
import coroutine.CoroutineErrorHandler
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.DimenRes
import res.IdRes
import views.setVisible
import yo.lib.mp.model.mp.R

internal class RandomLandscapeHolder(itemView: View, private val callback: SettingsViewModel) : CategoryViewHolder(itemView) {
    private val context = itemView.context
    private val selectionFrame: View = itemView.findViewById(ViewIds.properties)
    private val titleView: TextView = itemView.findViewById(IdRes.title)
    private val subtitleView: TextView = itemView.findViewById(IdRes.subtitle)
    private val infoView: View = itemView.findViewById(ViewIds.overlay)
    private val imageView: ImageView = itemView.findViewById(IdRes.image)

    override fun getViewType(): Int {
        return 5
    }

    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
        // the first item only
        val item = categoryViewItem.items[0] as LandscapeViewItem

        val container = itemView.findViewById<View>(ViewIds.container)

        selectionFrame.setVisible(item.isSelected)

        itemView.findViewById<View>(ViewIds.imageFrame).isSelected = item.isSelected
        itemView.findViewById<View>(ViewIds.selectionBackground).isSelected = item.isSelected

        itemView.setOnClickListener { callback.onRandomLandscapeClick(layoutPosition, item) }
        titleView.text = LocaleManager.getString("Random landscape")
        subtitleView.text = LocaleManager.getString("New landscape every day")
        infoView.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE

        // The IntRef is passed to ThumbnailLoader, which reads element as its resize target. The
        // itemHeight value is only a starting point, because the measured height replaces it
        // before any use.
        val size = Ref.IntRef()

        size.element = itemView.resources.getDimensionPixelSize(DimensionIds.itemHeight)

        // the image is a square as high as the measured container
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        size.element = container.measuredHeight

        // The image and its frame are both made size by size, so they stay square at the
        // container's height.
        imageView.layoutParams = imageView.layoutParams.apply {
            width = (size.element)
            height = size.element
        }
        itemView.findViewById<View>(ViewIds.imageFrame)
            .layoutParams = FrameLayout.LayoutParams(size.element, size.element)

        // Only the first call builds the drawable, so the size from the first bind fixes the
        // placeholder's bitmap for all later binds of this holder.
        val placeholder = createCroppedDrawable(size.element)

        val radius = res.getDimensionPixelSize(DimenRes.cornerRadius)

        // A new scope is created on each bind, on the main dispatcher, with CoroutineErrorHandler
        // attached.
        val scope = CoroutineScope(CoroutineErrorHandler + Dispatchers.Main)

        // Cancelling before relaunching keeps only the latest bind's load able to set the image.
        loadJob?.cancel()
        loadJob = scope.launch {
            imageView.setImageDrawable(placeholder)

            val bitmap = withContext(Dispatchers.IO) {
                // The corner radius goes in as ThumbnailLoader's size argument, which it hands to
                // CropTransform; the IntRef supplies the square side.
                ThumbnailLoader(item, radius, size).load()
            }

            // A null result leaves the placeholder in place.
            bitmap?.let { imageView.setImageBitmap(it) }
        }
    }

    private var cachedDrawable: Drawable? = null

    private var loadJob: Job? = null

    private val res: Resources
        get() = context.resources

    // Scales the bundled picture to the given height and crops a centered square, once.
    private fun createCroppedDrawable(size: Int): Drawable {
        // Example: a 400×300 picture with size 150 gives scale 0.5, so it is scaled to 200×150;
        // width 200 exceeds 150, so the crop starts at x = (200 − 150) / 2 = 25 and takes 150×150.
        if (cachedDrawable == null) {
            val d = ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable
            val orig = d.bitmap
            val scale = size.toFloat() / orig.height
            val yScaledFakeBm: Bitmap =
                Bitmap.createScaledBitmap(orig, (orig.width * scale).roundToInt(), size, true)
            // The branch tests the scaled width against size.
            val croppedBm: Bitmap =
                if (yScaledFakeBm.width > size) Bitmap.createBitmap(
                    yScaledFakeBm,
                    (yScaledFakeBm.width - size)/2,
                    0,
                    size,
                    size
                )
                else Bitmap.createBitmap(yScaledFakeBm, 0, (yScaledFakeBm.height - size)/2, size, size)
            yScaledFakeBm.recycle()
            cachedDrawable =
                BitmapDrawable(
                    res,
                    croppedBm
                )
        }
        return cachedDrawable ?: throw IllegalStateException("Required value was null.")
    }
}
