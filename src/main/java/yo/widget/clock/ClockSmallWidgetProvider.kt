/*
 * A WidgetProvider built with 6, the number ClockSmallWidgetConfigurationActivity also passes.
 */
package yo.widget.clock

import tj.WidgetProvider

class ClockSmallWidgetProvider : WidgetProvider(6)
