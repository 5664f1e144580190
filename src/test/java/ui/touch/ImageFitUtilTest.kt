/*
 * Maps a 200x100 picture's bounds through the matrix that setRotatedFitCenterMatrix builds for a
 * 100x400 rect and its rotation. It then compares the rect the picture lands on for each quarter
 * turn.
 */
package ui.touch

import android.app.Application
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A picture turned by a multiple of 90 degrees fills the rect's width and is centred vertically.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageFitUtilTest {

    private fun fit(rotation: Int): RectF {
        val matrix = Matrix()
        // Unturned, the 200 px width scales to the rect's 100, a factor of 0.5, so the picture
        // becomes 100x50 and is centred at top (400 - 50) / 2 = 175.
        ImageFitUtil.setRotatedFitCenterMatrix(200, 100, Rect(0, 0, 100, 400), matrix, rotation)
        val bounds = RectF(0f, 0f, 200f, 100f)
        matrix.mapRect(bounds)
        return bounds
    }

    private fun assertRect(expected: RectF, actual: RectF) {
        assertEquals(expected.left, actual.left, 0.01f)
        assertEquals(expected.top, actual.top, 0.01f)
        assertEquals(expected.right, actual.right, 0.01f)
        assertEquals(expected.bottom, actual.bottom, 0.01f)
    }

    @Test
    fun unturnedPictureIsScaledToTheWidth() {
        assertRect(RectF(0f, 175f, 100f, 225f), fit(0))
    }

    @Test
    fun quarterTurnsSwapWidthAndHeight() {
        // A 90 or 270 degree turn makes the picture 100x200, already as wide as the rect, so its
        // scale is 1 and it is centred at top (400 - 200) / 2 = 100.
        assertRect(RectF(0f, 100f, 100f, 300f), fit(90))
        assertRect(RectF(0f, 100f, 100f, 300f), fit(270))
    }

    @Test
    fun halfTurnKeepsThePlace() {
        assertRect(RectF(0f, 175f, 100f, 225f), fit(180))
    }
}
