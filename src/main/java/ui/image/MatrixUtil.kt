package ui.image

import android.graphics.Matrix

/**
 * Matrix steps for pictures shown turned by a multiple of 90 degrees.
 */
object MatrixUtil {
    /**
     * Turns the picture by [rotation] degrees (a multiple of 90) about its origin and moves it back
     * so that its turned bounds start at (0, 0): e.g. a 200x100 picture turned by 90 spans
     * 0..100 x 0..200.
     */
    @JvmStatic
    fun applyRotation(matrix: Matrix, rotation: Int, picWidth: Int, picHeight: Int) {
        val degrees = ((rotation % 360) + 360) % 360
        if (degrees == 0) return
        matrix.postRotate(degrees.toFloat())
        when (degrees) {
            90 -> matrix.postTranslate(picHeight.toFloat(), 0f)
            180 -> matrix.postTranslate(picWidth.toFloat(), picHeight.toFloat())
            270 -> matrix.postTranslate(0f, picWidth.toFloat())
        }
    }
}
