package cells

/**
 * One cell of the radar time line's weather row: the icon of the worst weather in its time span
 * (0 for no icon) and whether the span holds the current time.
 */
class WeatherCell(var iconId: Int) {
    var isCurrent = false

    fun isEmpty(): Boolean = iconId == 0
}
