/*
 * Turns a launching Intent into the fields inherited from ProviderItemAdapter: location id,
 * landscape URI, date, time, live flag and homeStart. The location id comes first from the
 * "locationId" extra. For VIEW intents it may instead come from JSON in the data string, or from
 * the location_id query of an http weather link. Data that is neither JSON, a web link nor a path
 * is treated as a file or content URI and may become the landscape URI. Notification categories
 * log analytics and can map the location to "#home", and homeStart is computed last from all of
 * the above.
 */
package app.debug

import android.content.Intent
import android.net.Uri
import app.analytics.Analytics2
import he.ContentFiles
import app.host.Host
import app.json.JsonUtils
import app.location2.GeoIdUtils
import app.analytics.Logger
import app.time.TimeUtils
import app.window.ProviderItemAdapter
import yo.activity.YoActivityInputException
import rs.core.file.PathUtils
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class YoActivityInput : ProviderItemAdapter() {
    @Throws(YoActivityInputException::class)
    override fun parseIntent(intent: Intent) {
        val action = intent.action
        var url = intent.dataString

        val locationId: String? = intent.getStringExtra("locationId")
        this.locationId = locationId
        if (locationId != null) {
            // An extra id must contain "#" or "gn:", otherwise check throws IllegalStateException.
            // For example, "gn:123" and "#home" pass, while "123" fails.
            check(!(!locationId.contains("#") && !locationId.contains("gn:"))) { "gn missing, id=$locationId" }
        }


        var json: JSONObject? = null
        // A data string equal to "error" is skipped entirely.
        if (Intent.ACTION_VIEW == action && url != null && url != "error") {
            if (this.locationId == null) {
                try {
                    json = JSONObject(url)
                    // isNull covers both a missing key and a JSON null. A bare id is passed
                    // through GeoIdUtils.normalizeId, while one that already contains "gn:" is
                    // kept as it is.
                    val id = if (json.isNull("geoname_id")) null else json.getString("geoname_id")
                    this.locationId = if (id != null && !id.contains("gn:")) {
                        GeoIdUtils.normalizeId(id)
                    } else {
                        id
                    }
                } catch (e: JSONException) {
                    // Non-JSON data such as a plain link lands here. Resetting json lets the URI
                    // handling below run.
                    json = null
                }

                if (this.locationId == null && url.indexOf("http://") != -1) {
                    // check for a weather page link
                    val uri = Uri.parse(url)
                    if (WEATHER_PATTERN.matcher(url).matches()) {
                        val queryLocationId = uri.getQueryParameter("location_id")
                        this.locationId = queryLocationId
                        if (queryLocationId != null) {
                            check(queryLocationId.contains("gn:")) { "gn missing, id=$queryLocationId" }
                        }
                    }
                }
            }
            // json also stays null when the id came from the extra, because parsing was skipped.
            // In that case the URI handling still runs.
            if (json == null) {
                // Web links and paths are dropped here, so only other schemes can become a
                // landscape URI.
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0 || PathUtils.isPath(url)) {
                    url = null
                }
                if (url != null) {
                    Logger.debug("YoActivityInput", "parse: view %s", url)
                    val uri = intent.data
                    if (uri == null) {
                        throw IllegalStateException("Required value was null.")
                    }
                    val scheme = uri.scheme
                    if (scheme != null) {
                        // Uses contains, not equality, so any scheme containing "file" qualifies.
                        if (scheme.contains("file")) {
                            setLandscapeUri(uri.toString())
                        }
                        if (scheme.contains("content")) {
                            val contentUrl = uri.toString()
                            val contentInfo = ContentFiles.resolve(contentUrl)
                            val lastPathSegment = uri.lastPathSegment
                            // A ".yla" name is accepted without consulting the resolved content
                            // info.
                            if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
                                setLandscapeUri(uri.toString())
                            } else {
                                // Content that cannot be resolved clears the URI and throws. The
                                // rest of parsing, including date, time and homeStart, is then
                                // skipped.
                                if (contentInfo == null) {
                                    setLandscapeUri(null)
                                    throw YoActivityInputException("Can not open uri")
                                }
                                // Content that is neither a landscape nor an image leaves the
                                // landscape URI unchanged.
                                if (contentInfo.isLandscape() || contentInfo.isImage()) {
                                    setLandscapeUri(uri.toString())
                                }
                            }
                        }
                    }
                }
            }
        }

        if (intent.hasCategory("rain_notification") ||
            intent.hasCategory("temperature_leap_notification") ||
            intent.hasCategory("alert_notification")
        ) {
            if (intent.hasCategory("rain_notification")) {
                Analytics2.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics2.logEvent("temperature_leap_notification_app_opened", null)
            }
            if (intent.hasCategory("alert_notification")) {
                Analytics2.logEvent("alert_notification_app_opened", null)
                // An alert notification always forces the home location.
                this.locationId = "#home"
            }
            // An explicit id equal to the resolved home id is rewritten to "#home", so later
            // checks treat both forms as home.
            if (this.locationId != null && this.locationId == Host.model.locationManager.resolveHomeId()) {
                this.locationId = "#home"
            }
        }
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseDateTime(intent.getStringExtra("time"))
        live = intent.getBooleanExtra("live", false)
        // True only for a null or MAIN action, a null or "#home" location, undefined date and
        // time, no landscape URI and no "origin" extra. For example, a plain launcher intent gives
        // true, while any VIEW intent gives false.
        homeStart = !(action != null && Intent.ACTION_MAIN != action) && (this.locationId == null || "#home" == this.locationId) && TimeUtils.isUndefined(time) && TimeUtils.isUndefined(date) && getLandscapeUri() == null && intent.getStringExtra("origin") == null
    }

    companion object {
        /**
         * Captures the host and everything after "/weather"; matching is case-insensitive.
         */
        private val WEATHER_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
