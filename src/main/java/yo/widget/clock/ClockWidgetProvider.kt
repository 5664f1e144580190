/*
 * A WidgetProvider built with 5, the number ClockWidgetConfigurationActivity also passes.
 */
package yo.widget.clock

import tj.WidgetProvider

class ClockWidgetProvider : WidgetProvider(5)
