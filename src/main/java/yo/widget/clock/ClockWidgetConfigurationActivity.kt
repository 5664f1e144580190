/*
 * A WidgetConfigActivity built with 5, the number ClockWidgetProvider also passes.
 */
package yo.widget.clock

import tj.WidgetConfigActivity

class ClockWidgetConfigurationActivity : WidgetConfigActivity(5)
