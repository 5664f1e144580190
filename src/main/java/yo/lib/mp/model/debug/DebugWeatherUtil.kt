/*
 * Rewrites weather JSON so its timestamps line up with a chosen time, for debugging. Each function
 * copies the top-level object and each nested object it edits into new mutable maps. It reads
 * every old time from the untouched input, adds one offset in milliseconds and writes the
 * formatted result into the copies, so a new object is returned and the input is only read.
 * Current-weather data shifts by currentTime minus its observation time, and forecast data shifts
 * by an offset taken from its first interval.
 */
package yo.lib.mp.model.debug

import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.time.TimeUtils

object DebugWeatherUtil {
  // Shifts the download and update times by the distance between the observation time and currentTime.
  @JvmStatic
  fun adjustCurrentDomStartTime(json: JsonObject, currentTime: Long): JsonObject {
    // The observation time is the anchor. With an observation at 10:00 and currentTime at 12:30,
    // the offset is 2.5 h, so downloadTime and updateTime both move 2.5 h later, while
    // observationTime itself stays unchanged.
    val dom = json.toMutableMap()
    val domTime = TimeUtils.parseDateTime(JsonUtils.getString(JsonUtils.getObject(json, "observationTime"), "value"))
    val newDownloadTime = currentTime + (TimeUtils.parseDateTime(JsonUtils.getString(json, "downloadTime")) - domTime)
    JsonUtils.putString(dom, "downloadTime", TimeUtils.formatTimeHm(newDownloadTime))
    var newObservationTime = (TimeUtils.parseDateTime(JsonUtils.getString(JsonUtils.getObject(json, "updateTime"), "value"))
     + (currentTime - domTime))
    // checkNotNull throws IllegalStateException when updateTime is absent; the nested map is
    // copied so the edited version can replace it under the same key.
    var observationTime = checkNotNull(JsonUtils.getObject(json, "updateTime")).toMutableMap()
    JsonUtils.putString(observationTime, "value", TimeUtils.formatTimeHm(newObservationTime))
    dom["updateTime"] = JsonObject(observationTime)
    return JsonObject(dom)
  }

  // Shifts all forecast times so that the first interval starts startIntervalHours from the reference time.
  @JvmStatic
  fun adjustForecastDomStartTime(json: JsonObject, startIntervalHours: Float): JsonObject {
    val dom = json.toMutableMap()

    val firstIntervalObject = checkNotNull(JsonUtils.getObject(json, "intervals"))

    val firstIntervalTimeArray = firstIntervalObject.toMutableMap()
    dom["intervals"] = JsonObject(firstIntervalTimeArray)

    // The loop below reads from forecastTimeArray, which clearing the copied list does not touch,
    // and appends each shifted interval to list.
    val forecastTimeArray = checkNotNull(JsonUtils.getArray(firstIntervalObject, "interval"))
    val list = forecastTimeArray.toMutableList()
    list.clear()
    JsonUtils.putArray(firstIntervalTimeArray, "interval", JsonArray(list))
    // Index 0 requires at least one interval, so an empty interval array throws here.
    val firstStart = TimeUtils.parseDateTime(JsonUtils.getString(forecastTimeArray[0] as JsonObject, "start"))

    val firstIntervalStart = TimeUtils.truncateToHour(TimeUtils.hoursToTime(startIntervalHours))
    val firstForecastStart = TimeUtils.truncateToHour(firstStart)
    // Both times are truncated to the hour before subtracting. Example: truncated values 5 h apart
    // (18,000,000 ms) with startIntervalHours 2 give forecastStartDiff = 18,000,000 − 7,200,000 =
    // 10,800,000 ms, so every time below moves 3 h later. toLong drops any fractional millisecond.
    val currentForecastStart = firstIntervalStart - firstForecastStart
    val forecastStartDiff = currentForecastStart - (3600000L * startIntervalHours).toLong()

    val n = forecastTimeArray.size
    for (i in 0 until n) {
      val interval = forecastTimeArray[i] as JsonObject
      val newStartTime = forecastStartDiff + TimeUtils.parseDateTime(JsonUtils.getString(interval, "start"))
      val intervalTime = interval.toMutableMap()
      JsonUtils.putString(intervalTime, "start", TimeUtils.formatTimeHm(newStartTime))
      // finish is optional for each interval; the copied interval keeps its other fields and only
      // the times present are rewritten.
      JsonUtils.getString(interval, "finish")?.let {
        val newFinishTime = forecastStartDiff + TimeUtils.parseDateTime(it)
        JsonUtils.putString(intervalTime, "finish", TimeUtils.formatTimeHm(newFinishTime))
      }
      list.add(JsonObject(intervalTime))
    }
    // update download time
    var newDownloadTime = (TimeUtils.parseDateTime(JsonUtils.getString(json, "downloadTime"))
     + forecastStartDiff)

    JsonUtils.putString(dom, "downloadTime", TimeUtils.formatTimeHm(newDownloadTime))
    // update intervals finish time
    var newFinishTime = (TimeUtils.parseDateTime(JsonUtils.getString(firstIntervalObject, "finish"))
     + forecastStartDiff)
    JsonUtils.putString(firstIntervalTimeArray, "finish", TimeUtils.formatTimeHm(newFinishTime))

    // update top update time
    var newObservationTime = (TimeUtils.parseDateTime(JsonUtils.getString(JsonUtils.getObject(json, "updateTime"), "value"))
     + forecastStartDiff)
    // lastUpdateTime and nextUpdateTime below follow the same read, shift, copy and replace steps,
    // and each must be present or checkNotNull throws.
    var observationTime = checkNotNull(JsonUtils.getObject(json, "updateTime")).toMutableMap()
    JsonUtils.putString(observationTime, "value", TimeUtils.formatTimeHm(newObservationTime))
    dom["updateTime"] = JsonObject(observationTime)

    // update last update time
    newObservationTime = TimeUtils.parseDateTime(JsonUtils.getString(JsonUtils.getObject(json, "lastUpdateTime"), "value")) + forecastStartDiff
    observationTime = checkNotNull(JsonUtils.getObject(json, "lastUpdateTime")).toMutableMap()
    JsonUtils.putString(observationTime, "value", TimeUtils.formatTimeHm(newObservationTime))
    dom["lastUpdateTime"] = JsonObject(observationTime)


    // update next update time
    newObservationTime = TimeUtils.parseDateTime(JsonUtils.getString(JsonUtils.getObject(json, "nextUpdateTime"), "value")) + forecastStartDiff
    observationTime = checkNotNull(JsonUtils.getObject(json, "nextUpdateTime")).toMutableMap()
    JsonUtils.putString(observationTime, "value", TimeUtils.formatTimeHm(newObservationTime))
    dom["nextUpdateTime"] = JsonObject(observationTime)

    return JsonObject(dom)
  }

}
