package yo.host.ui.options

import android.widget.SeekBar
import app.settings2.WidgetOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The widgets page as Settings opens it: its transparency slider shows the widgets' stored
 * background, and the value slid to is stored for the widgets when the page is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WidgetSettingsActivityTest {
    @Test
    fun theTransparencySlidToIsStoredForTheWidgets() {
        val page = SettingsPages.open("widgets")
        val slider = page.get().findViewById<SeekBar>(R.id.background_alpha_seekBar)
        assertEquals(((1 - WidgetOptions.widget.getBackgroundAlpha()) * 100).toInt(), slider.progress)

        slider.progress = 75
        page.pause().stop()
        assertEquals(0.25f, WidgetOptions.widget.getBackgroundAlpha(), 0.001f)
        WidgetOptions.widget.setBackgroundAlpha(0.4f)
        YoModel.options.load()
        assertEquals(0.25f, WidgetOptions.widget.getBackgroundAlpha(), 0.001f)
    }
}
