/*
 * Holds the display values for one forecast card: a temperature, icon, color and three text lines,
 * with toString showing only the top and bottom text.
 */
package app.forecast2

class ForecastCard(
    var temperature: Int = 0,
    var iconRes: Int = 0,
    var color: Int = 0,
    var topText: String = "",
    var bottomText: String = "",
    var timeText: String = ""
) {
    override fun toString(): String {
        return "top=$topText, bottom=$bottomText"
    }
}
