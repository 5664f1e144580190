package settings

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase

/**
 * The daydream's options: whether the dream hides the system bars and whether it dims the screen
 * (the dream service reads both when it sets up its window).
 */
object LocationCategory : OptionsBase("daydream") {
    var fullscreen = true
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var screenOff = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    fun isFullscreen(): Boolean = fullscreen

    fun isScreenOff(): Boolean = screenOff

    override fun doReadJson(json: JsonObject?) {
        fullscreen = JsonUtils.getBoolean(json, "fullscreen", true)
        screenOff = JsonUtils.getBoolean(json, "screenOff", false)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(parent, "fullscreen", fullscreen, true)
        JsonUtils.putBoolean(parent, "screenOff", screenOff, false)
    }
}
