/*
 * A WidgetConfigActivity built with 3, the number ForecastWidgetProvider also passes.
 */
package yo.widget.forecast

import tj.WidgetConfigActivity

class ForecastWidgetConfigurationActivity : WidgetConfigActivity(3)
