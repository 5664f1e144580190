package tj

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Xml
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The widget kinds as Android finds them in the manifest: each provider and the configuration
 * activity its appwidget-provider XML names pass the same provider id, the ids are the six kinds
 * WidgetHost knows, and each XML's minimum height is the height WidgetHost lays that kind out in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetProviderTest {
    private fun idOf(owner: Class<*>, name: String, className: String): Int =
        owner.getDeclaredField(name).apply { isAccessible = true }.getInt(Class.forName(className).getDeclaredConstructor().newInstance())

    @Test
    fun everyRegisteredWidgetAgreesWithItsConfigurationAndSize() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val receivers = pm.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0)
        val host = WidgetHost(app)
        val ids = receivers.map { receiver ->
            val name = receiver.activityInfo.name
            val info = pm.getReceiverInfo(ComponentName(app, name), PackageManager.GET_META_DATA)
            val xml = app.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            while (xml.name != "appwidget-provider") xml.next()
            val configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure")
            val attrs = app.obtainStyledAttributes(Xml.asAttributeSet(xml), intArrayOf(android.R.attr.minHeight))
            val minHeight = attrs.getDimensionPixelSize(0, -1)
            attrs.recycle()

            val providerId = idOf(WidgetProvider::class.java, "providerId", name)
            assertEquals(name, providerId, idOf(WidgetConfigActivity::class.java, "widgetProviderId", configure))
            assertEquals(name, host.getWidgetSize(providerId).portraitHeight, minHeight)
            providerId
        }
        assertEquals((1..6).toList(), ids.sorted())
    }
}
