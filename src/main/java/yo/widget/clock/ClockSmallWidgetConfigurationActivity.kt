/*
 * A WidgetConfigActivity built with 6, the number ClockSmallWidgetProvider also passes.
 */
package yo.widget.clock

import tj.WidgetConfigActivity

class ClockSmallWidgetConfigurationActivity : WidgetConfigActivity(6)
