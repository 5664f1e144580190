/*
 * Checks how WidgetSizes reads the AppWidgetManager options bundle. Portrait takes the minimum
 * width and the maximum height, while landscape takes the maximum width and the minimum height. A
 * bundle without options reads as zeros, with no min width and no size list. The
 * OPTION_APPWIDGET_SIZES list is kept when present and shared by copy() rather than copied. The
 * four-int constructor keeps its values in the order given.
 */
package tj

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.util.SizeF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetSizesTest {

    /**
     * Arguments run min width, min height, max width, max height, not the portrait-then-landscape
     * order of the four-int constructor.
     */
    private fun options(minW: Int, minH: Int, maxW: Int, maxH: Int): Bundle {
        val b = Bundle()
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minW)
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minH)
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxW)
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxH)
        return b
    }

    @Test
    fun portraitIsNarrowAndTallLandscapeWideAndLow() {
        // With a minimum of 110x58 and a maximum of 180x96, portrait is 110 wide and 96 tall, and
        // landscape is 180 wide and 58 tall.
        val sizes = WidgetSizes(options(110, 58, 180, 96))
        assertEquals(110, sizes.portraitWidth)
        assertEquals(96, sizes.portraitHeight)
        assertEquals(180, sizes.landscapeWidth)
        assertEquals(58, sizes.landscapeHeight)
    }

    @Test
    fun missingOptionsReadAsZeroAndNoMinWidth() {
        val sizes = WidgetSizes(Bundle())
        assertEquals(0, sizes.minWidth)
        assertFalse(sizes.hasMinWidth)
        assertNull(sizes.sizes)
        // toString reports a missing size list as hasSizes=false.
        assertTrue(sizes.toString().contains("hasSizes=false"))
    }

    @Test
    fun sizeListIsReadOnApi31AndSharedByCopy() {
        val b = options(100, 60, 200, 120)
        b.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(100f, 60f), SizeF(200f, 120f)))
        val sizes = WidgetSizes(b)
        assertEquals(listOf(SizeF(100f, 60f), SizeF(200f, 120f)), sizes.sizes)
        val copy = sizes.copy()
        assertNotSame(sizes, copy)
        // The copy holds the very same list instance, so a change to it is seen through both
        // objects.
        assertSame(sizes.sizes, copy.sizes)
        assertEquals(sizes.portraitWidth, copy.portraitWidth)
        assertEquals(sizes.landscapeHeight, copy.landscapeHeight)
    }

    @Test
    fun fixedSizesKeepTheirOrder() {
        // Four ints are read as portrait width, portrait height, landscape width, landscape
        // height.
        val sizes = WidgetSizes(58, 68, 58, 68)
        assertEquals(58, sizes.portraitWidth)
        assertEquals(68, sizes.portraitHeight)
        assertEquals(58, sizes.landscapeWidth)
        assertEquals(68, sizes.landscapeHeight)
    }
}
