/*
 * One weather list row; its id picks the request code when clicked.
 */
package app.location.ui

import app.location2.WeatherStation

class WeatherListItem(
    val id: String,
    val title: String,
    val summary: String,
    val weather: WeatherStation? = null
)
