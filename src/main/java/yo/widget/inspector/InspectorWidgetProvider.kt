/*
 * A WidgetProvider built with 4, the number InspectorWidgetConfigurationActivity also passes.
 */
package yo.widget.inspector

import tj.WidgetProvider

class InspectorWidgetProvider : WidgetProvider(4)
