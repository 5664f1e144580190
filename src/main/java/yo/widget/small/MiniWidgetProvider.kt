/*
 * A WidgetProvider built with 1, the number MiniWidgetConfigurationActivity also passes.
 */
package yo.widget.small

import tj.WidgetProvider

class MiniWidgetProvider : WidgetProvider(1)
