/*
 * Draws a row of weather icons under the time line, splitting the padded width evenly among the
 * cells. Height is the cell height plus vertical padding. Each element of the list is cast to
 * WeatherCell while drawing.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import cells.WeatherCell

/**
 * The weather row under the radar time line: the cells share the bar's width evenly, each shows
 * its weather icon in a square of the cell height, and the current cell gets a backdrop.
 */
class WeatherCellsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private var cells: List<Any> = emptyList()
    private var cellHeight = 0
    var cellGap = 0

    private val currentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33FFFFFF
    }

    /**
     * The width is zero until the first layout.
     */
    fun isReady(): Boolean = width > 0

    fun setCellHeight(height: Int) {
        cellHeight = height
        requestLayout()
    }

    fun setWeatherCells(cells: List<Any>) {
        this.cells = cells
        invalidate()
    }

    fun refresh() {
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(cellHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = cells.size
        if (n == 0) {
            return
        }
        // For example, width 300, no padding and 5 cells give w 60. A gap of 4 leaves 56, and with
        // cellHeight 40 the icon size is 40.
        val w = (width - paddingLeft - paddingRight).toFloat() / n
        val size = minOf(cellHeight, (w - cellGap).toInt().coerceAtLeast(0))
        for (i in 0 until n) {
            // A list element that is not a WeatherCell throws here.
            val cell = cells[i] as WeatherCell
            val left = paddingLeft + i * w
            val top = paddingTop
            if (cell.isCurrent) {
                // The backdrop fills the full cell height, inset by half the gap on each side.
                canvas.drawRect(left + cellGap / 2f, top.toFloat(), left + w - cellGap / 2f, (top + cellHeight).toFloat(), currentPaint)
            }
            // An empty cell keeps its backdrop but gets no icon.
            if (cell.isEmpty()) {
                continue
            }
            val icon = ContextCompat.getDrawable(context, cell.iconId) ?: continue
            val x = (left + (w - size) / 2).toInt()
            val y = top + (cellHeight - size) / 2
            icon.setBounds(x, y, x + size, y + size)
            icon.draw(canvas)
        }
    }
}
