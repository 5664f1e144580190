package yo.widget.small

import android.appwidget.AppWidgetManager
import android.widget.TextView
import app.host.Host
import app.location2.LocationCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication

/**
 * A mini widget placed on the home screen: Android sends the update broadcast to the provider the
 * manifest registers, and once Host has loaded the widget shows the home location and its
 * temperature.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class MiniWidgetProviderTest {
    @Test
    fun updateShowsTheHomeLocationAndTemperature() {
        AppStart.makeProviders()
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val id = manager.createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        fun text(viewId: Int) = manager.getViewFor(id).findViewById<TextView>(viewId).text.toString()
        AppStart.runMainLooper(20000) { text(R.id.location_name).isNotEmpty() }

        val homeId = Host.model.locationManager.resolveId("#home")
        assertEquals(LocationCache.findInfo(homeId)!!.fullName, text(R.id.location_name))
        assertTrue(text(R.id.temperature), text(R.id.temperature).isNotEmpty())
        assertTrue(Host.mainWidgetController.getController(id)!!.isStarted)
    }
}
