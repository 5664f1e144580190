/*
 * Holds the notification settings as a singleton options node: five top-level flags and a theme
 * string are read from and written to JSON, and four child nodes, each holding one boolean, are
 * registered in init. Flag setters pass the old and new value to invalidateOnChange before
 * storing. On read the flags are filled first and the theme last. resolveTheme combines the stored
 * theme with the manufacturer, the model and the API level.
 */
package app.settings2

import kotlinx.serialization.json.JsonElement
import android.os.Build
import app.json.JsonUtils
import app.system.AppBootstrap
import text.StringUtils
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase
import yo.lib.mp.model.YoModel

object NotificationOptions : OptionsBase("notification") {

    /**
     * Unlike its three siblings, which use "enabled", this node reads and writes its flag under
     * the key "enable". Read and write must use the same key, or stored values stop loading.
     */
    class TemperatureOptions : OptionsBase("temperature") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enable", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enable", isEnabled, true)
        }

        companion object
    }

    class AlertOptions : OptionsBase("alerts") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enabled", isEnabled, true)
        }

        companion object
    }

    class RainOptions : OptionsBase("rain") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enabled", isEnabled, true)
        }

        companion object
    }

    class TemperatureLeapOptions : OptionsBase("temperature_leap") {
        var isEnabled: Boolean = true
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enabled", isEnabled, true)
        }

        companion object
    }

    /**
     * doReadJson passes isFreeTrial() as the fallback for "enableForecast", so a missing key turns
     * forecasts on only for a free trial licence.
     */
    @JvmStatic
    var enableForecast: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var systemBlocked: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var enable: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var enableOnLockScreen: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var enableLandscapeNotifications: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    var theme: String = "default"

    @JvmField
    val temperature = TemperatureOptions()

    @JvmField
    val alerts = AlertOptions()

    @JvmField
    val rain = RainOptions()

    @JvmField
    val temperatureLeap = TemperatureLeapOptions()

    /**
     * True only when the license manager reports both isFree and isTrial. It is checked on each
     * doReadJson call, so it reflects the licence at load time.
     */
    private fun isFreeTrial(): Boolean {
        val licenseManager = YoModel.licenseManager
        return licenseManager.isFree && licenseManager.isTrial
    }

    override fun doReadJson(json: JsonObject?) {
        enable = JsonUtils.getBoolean(json, "enable", true)
        enableOnLockScreen = JsonUtils.getBoolean(json, "enableOnLockScreen", true)
        enableForecast = JsonUtils.getBoolean(json, "enableForecast", isFreeTrial())
        systemBlocked = JsonUtils.getBoolean(json, "systemBlocked", false)
        enableLandscapeNotifications = JsonUtils.getBoolean(json, "enableLandscapeNotifications", true)
        theme = resolveTheme(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "enable", enable, true)
        JsonUtils.putBoolean(parent, "enableOnLockScreen", enableOnLockScreen, true)
        // These two writes omit the default argument that the other boolean writes pass.
        JsonUtils.putBoolean(parent, "enableForecast", enableForecast)
        JsonUtils.putBoolean(parent, "systemBlocked", systemBlocked)
        JsonUtils.putBoolean(parent, "enableLandscapeNotifications", enableLandscapeNotifications, true)
        JsonUtils.putString(parent, "theme", theme)
    }

    /**
     * Must stay below the four child vals. Kotlin runs property initializers and init blocks in
     * textual order, so placing it earlier would hand addChild children that are not yet
     * constructed.
     */
    init {
        addChild(temperature)
        addChild(alerts)
        addChild(rain)
        addChild(temperatureLeap)
    }

    // Falls back to the "day" theme on legacy builds before Android P and on some manufacturers;
    // Android Q and later always use "default".
    fun resolveTheme(json: JsonObject?): String {
        val theme = JsonUtils.getStringOr(json, "theme", "default")
        val manufacturer = android.os.Build.MANUFACTURER
        val lower = manufacturer.lowercase(Locale.ROOT)
        // Counts as this manufacturer only when the lowercased manufacturer matches and
        // Build.MODEL, checked as-is without lowercasing, contains neither "Nexus" nor "Y".
        val isHuawei = StringUtils.contains(lower, "Huawei".lowercase(Locale.ROOT)) &&
            !StringUtils.contains(android.os.Build.MODEL, "Nexus") &&
            !StringUtils.contains(android.os.Build.MODEL, "Y")
        // True on a legacy bootstrap below API 28, or at any API level when the manufacturer
        // matches a listed substring. For example, a matching manufacturer on API 27 with no
        // stored theme resolves to "day".
        val needDayThemeDefault = (AppBootstrap.isLegacy && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) ||
            (
                isHuawei ||
                    StringUtils.contains(lower, "Letv".lowercase(Locale.ROOT)) ||
                    StringUtils.contains(lower, "Coolpad".lowercase(Locale.ROOT)) ||
                    StringUtils.contains(lower, "asus".lowercase(Locale.ROOT)) ||
                    StringUtils.contains(lower, "LeMobile".lowercase(Locale.ROOT)) ||
                    StringUtils.contains(lower, "nubia".lowercase(Locale.ROOT))
                )
        var result = theme
        if (needDayThemeDefault) {
            // Overrides only when json is null or has no "theme" entry, so a stored choice
            // survives on these devices.
            if (json?.get("theme") == null) {
                result = "day"
            }
        }
        // Runs after the day-theme rule, so from API 29 on it replaces both a stored theme and the
        // manufacturer fallback.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = "default"
        }
        return result ?: "default"
    }
}
