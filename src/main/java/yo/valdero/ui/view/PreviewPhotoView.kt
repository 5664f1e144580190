/*
 * One matrix, photoToView, maps photo pixels to view pixels. updateMatrix rebuilds it when the
 * photo, size or insets change, and drawing, hit testing and dragging all convert through it. The
 * line is drawn while a photo is set and either a listener is set or crop mode is on, but only a
 * listener enables dragging. A drag reports each move as not final and the release or cancel as
 * final, and marks the view modified.
 */
package yo.valdero.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * The photo of a landscape being made, fitted into the view inside the system bars, with a line
 * the user drags to set the horizon. The horizon level is in photo pixels; the thumb's position
 * is in view pixels.
 */
class PreviewPhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    interface HorizonLevelListener {
        fun onHorizonLevelChanged(level: Float, finalValue: Boolean)
    }

    private var photo: Bitmap? = null
    private val photoToView = Matrix()
    private val photoRect = RectF()
    private var insets: Insets = Insets.NONE
    private var horizonLevel = 0f
    private var horizonLevelChanged = false
    private var inCropMode = false
    /**
     * A y in view pixels. A drag never puts the thumb above it, or above the photo's top.
     */
    private var maxHorizonThreshold = 0
    private var listener: HorizonLevelListener? = null
    private var previewChanged: (() -> Unit)? = null
    private var dragging = false
    /**
     * 24 dp in pixels. It is the drawn thumb's diameter, and presses within this full distance
     * above or below the line grab it.
     */
    private val thumbSize = 24 * resources.displayMetrics.density

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 2 * resources.displayMetrics.density
    }

    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
    }

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
        setImageBitmap(bitmap)
        updateMatrix()
    }

    /**
     * Leaves the matrix and photoRect unchanged. With no photo, the line is hidden and touches go
     * to the default handling.
     */
    fun clearPhoto() {
        photo = null
        setImageDrawable(null)
    }

    fun getPhoto(): Bitmap? = photo

    fun getPhotoToView(): Matrix = photoToView

    fun getPhotoRect(): RectF = photoRect

    fun setInsets(insets: Insets) {
        this.insets = insets
        updateMatrix()
    }

    fun setPreviewChanged(f: (() -> Unit)?) {
        previewChanged = f
    }

    fun setHorizonLevelListener(listener: HorizonLevelListener?) {
        this.listener = listener
        invalidate()
    }

    fun setHorizonLevelChanged(changed: Boolean) {
        horizonLevelChanged = changed
    }

    fun isModified(): Boolean = horizonLevelChanged

    /**
     * Sets the level in photo pixels without marking the view modified, unlike a drag.
     */
    fun setHorizonLevel(level: Float) {
        horizonLevel = level
        invalidate()
    }

    fun getHorizonLevel(): Float = horizonLevel

    fun setInCropMode(value: Boolean) {
        inCropMode = value
        invalidate()
    }

    fun setMaxHorizonThreshold(value: Int) {
        maxHorizonThreshold = value
    }

    /** The horizon line's y in view pixels. */
    fun getThumbVerticalPosition(): Float {
        // The matrix only scales and translates, so y maps independently of the x given.
        val pts = floatArrayOf(0f, horizonLevel)
        photoToView.mapPoints(pts)
        return pts[1]
    }

    fun getThumbSize(): Float = thumbSize

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    /** Fits the photo, centred, into the view less the insets. */
    private fun updateMatrix() {
        val bitmap = photo ?: return
        val w = width - insets.left - insets.right
        val h = height - insets.top - insets.bottom
        // A view not yet laid out, or insets that fill it, leaves the last matrix in place.
        if (w <= 0 || h <= 0) return
        // For example, a 4000x3000 photo in a 1000x1000 area scales by min(0.25, 0.333) = 0.25 to
        // 1000x750, so dx is the left inset and dy is the top inset plus 125.
        val scale = minOf(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
        val dx = insets.left + (w - bitmap.width * scale) / 2f
        val dy = insets.top + (h - bitmap.height * scale) / 2f
        photoToView.setScale(scale, scale)
        photoToView.postTranslate(dx, dy)
        imageMatrix = photoToView
        // photoRect becomes the photo's on-screen bounds, which limit the drawn line and the drag.
        photoRect.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        photoToView.mapRect(photoRect)
        invalidate()
        previewChanged?.invoke()
    }

    private val isHorizonShown: Boolean
        get() = photo != null && (listener != null || inCropMode)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isHorizonShown) return
        val y = getThumbVerticalPosition()
        canvas.drawLine(photoRect.left, y, photoRect.right, y, linePaint)
        canvas.drawCircle(photoRect.centerX(), y, thumbSize / 2, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = listener
        if (listener == null || photo == null) return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false for a press away from the line means this view gets no more
                // events of that gesture.
                dragging = Math.abs(event.y - getThumbVerticalPosition()) <= thumbSize
                return dragging
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                moveHorizonTo(event.y)
                listener.onHorizonLevelChanged(horizonLevel, false)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                moveHorizonTo(event.y)
                listener.onHorizonLevelChanged(horizonLevel, true)
                return true
            }
        }
        return false
    }

    /** The thumb stays within the photo and below the upper threshold. */
    private fun moveHorizonTo(viewY: Float) {
        val top = maxOf(photoRect.top, maxHorizonThreshold.toFloat())
        // The outer maxOf keeps the range valid when the threshold lies below the photo's bottom,
        // pinning the thumb at the threshold.
        val y = viewY.coerceIn(top, maxOf(top, photoRect.bottom))
        val viewToPhoto = Matrix()
        // The inverse turns the clamped view y back into a horizon level in photo pixels.
        photoToView.invert(viewToPhoto)
        val pts = floatArrayOf(0f, y)
        viewToPhoto.mapPoints(pts)
        horizonLevel = pts[1]
        horizonLevelChanged = true
        invalidate()
    }
}
