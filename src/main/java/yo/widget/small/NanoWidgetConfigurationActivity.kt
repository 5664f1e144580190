/*
 * A WidgetConfigActivity built with 2, the number NanoWidgetProvider also passes.
 */
package yo.widget.small

import tj.WidgetConfigActivity

class NanoWidgetConfigurationActivity : WidgetConfigActivity(2)
