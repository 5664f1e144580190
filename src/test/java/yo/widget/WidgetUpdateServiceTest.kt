package yo.widget

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.widget.small.MiniWidgetProvider

/** The update service redraws every widget that has a controller. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WidgetUpdateServiceTest {
    /** The next test's application sets the image loader's singleton again (Host.init). */
    @After
    fun tearDown() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun startRedrawsTheWidgets() = redrawsTheLostWidgetOn {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(WidgetUpdateService::class.java, Intent(app, WidgetUpdateService::class.java)).create().startCommand(0, 1)
    }

    @Test
    fun aStickyRestartWithoutAnIntentIsServed() = redrawsTheLostWidgetOn {
        // The system restarts a sticky service with no intent.
        val service: Service = Robolectric.buildService(WidgetUpdateService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }

    /** A mini widget is shown, then loses its views; after [start] the service shows it again as before. */
    private fun redrawsTheLostWidgetOn(start: () -> Unit) {
        AppStart.makeProviders()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout)
        fun name() = manager.getViewFor(id).findViewById<TextView>(R.id.location_name).text.toString()
        AppStart.runMainLooper(20000) { name().isNotEmpty() }
        val shown = name()
        // The launcher loses the widget's views, as after its own restart.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        AppWidgetManager.getInstance(app).updateAppWidget(id, android.widget.RemoteViews(app.packageName, R.layout.mini_widget_layout))
        assertEquals("", name())

        start()
        AppStart.runMainLooper(5000) { name().isNotEmpty() }
        assertEquals(shown, name())
    }
}
