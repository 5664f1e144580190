/*
 * Maps aspect ids to labels by shared index: getLabel reads the label at the id's position, so an
 * unknown id gives index -1 and throws.
 */
package app.core

object AspectLabels {
    @JvmField
    val ASPECT_IDS = arrayOf("temperature", "wind_speed", "pressure",
            "pressureLevel", "distance", "rain_rate")

    @JvmField
    val ASPECT_LABELS = arrayOf(
            "Temperature", "Wind speed:", "Pressure",
            "Display pressure for", "Distance", "Rain/Snow rate")

    @JvmStatic
    fun getLabel(aspectId: String): String {
        val i = ASPECT_IDS.indexOf(aspectId)
        return ASPECT_LABELS[i]
    }
}
