package weather

import android.view.View
import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.radar.view.WeatherCellsBar

/** The radar's weather cells: their size follows the screen's short side. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherCellsControllerTest {
    @Before
    fun setUp() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
    }

    /** The cell size for a screen of [width] x [height] px at density 1. */
    private fun cellHeight(width: Int, height: Int): Int {
        // The context the controller measures with is the one SystemContext was first given.
        val metrics = SystemContext.getInstance().appContext.resources.displayMetrics
        metrics.widthPixels = width
        metrics.heightPixels = height
        metrics.density = 1f
        val bar = WeatherCellsBar(RuntimeEnvironment.getApplication())
        WeatherCellsController().updateBarLayout(bar)
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertEquals(0, bar.cellGap)
        return bar.measuredHeight
    }

    @Test
    fun roomForTenIconsOrFewerSplitsTheWidthInTen() {
        // 360 less the margins (2 x 25.5) leaves 309, room for 8.8 icons of 35: ten cells of 30.9
        assertEquals(30, cellHeight(360, 640))
        assertEquals(30, cellHeight(640, 360))
    }

    @Test
    fun widerScreensSpreadTheRemainderOverWholeIcons() {
        // 500 - 51 = 449, 12.83 icons: the 0.83 left is spread over the 12, 35 + 2.4
        assertEquals(37, cellHeight(500, 900))
    }
}
