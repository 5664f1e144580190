/*
 * A WidgetConfigActivity built with 4, the number InspectorWidgetProvider also passes.
 */
package yo.widget.inspector

import tj.WidgetConfigActivity

class InspectorWidgetConfigurationActivity : WidgetConfigActivity(4)
