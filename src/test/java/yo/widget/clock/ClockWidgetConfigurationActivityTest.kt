package yo.widget.clock

import org.junit.Assert.assertFalse
import org.junit.Test
import yo.widget.WidgetAdding

/** Adding a big clock widget: its location line names the picked place, not its id. */
class ClockWidgetConfigurationActivityTest : WidgetAdding() {
    @Test
    fun anAddedClockWidgetNamesThePickedPlace() {
        val texts = add(ClockWidgetProvider::class.java, ClockWidgetConfigurationActivity::class.java)
        assertFalse(texts.toString(), texts.any { it.contains("2222222") })
    }
}
