/*
 * Holds the wallpaper settings as a singleton options node: five top-level boolean flags stored
 * under their own keys, plus parallax, sound, shift and inspector child nodes registered in init.
 * Setters pass the old and new value to invalidateOnChange before storing. Most values repeat one
 * fixed default in the initializer, the read fallback and the write call. The shift switch has no
 * fixed default: until a value is set or loaded, it is computed from remote config and the device
 * profile on every read.
 */
package app.settings2

import kotlinx.serialization.json.JsonElement
import app.json.JsonUtils
import app.platform.DeviceProfile
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase
import yo.lib.mp.model.YoModel

/**
 * Wallpaper preferences
 */
object WallpaperOptions : OptionsBase("wallpaper") {
    @JvmStatic
    var dynamic: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var centered: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var lock: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var darkGlass: Boolean = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var darkStatusBarBackground: Boolean = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmField
    val parallax = ParallaxOptions()

    @JvmField
    val sound = SoundOptions2()

    @JvmField
    val shift = ShiftOptions()

    @JvmField
    val inspector = InspectorOptions()

    /**
     * Each fallback here equals the property's initializer and the default passed in doWriteJson.
     * Change all three together.
     */
    override fun doReadJson(json: JsonObject?) {
        dynamic = JsonUtils.getBoolean(json, "dynamic", true)
        centered = JsonUtils.getBoolean(json, "centered", true)
        lock = JsonUtils.getBoolean(json, "lock", false)
        darkGlass = JsonUtils.getBoolean(json, "darkGlass", false)
        darkStatusBarBackground = JsonUtils.getBoolean(json, "darkStatusBarBackground", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "dynamic", dynamic, true)
        JsonUtils.putBoolean(parent, "centered", centered, true)
        JsonUtils.putBoolean(parent, "lock", lock, false)
        JsonUtils.putBoolean(parent, "darkGlass", darkGlass, false)
        JsonUtils.putBoolean(parent, "darkStatusBarBackground", darkStatusBarBackground, true)
    }

    /**
     * Kept below the child vals so each child is constructed before addChild receives it.
     */
    init {
        addChild(parallax)
        addChild(sound)
        addChild(shift)
        addChild(inspector)
    }

    class ParallaxOptions : OptionsBase("parallax") {
        var isEnabled: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtils.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "enabled", isEnabled, false)
        }
    }

    class SoundOptions2 : OptionsBase("sound") {
        var volume: Float = 0f
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            volume = JsonUtils.getFloatOr(json, "volume", 0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putFloat(parent, "volume", volume)
        }

        companion object
    }

    class ShiftOptions : OptionsBase("shift") {
        private var enabled: Boolean = false
        /**
         * Records whether a setter call or the stored JSON supplied a value. While false,
         * isEnabled ignores enabled and returns the computed default.
         */
        private var hasExplicitEnabled: Boolean = false

        var isEnabled: Boolean
            get() = if (hasExplicitEnabled) enabled else resolveDefaultEnabled()
            set(value) {
                // Compares against the effective value. Setting it to the current default
                // therefore does nothing, leaves hasExplicitEnabled false and keeps following
                // later default changes.
                if (isEnabled == value) {
                    return
                }
                hasExplicitEnabled = true
                enabled = value
                invalidate()
            }

        override fun doReadJson(json: JsonObject?) {
            // Only a present "enabled" key makes the value explicit. Null JSON or a missing key
            // reverts to the computed default.
            hasExplicitEnabled = json?.containsKey("enabled") ?: false
            enabled = JsonUtils.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Skipping the key when no value is explicit keeps a read-write round trip from
            // freezing the current default into storage.
            if (hasExplicitEnabled) {
                JsonUtils.putBoolean(parent, "enabled", enabled)
            }
        }

        private fun resolveDefaultEnabled(): Boolean {
            val fullScreenByDefault = YoModel.remoteConfig.getBoolean("wallpaper_full_screen_default")
            // False only when the device has no known profile and the remote flag is true. For
            // example, with the flag true an unknown device gives false and a known one gives
            // true.
            return DeviceProfile.isKnownProfile() || !fullScreenByDefault
        }
    }

    class InspectorOptions : OptionsBase("inspector") {
        var isVisible: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtils.getBoolean(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(parent, "visible", isVisible, false)
        }
    }
}
