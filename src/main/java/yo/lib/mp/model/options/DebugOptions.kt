/*
 * Holds debug and developer settings under the "debug" options section, with a nested "parallax"
 * section attached as a child. Every setter hands the old and new value to invalidateOnChange
 * before storing. doReadJson sets each property from its key with a per-key default, and
 * doWriteJson writes them back under the same keys.
 */
package yo.lib.mp.model.options

import debug.DebugFlags
import app.model.StoreConfig
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import graphics.math.Vec2
import device.DeviceInfo
import yo.core.options.OptionsBase

object DebugOptions : OptionsBase("debug") {
	/**
	 * Used both as the initial value and as the read fallback for minHoursToFillScreen.
	 */
	private const val MIN_HOURS_TO_FILL_SCREEN = 15

	@JvmField
	var parallax: Parallax = Parallax

	init {
		// Parallax reads and writes its own keys through its own doReadJson and doWriteJson;
		// addChild attaches it under this section.
		addChild(parallax)
	}

	var minHoursToFillScreen = MIN_HOURS_TO_FILL_SCREEN
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isPanelVisible: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * Starts as true when the store config does not allow locking; doReadJson uses the same
	 * default.
	 */
	var isLandscapesLockingDisabled: Boolean = isLandscapeLockingDisabledDefault()
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isSplashAdsDisabled: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var mapServerName: String? = null
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var mapServerUrl: String? = null
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	/**
	 * Evaluated on each call, so the default follows StoreConfig at the time it is read.
	 */
	private fun isLandscapeLockingDisabledDefault() = !StoreConfig.isLockingAllowed()

	var isVisibilityVisible: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isNanoMonitorVisible: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isDebugMode: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isA: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isB: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	var isC: Boolean = false
		set(value) {
			invalidateOnChange(field, value)
			field = value
		}

	override fun doReadJson(json: JsonObject?) {
		isPanelVisible = JsonUtils.getBoolean(json, "panel", false)
		isVisibilityVisible = JsonUtils.getBoolean(json, "visibility", false)
		// isNanoMonitorVisible defaults to true only on low-end devices in debug builds.
		isNanoMonitorVisible = JsonUtils.getBoolean(json, "nanoMonitor", DeviceInfo.instance.isLowEnd() && DebugFlags.isDebugBuild)
		isA = JsonUtils.getBoolean(json, "a", false)
		isB = JsonUtils.getBoolean(json, "b", false)
		isC = JsonUtils.getBoolean(json, "c", false)
		// Debug mode defaults to on in debug builds.
		isDebugMode = JsonUtils.getBoolean(json, "on", DebugFlags.isDebugBuild)
		isLandscapesLockingDisabled = JsonUtils.getBoolean(json, "isLandscapesLockingDisabled", isLandscapeLockingDisabledDefault())
		isSplashAdsDisabled = JsonUtils.getBoolean(json, "isSplashAdsDisabled", false)
		mapServerName = JsonUtils.getString(json, "mapServerName")
		mapServerUrl = JsonUtils.getString(json, "mapServerUrl")
		minHoursToFillScreen = JsonUtils.getIntOr(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
	}

	override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
		// putBooleanOr is passed false as the fallback, except for "nanoMonitor" and "on", which
		// pass the same default they are read with.
		JsonUtils.putBooleanOr(parent, "panel", isPanelVisible, false)
		JsonUtils.putBooleanOr(parent, "visibility", isVisibilityVisible, false)
		JsonUtils.putBooleanOr(parent, "nanoMonitor", isNanoMonitorVisible, DeviceInfo.instance.isLowEnd() && DebugFlags.isDebugBuild)
		JsonUtils.putBooleanOr(parent, "a", isA, false)
		JsonUtils.putBooleanOr(parent, "b", isB, false)
		JsonUtils.putBooleanOr(parent, "c", isC, false)
		JsonUtils.putBooleanOr(parent, "on", isDebugMode, DebugFlags.isDebugBuild)
		JsonUtils.putBooleanOr(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
		JsonUtils.putBooleanOr(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
		JsonUtils.putString(parent, "mapServerName", mapServerName)
		JsonUtils.putString(parent, "mapServerUrl", mapServerUrl)
		JsonUtils.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
	}

	/**
	 * The nested "parallax" section writes every value with plain put calls rather than
	 * putBooleanOr, including the -1 and NaN defaults.
	 */
	object Parallax : OptionsBase("parallax") {
		var isPanelVisible = false
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var isEnabled = false
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		/**
		 * -1 is the default here and in doReadJson.
		 */
		var quality: Int = -1
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		/**
		 * NaN is the default for both focus and speedRps, here and in doReadJson.
		 */
		var focus: Float = kotlin.Float.NaN
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var radius: Vec2? = null
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var isRadiusLocked = false
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var isSpeedVisible = false
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		var speedRps: Float = kotlin.Float.NaN
			set(value) {
				invalidateOnChange(field, value)
				field = value
			}

		override fun doReadJson(json: JsonObject?) {
			isPanelVisible = JsonUtils.getBoolean(json, "panel", false)
			isEnabled = JsonUtils.getBoolean(json, "enabled", false)
			quality = JsonUtils.getIntOr(json, "quality", -1)
			focus = JsonUtils.getFloatOr(json, "focus", Float.NaN)
			// radius is assigned only when a "radius" object is present, so a missing key keeps
			// the previous value instead of clearing it.
			JsonUtils.getObject(json, "radius")?.let {
				radius = Vec2(JsonUtils.getFloat(it, "x"), JsonUtils.getFloat(it, "y"))
			}
			isRadiusLocked = JsonUtils.getBoolean(json, "radiusLock", false)
			isSpeedVisible = JsonUtils.getBoolean(json, "speedVisible", false)
			speedRps = JsonUtils.getFloatOr(json, "speedRps", Float.NaN)
		}

		override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
			JsonUtils.putBoolean(parent, "panel", isPanelVisible)
			JsonUtils.putBoolean(parent, "enabled", isEnabled)
			JsonUtils.putInt(parent, "quality", quality)
			JsonUtils.putFloat(parent, "focus", focus)
			// A null radius writes no "radius" key; otherwise x and y come from values[0] and
			// values[1].
			radius?.let {
				val vec2Json = JsonUtils.putNewObject(parent, "radius")
				JsonUtils.putFloat(vec2Json, "x", it.values[0])
				JsonUtils.putFloat(vec2Json, "y", it.values[1])
			}
			JsonUtils.putBoolean(parent, "radiusLock", isRadiusLocked)
			JsonUtils.putBoolean(parent, "speedVisible", isSpeedVisible)
			JsonUtils.putFloat(parent, "speedRps", speedRps)
		}
	}
}
