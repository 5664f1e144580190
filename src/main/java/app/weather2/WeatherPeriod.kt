package app.weather2

import app.time2.NameHashes
import app.time.TimeUtils

/**
 * Contains weather data of particular time interval.
 */
class WeatherPeriod {

  /**
   * Period's start time.
   */
  var start: Long = 0

  /**
   * Period's end time.
   */
  var end: Long = 0

  /**
   * Weather data valid within the period.
   */
  val data: WeatherState

  /**
   * Points to the next weather period.
   */
  @JvmField
  var next: WeatherPeriod? = null

  @JvmField
  var label: String? = null
  @JvmField
  var timestamp: Long = 0

  constructor() {
    data = WeatherState()
  }

  /**
   * Shares data and next with the source instead of copying them; label and timestamp are not
   * copied.
   */
  constructor(source: WeatherPeriod) {
    start = source.start
    end = source.end
    next = source.next
    data = source.data
  }

  // The reads the moment models make in call form.

  @JvmName("getStartFn")
  fun getStart(): Long = start

  @JvmName("getEndFn")
  fun getEnd(): Long = end

  @JvmName("getDataFn")
  fun getData(): WeatherState = data

  override fun toString(): String {
    var text = describe()
    // Only the immediate next period is printed, not the whole chain.
    if (next != null) text += "\nnext...\n" + NameHashes.indent(next!!.describe())
    return text
  }

  fun describe(): String {
    return "start=" + TimeUtils.formatTimeHm(start) +
      "\nend=" + TimeUtils.formatTimeHm(end) +
      "\n" + "weather..." +
      "\n" + NameHashes.indent(data.toString())
  }
}
