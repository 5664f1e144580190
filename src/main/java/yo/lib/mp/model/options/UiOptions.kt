/*
 * Holds the persisted UI options as a tree of singleton OptionsBase nodes. UiOptions adds Hud as a
 * child, and Hud adds Inspector, LocationSearchController and LandscapeOrganizer; each node reads
 * and writes its own JSON through doReadJson and doWriteJson. Setters call invalidate or
 * invalidateOnChange when a value changes. Hud visibility is the exception: it lives in
 * YoModel.settings, and the Hud JSON feeds it on read but is never written.
 */
package yo.lib.mp.model.options

import device.DeviceInfo
import app.json.JsonUtils
import app.time.TimeUtils
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsBase
import yo.lib.mp.model.YoModel

object UiOptions: OptionsBase("ui") {
    object Hud: OptionsBase("hud") {
        const val VISIBLE = true
        @JvmField
        val inspector: Inspector = Inspector
        @JvmField
        val locationSearchController = LocationSearchController
        @JvmField
        val landscapeOrganizer = LandscapeOrganizer
        /**
         * Backed by YoModel.settings under "ui.hud.visible" rather than a field, so each get reads
         * settings afresh and falls back to VISIBLE (true) when the key is absent.
         */
        var isVisible: Boolean
            get() {
                return YoModel.settings.getBoolean("ui.hud.visible", VISIBLE)
            }
            set(value) {
                YoModel.settings.setBoolean("ui.hud.visible", value)
                invalidate()
            }

        /**
         * Evaluating the fields above already initializes the nested objects, and Inspector reads
         * DeviceInfo.instance at that point; this block only links them as children.
         */
        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }

        /**
         * Settings change only when "visible" is present, so JSON without that key leaves the
         * stored HUD visibility as it is.
         */
        override fun doReadJson(json: JsonObject?) {
            if (JsonUtils.containsKey(json, "visible")) {
                isVisible = JsonUtils.getBoolean(json, "visible", VISIBLE)
            }
        }

        /**
         * Writes nothing because HUD visibility is kept in settings, not in this node's JSON.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        }

        object LocationSearchController: OptionsBase("locationSearchController") {
            const val KEYBOARD_VISIBLE = true
            var isKeyboardVisible = KEYBOARD_VISIBLE
                set(value) {
                    // invalidateOnChange receives the old value only because field is assigned
                    // after the call; swapping these two lines would pass two equal values.
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                // Unlike Hud, a missing key resets the flag to KEYBOARD_VISIBLE.
                isKeyboardVisible = JsonUtils.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                // default visible
                JsonUtils.putBooleanWithDefault(parent, "keyboardVisible", isKeyboardVisible,KEYBOARD_VISIBLE)
            }
        }

        object Inspector : OptionsBase("inspector") {
            private val isVisibleByDefault: Boolean
                get() {
                    val deviceInfo = DeviceInfo.instance
                    // The default is false only when the device is neither a tall phone, a tablet
                    // nor a large screen.
                    if (!isTallPhone && !deviceInfo.isTablet && !deviceInfo.isLargeScreen()) {
                        return false
                    }
                    return true
                }

            private val isTallPhone: Boolean
                get() {
                    val deviceInfo = DeviceInfo.instance
                    if (!deviceInfo.isPhone()) {
                        return false
                    }
                    // Scales 271 by density and truncates it to Int, then divides by screen
                    // height. Density 2 gives h = 542, so a screenHeight of 1280 gives f ≈ 0.42
                    // (true) and 1100 gives f ≈ 0.49 (false). A zero screen height gives Infinity
                    // or NaN, and both compare false.
                    val h = (271 * deviceInfo.getDensity()).toInt().toFloat()
                    val screenHeight = deviceInfo.screenHeight.toFloat()
                    val f = h / screenHeight
                    return f < 0.45f
                }

            /**
             * The initial value is computed once when the object initializes; doReadJson evaluates
             * the default again when the key is absent.
             */
            var isVisible = isVisibleByDefault
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            var isPageChanged = false
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                isVisible = JsonUtils.getBoolean(json, "visible", isVisibleByDefault)
                isPageChanged = JsonUtils.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                // visible is always written, so after a save the stored value wins over the
                // device-based default on the next read.
                JsonUtils.putBoolean(parent, "visible", isVisible)
                JsonUtils.putBooleanWithDefault(parent, "pageChanged", isPageChanged,false)
            }
        }

        object LandscapeOrganizer: OptionsBase("landscapeOrganizer") {
            var lastGeoLocationCityId: String? = null
                set(value) {
                    invalidateOnChange(field, value)
                    field = value
                }

            override fun doReadJson(json: JsonObject?) {
                // The JSON key is "lastGeoLocationId", not the property name, and read and write
                // must keep the same key.
                lastGeoLocationCityId = JsonUtils.getString(json, "lastGeoLocationId")
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtils.putString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }
        }
    }

    @JvmField
    val hud: Hud = Hud

    var areLandscapeActionsVisible = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    private var lastGeoLandscapeBindingRequestTimestampValue: Long = 0
    var lastGeoLandscapeBindingRequestTimestamp: Long
        get() {
            return lastGeoLandscapeBindingRequestTimestampValue
        }
        set(timestamp) {
            if (lastGeoLandscapeBindingRequestTimestampValue == timestamp) return
            lastGeoLandscapeBindingRequestTimestampValue = timestamp
            invalidate()
        }

    /**
     * Starts as false before any read, while doReadJson defaults a missing key to true, so the
     * value depends on whether JSON has been read.
     */
    private var toShowCopyrightBarValue: Boolean = false
    var toShowCopyrightBar: Boolean
        get() {
            return toShowCopyrightBarValue
        }
        set(value) {
            if (toShowCopyrightBarValue == value) return
            toShowCopyrightBarValue = value
            invalidate()
        }

    init {
        addChild(hud)
    }

    override fun doReadJson(json: JsonObject?) {
        areLandscapeActionsVisible = JsonUtils.getBoolean(json, "areLandscapeActionsVisible", true)
        toShowCopyrightBar = JsonUtils.getBoolean(json, "toShowCopyrightBar", true)
        // Stored as a formatted date-time string; parseDateTime turns it back into the Long that
        // the setter compares.
        lastGeoLandscapeBindingRequestTimestamp = TimeUtils.parseDateTime(JsonUtils.getString(json, "lastGeoLandscapeBindingRequestTimestamp"))
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtils.putBooleanWithDefault(parent, "areLandscapeActionsVisible", areLandscapeActionsVisible,true)
        JsonUtils.putBooleanWithDefault(parent, "toShowCopyrightBar", toShowCopyrightBar, true)
        JsonUtils.putString(parent, "lastGeoLandscapeBindingRequestTimestamp", TimeUtils.formatDateTime(lastGeoLandscapeBindingRequestTimestamp))
    }
}
