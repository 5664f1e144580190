/*
 * A WidgetProvider built with 2, the number NanoWidgetConfigurationActivity also passes.
 */
package yo.widget.small

import tj.WidgetProvider

class NanoWidgetProvider : WidgetProvider(2)
