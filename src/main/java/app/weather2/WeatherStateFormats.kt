package app.weather2

/**
 * The pressure of a weather state as its callers ask for it (the inspector's pressure row): the
 * reading formatted in the current unit system, and the trend at the chosen pressure level.
 */
fun WeatherState.formatPressure(): String = WeatherFormatter.formatPressure(this)

fun WeatherState.pressureValue(): Float = WeatherFormatter.pressureValue(this)
