/*
 * Tests WidgetInfos on its own, without a running app. Change events are counted through
 * changeEvent across addWidgetInfo, removeWidgetInfo and notifyIfDirty. Settings go through a
 * saveToMap and fromJson round trip into a fresh instance. resolveIconSet is checked against
 * contexts whose configurations differ only in the night bits of uiMode.
 */
package yo.widget

import android.content.res.Configuration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The widget settings that every widget provider reads and writes: additions and removals are
 * announced once per notify, the saved form brings theme, colours and widgets back whole, and the
 * device theme takes its icons from the night mode.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetInfosTest {
    @Test
    fun addedAndRemovedWidgetsAreAnnouncedOncePerNotify() {
        val infos = WidgetInfos()
        // Two adds and two notifies give one event, because the second notifyIfDirty finds nothing
        // changed since the first.
        var changes = 0
        infos.changeEvent.add { changes++ }
        infos.addWidgetInfo(WidgetInfo(5, 1, "gn:2643743"))
        infos.addWidgetInfo(WidgetInfo(6, 2, "#home"))
        infos.notifyIfDirty()
        infos.notifyIfDirty()
        assertEquals(1, changes)

        // The removal marks the infos changed again, so the next notify brings the count to 2.
        infos.removeWidgetInfo(5)
        infos.notifyIfDirty()
        assertEquals(2, changes)
        assertNull(infos.getWidgetInfo(5))
        assertEquals(listOf(6), infos.getWidgetInfos().map { it.widgetId })
    }

    @Test
    fun theSavedFormRestoresThemeColoursAndWidgets() {
        val infos = WidgetInfos()
        infos.theme = WidgetInfos.Theme.THEME_CUSTOM
        // 0xff102030 is a Long above Int.MAX_VALUE, and toInt wraps it to a negative Int; both
        // sides of the check use the same conversion, so the same bits are compared.
        infos.textColor = 0xff102030.toInt()
        infos.backgroundColor = 0x80405060.toInt()
        // The alpha is set after a backgroundColor whose alpha byte is 0x80, and both come back
        // unchanged below, so the two are kept apart.
        infos.setBackgroundAlpha(0.7f)
        infos.setIconSet("color")
        infos.showControls = false
        infos.roundedCorners = false
        infos.boldFont = true
        // The widget's own showControls is saved with it and checked after the round trip.
        infos.addWidgetInfo(WidgetInfo(7, 3, "gn:524901").apply { setShowControls(false) })
        // A LinkedHashMap keeps the keys in the order saveToMap writes them.
        val map = LinkedHashMap<String, JsonElement>()
        infos.saveToMap(map)

        val back = WidgetInfos()
        back.fromJson(JsonObject(map))
        assertEquals(WidgetInfos.Theme.THEME_CUSTOM, back.theme)
        assertEquals(0xff102030.toInt(), back.textColor)
        assertEquals(0x80405060.toInt(), back.backgroundColor)
        // A delta of 0 means the float must come back exactly.
        assertEquals(0.7f, back.getBackgroundAlpha(), 0f)
        assertEquals("color", back.getIconSet())
        assertFalse(back.showControls)
        assertFalse(back.roundedCorners)
        assertEquals(true, back.boldFont)
        val widget = back.getWidgetInfo(7)!!
        assertEquals(3, widget.providerId)
        assertEquals("gn:524901", widget.locationId)
        assertFalse(widget.isShowControls())
    }

    @Test
    fun theDeviceThemeTakesItsIconsFromTheNightMode() {
        val infos = WidgetInfos()
        infos.theme = WidgetInfos.Theme.THEME_DEVICE
        infos.setIconSet("shape")
        val app = RuntimeEnvironment.getApplication()
        // Copies the app's configuration and replaces only the UI_MODE_NIGHT bits, so the two
        // contexts differ in night mode alone.
        fun context(night: Int) = app.createConfigurationContext(Configuration(app.resources.configuration).apply {
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
        })
        // Under THEME_DEVICE the chosen set is kept at night, and color is used by day.
        assertEquals("shape", infos.resolveIconSet(context(Configuration.UI_MODE_NIGHT_YES)))
        assertEquals("color", infos.resolveIconSet(context(Configuration.UI_MODE_NIGHT_NO)))
        // Under THEME_DARK the chosen set is used even when the device is not in night mode.
        infos.theme = WidgetInfos.Theme.THEME_DARK
        assertEquals("shape", infos.resolveIconSet(context(Configuration.UI_MODE_NIGHT_NO)))
    }
}
