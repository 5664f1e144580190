/*
 * Holds one normalized alert, built by AlertFactory.parse from a JSON object and written back by
 * writeTo under the same keys. parse reads id and title first and rejects the alert if either is
 * missing. It then reads the optional text fields, a severity and event icon kept only when
 * AlertUtils lists them, and three timestamps parsed through TimeUtils. effectiveExpires and
 * isExpired compare those timestamps with TimeUtils.now on each access, and comparator orders
 * alerts for AlertReport.
 */
package app.weather.alert

import debug.DebugFlags
import app.json.getArray
import app.json.getObject
import app.json.getString
import app.json.putArray
import app.json.putObject
import app.json.putString
import app.analytics.Logger
import app.time.TimeUtils
import app.weather2.AlertUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** normalized alert data from any provider. */
class WeatherAlert(val locationId: String) {
  /**
   * Has a public setter; parse sets it only when the JSON has an area object.
   */
  var area: AlertArea? = null
  lateinit var id: String
    private set
  lateinit var title: String
    private set

  var summary: String? = null
    private set
  var description: String? = null
    private set

  /** countermeasures / advice */
  var instruction: String? = null
    private set
  /**
   * Stays unknown unless the JSON severity is one of AlertUtils.severities.
   */
  var severity: String = "unknown"
    private set

  /** event type, null if not supplied or unknown. */
  private var icon: String? = null

  /**
   * Set from TimeUtils.parseDateTime; writeTo formats it back with TimeUtils.format.
   */
  var onset: Long = 0
    private set
  var ends: Long = 0
    private set
  private var expires: Long = 0

  class AlertArea {
    var names: Array<String> = emptyArray()
      private set

    /**
     * Leaves names unchanged when there is no names array; the primitive content of each entry
     * becomes one name.
     */
    fun readNames(json: JsonObject) {
      json.getArray("names")?.let { arr ->
        names = arr.map { it.jsonPrimitive.content }.toTypedArray()
      }
    }
  }

  /** icon key "alert_<icon>", or null if no icon is known. */
  val alertKey: String? get() = icon?.let { "alert_$it" }

  /**
   * Uses the event icon key when one is known, otherwise the icon that AlertUtils gives for the
   * severity.
   */
  val displayKey: String get() = alertKey ?: AlertUtils.getIconName(severity)

  /** falls back to ends if expires is missing */
  val effectiveExpires: Long get() = if (TimeUtils.isUndefined(expires)) ends else expires

  val isExpired: Boolean
    get() {
      val e = effectiveExpires
      // A missing expires falls back to ends; when both are NaN the alert counts as expired.
      if (TimeUtils.isUndefined(e)) {
        Logger.recordException(IllegalStateException("expirationGmt is NaN"))
        return true
      }
      // The alert counts as current up to and including its expiry instant.
      return TimeUtils.now() > e
    }

  /**
   * Writes expires as stored, not effectiveExpires; an area with no names is still written as an
   * empty object.
   */
  fun writeTo(map: MutableMap<String, JsonElement>) {
    area?.let {
      val areaMap = LinkedHashMap<String, JsonElement>()
      val names = ArrayList<JsonElement>()
      for (n in it.names) names.add(JsonPrimitive(n))
      if (names.size != 0) areaMap.putArray("names", JsonArray(names))
      map.putObject("area", JsonObject(areaMap))
    }
    map.putString("id", id)
    map.putString("title", title)
    map.putString("summary", summary)
    map.putString("description", description)
    map.putString("instruction", instruction)
    map.putString("severity", severity)
    map.putString("icon", icon)
    map.putString("onset", TimeUtils.format(onset))
    map.putString("ends", TimeUtils.format(ends))
    map.putString("expires", TimeUtils.format(expires))
  }

  companion object AlertFactory {
    /**
     * Negating compareSeverity puts the more severe alert first. Equal severity falls back to
     * earlier onset, so two equally severe alerts with onset 5 and 10 sort 5 before 10.
     */
    private val BY_SEVERITY = Comparator<WeatherAlert> { a, b ->
      val r = -AlertUtils.compareSeverity(a.severity, b.severity)
      if (r != 0) r else a.onset.compareTo(b.onset)
    }

    val comparator: Comparator<WeatherAlert> get() = BY_SEVERITY

    fun parse(locationId: String, json: JsonObject): WeatherAlert? {
      val an = WeatherAlert(locationId)
      val id = json.getString("id") ?: run {
        // id is required
        Logger.recordException(IllegalStateException("id missing"))
        // When DebugFlags.isDebug is set, the onset string becomes the id; if onset is also
        // missing, parse returns null.
        if (!DebugFlags.isDebug) return null
        // development shortcut
        json.getString("onset") ?: return null
      }
      an.id = id
      val title = json.getString("title") ?: run {
        Logger.recordException(IllegalStateException("title missing"))
        return null
      }
      an.title = title

      an.summary = json.getString("summary")
      an.description = json.getString("description")
      an.instruction = json.getString("instruction")

      json.getString("severity")?.let { s ->
        if (AlertUtils.severities.contains(s)) an.severity = s
      }

      json.getString("icon")?.let { e ->
        // only keep icon if we know the event type
        if (AlertUtils.eventTypes.contains(e)) an.icon = e
      }

      an.onset = TimeUtils.parseDateTime(json.getString("onset"))
      an.ends = TimeUtils.parseDateTime(json.getString("ends"))
      an.expires = TimeUtils.parseDateTime(json.getString("expires"))

      json.getObject("area")?.let { areaJson ->
        val a = AlertArea()
        a.readNames(areaJson)
        an.area = a
      }

      return an
    }
  }

  /**
   * Prints severity and id, then the summary on a second line when it is present.
   */
  override fun toString(): String {
    val sb = StringBuilder("$severity, id=$id")
    summary?.let { sb.append("\n").append(it) }
    return sb.toString()
  }
}
