package weather4

/**
 * Immutable value holding formatted temperature text, an icon index and an updated flag.
 */
data class Weather(
    val temperature: String,
    val iconIndex: Int,
    val isUpdated: Boolean
)
