/*
 * Builds an alert report for one location from a JSON object and writes it back to JSON in the
 * same shape. The report keeps the area, the provider and the alerts that parse and have not
 * expired. ReportFactory.parse is the only code that sets provider, alerts and sortedAlerts, so
 * writeTo throws on a report made with the public constructor. Each alert is read by
 * WeatherAlert.parse and written by WeatherAlert.writeTo. worstIcon and highestSeverity are
 * recomputed from alerts on every read using AlertUtils.compareSeverity, and highestSeverity also
 * checks the read state stored in AppSettings.
 */
package app.weather.alert

import runtime.Clock
import app.json.getArray
import app.json.getObject
import app.json.getString
import app.json.parseCatching
import app.json.putArray
import app.json.putString
import app.analytics.Logger
import app.weather2.AlertUtils
import app.weather2.AppSettings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AlertReport(private val locationId: String) {
  class ReportArea(val name: String)

  /**
   * Null when the JSON has no area object or that object has no name.
   */
  var area: ReportArea? = null
    private set
  /**
   * Set by parse before it returns the report; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var provider: ReportProvider
    private set

  /**
   * Alerts in feed order with expired and unparseable entries dropped; writeTo, worstIcon,
   * highestSeverity and toString all read this list.
   */
  var alerts: List<WeatherAlert> = emptyList()
    private set

  /**
   * Same alerts ordered by WeatherAlert.comparator, most severe first and ties by earlier onset.
   */
  var sortedAlerts: List<WeatherAlert> = emptyList()
    private set

  class ReportProvider(
    val id: String,
    val name: String,
    val url: String?
  )

  companion object ReportFactory {
    /**
     * Returns null for a null object, a missing provider, provider id or provider name, a missing
     * or empty alerts array, or when no alert survives parsing and the expiry check. Each missing
     * required field is logged before returning. The provider url is optional.
     */
    fun parse(locationId: String, json: JsonObject?): AlertReport? {
      if (json == null) return null

      val an = AlertReport(locationId)

      val areaJson = json.getObject("area")
      if (areaJson != null) {
        val area = areaJson.getString("name")
        an.area = if (area != null) ReportArea(area) else null
      }

      val provider = json.getObject("provider") ?: run {
        Logger.recordException(IllegalStateException("provider missing"))
        return null
      }

      val id = provider.getString("id") ?: run {
        Logger.recordException(IllegalStateException("Provider id missing"))
        return null
      }

      val name = provider.getString("name") ?: run {
        Logger.recordException(IllegalStateException("Provider name missing"))
        return null
      }

      val url = provider.getString("url")
      an.provider = ReportProvider(id, name, url)

      val alertsJson = json.getArray("alerts") ?: run {
        Logger.recordException(IllegalStateException("alerts missing"))
        return null
      }
      if (alertsJson.size == 0) return null

      val alerts = ArrayList<WeatherAlert>()
      for (j in alertsJson) {
        // Each entry is cast to JsonObject; alerts that WeatherAlert.parse rejects are skipped the
        // same way as expired ones.
        val alert = WeatherAlert.parse(locationId, j as JsonObject)
        if (alert != null && !alert.isExpired) alerts.add(alert)
      }
      if (alerts.isEmpty()) return null

      an.alerts = alerts
      // sort for correct order
      an.sortedAlerts = alerts.sortedWith(WeatherAlert.comparator)
      return an
    }

    private val FALLBACK_JSON: JsonObject? by lazy {
      val result = """{
    "provider": {
        "name": "Deutscher Wetterdienst, Deutscher Wetterdienst, Deutscher Wetterdienst, Deutscher Wetterdienst",
        "id": "owm",
        "url": null
    },
    "alerts": [
        {
            "ends": "2024-12-25T14:00:00Z",
            "icon": null,
            "summary": "Es treten Sturmb\u00f6en mit Geschwindigkeiten um 80km/h (22 m/s, 44 kn, Bft 9) anfangs aus westlicher, sp\u00e4ter aus nordwestlicher Richtung auf. In exponierten Lagen muss mit schweren Sturmb\u00f6en bis 95 km/h (26 m/s, 51 kn, Bft 10) gerechnet werden.",
            "onset": "2024-12-19T23:00:00Z",
            "severity": "moderate",
            "title": "STURMB\u00d6EN",
            "id": "2.49.0.0.276.0.DWD.PVW.1734631320000.e8ae0fbb-32f2-435f-b46d-0b5d8e3095cb.MUL:DE052:3b10473b24df3ac6a9d843eb90a4e951",
            "expires": "2024-12-28T14:00:00Z",
            "description": "Es treten Sturmb\u00f6en mit Geschwindigkeiten um 80km/h (22 m/s, 44 kn, Bft 9) anfangs aus westlicher, sp\u00e4ter aus nordwestlicher Richtung auf.
            In exponierten Lagen muss mit schweren Sturmb\u00f6en bis 95 km/h (26 m/s, 51 kn, Bft 10) gerechnet werden.",
            "impacts": null
        }
    ]
}    """.parseCatching()
      // A parse failure is logged and leaves the lazy value null.
      if (result?.exception != null) Logger.recordException(result.exception!!)
      result?.element?.jsonObject
    }
  }

  /**
   * Stores the report as an object under name in parent, leaves area out when it is null, and
   * writes alerts in feed order rather than sorted order.
   */
  fun writeTo(parent: MutableMap<String, JsonElement>, name: String) {
    val map = LinkedHashMap<String, JsonElement>()
    area?.let {
      val areaMap = LinkedHashMap<String, JsonElement>()
      areaMap.putString("name", it.name)
      map["area"] = JsonObject(areaMap)
    }

    val provider = provider
    val providerMap = LinkedHashMap<String, JsonElement>()
    providerMap.putString("id", provider.id)
    providerMap.putString("name", provider.name)
    providerMap.putString("url", provider.url)
    map["provider"] = JsonObject(providerMap)

    val album = alerts
    val list = ArrayList<JsonElement>()
    for (a in album) {
      val alertMap = LinkedHashMap<String, JsonElement>()
      a.writeTo(alertMap)
      list.add(JsonObject(alertMap))
    }
    map.putArray("alerts", JsonArray(list))
    parent[name] = JsonObject(map)
  }

  /** resolved icon and severity for the report */
  class ReportIcon(val iconId: String, private val severity: String)

  val worstIcon: ReportIcon?
    get() {
      val album = alerts
      if (album.isEmpty()) return null
      /**
       * Tracks the single alert with the highest severity. A tie with the current maximum clears
       * worst, so the icon then comes from the severity alone. Example: moderate, severe, severe
       * leaves worst null and severity severe.
       */
      var worst: WeatherAlert? = null
      var severity = "unknown"
      if (album.size == 1) {
        worst = album[0]
        severity = album[0].severity
      } else {
        for (a in album) {
          // The first alert seeds the running maximum, and so does any alert while the running
          // severity is still unknown.
          if (severity == "unknown") {
            worst = a
            severity = a.severity
            continue
          }
          val r = AlertUtils.compareSeverity(a.severity, severity)
          if (r == 0) worst = null
          else if (r > 0) {
            worst = a
            severity = a.severity
          }
        }
      }
      /**
       * A unique worst alert uses its event icon if it has one; otherwise the icon comes from the
       * severity.
       */
      val worstIcon = worst?.alertKey ?: AlertUtils.getIconName(severity)
      val icon = if (AlertUtils.compareSeverity(severity, "minor") <= 0) {
        // minor alerts only get an info icon
        "info_outline"
      } else worstIcon
      return ReportIcon(icon, severity)
    }

  val highestSeverity: String
    get() {
      // The clock reads the system time on every call, so the expiry checks below use the
      // current time.
      val album = alerts
      // Stays unknown when every alert is expired or read; an alert replaces the value only when
      // it ranks strictly above it.
      var worstSeverity = "unknown"
      for (a in album) {
        if (a.isExpired) continue
        // skip alerts whose stored state is already read
        val alert = AppSettings.getSettings().alertStates[a.id]
        if (alert != null && alert.isRead()) continue
        if (AlertUtils.compareSeverity(a.severity, worstSeverity) > 0) worstSeverity = a.severity
      }
      return worstSeverity
    }

  override fun toString(): String {
    val album = alerts
    // Otherwise prints each alert's toString on its own line.
    if (album.isEmpty()) return "No alerts"
    var s = ""
    for (a in album) {
      if (s != "") s += "\n"
      s += a
    }
    return s
  }
}
