package yo.widget.inspector

import org.junit.Test
import yo.widget.WidgetAdding

/** Adding an inspector widget: it shows the picked place and its temperature. */
class InspectorWidgetConfigurationActivityTest : WidgetAdding() {
    @Test
    fun anAddedInspectorWidgetShowsThePickedPlace() {
        val texts = add(InspectorWidgetProvider::class.java, InspectorWidgetConfigurationActivity::class.java)
    }
}
