/*
 * A WidgetConfigActivity built with 1, the number MiniWidgetProvider also passes.
 */
package yo.widget.small

import tj.WidgetConfigActivity

class MiniWidgetConfigurationActivity : WidgetConfigActivity(1)
