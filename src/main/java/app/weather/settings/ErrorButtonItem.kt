/*
 * A list item of error type that shows an error message and carries button text.
 */
package app.weather.settings

class ErrorButtonItem(val buttonText: String, errorText: String) : TaggedItem(WeatherItemType.TYPE_ERROR, text = errorText)
