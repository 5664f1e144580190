/*
 * A WidgetProvider built with 3, the number ForecastWidgetConfigurationActivity also passes.
 */
package yo.widget.forecast

import tj.WidgetProvider

class ForecastWidgetProvider : WidgetProvider(3)
