/*
 * Holds five launch values in fields. Each setter passes old and new values to invalidateOnChange
 * before it stores, and reads and writes go through the section's JSON. The counters and times are
 * always written, while the version code is written only once set, so it reads back as -1 until
 * then.
 */
package yo.core.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The "launch" section: how often the app was launched, its activity sessions, when its main
 * screen was last stopped and destroyed (GMT ms) and the version code of the last launch.
 */
object LaunchOptions : OptionsBase("launch") {
    private var launchCount = 0L
    private var activitySessionCount = 0L
    private var lastStopTime = 0L
    private var lastDestroyTime = 0L
    /**
     * -1 means no launch has recorded a version code yet.
     */
    private var lastVersionCode = -1

    @JvmStatic
    fun getLaunchCount(): Long = launchCount

    @JvmStatic
    fun setLaunchCount(value: Long) {
        invalidateOnChange(launchCount, value)
        launchCount = value
    }

    @JvmStatic
    fun getActivitySessionCount(): Long = activitySessionCount

    @JvmStatic
    fun setActivitySessionCount(value: Long) {
        invalidateOnChange(activitySessionCount, value)
        activitySessionCount = value
    }

    @JvmStatic
    fun getLastStopTime(): Long = lastStopTime

    @JvmStatic
    fun setLastStopTime(value: Long) {
        invalidateOnChange(lastStopTime, value)
        lastStopTime = value
    }

    @JvmStatic
    fun getLastDestroyTime(): Long = lastDestroyTime

    @JvmStatic
    fun setLastDestroyTime(value: Long) {
        invalidateOnChange(lastDestroyTime, value)
        lastDestroyTime = value
    }

    /** -1 until a launch has recorded its version code. */
    @JvmStatic
    fun getLastVersionCode(): Int = lastVersionCode

    @JvmStatic
    fun setLastVersionCode(value: Int) {
        invalidateOnChange(lastVersionCode, value)
        lastVersionCode = value
    }

    private fun readLong(json: JsonObject?, key: String): Long {
        // A missing key, a missing section or a value that is not a number reads as 0.
        return (json?.get(key) as? JsonPrimitive)?.longOrNull ?: 0L
    }

    override fun doReadJson(json: JsonObject?) {
        launchCount = readLong(json, "launchCount")
        activitySessionCount = readLong(json, "activitySessionCount")
        lastStopTime = readLong(json, "lastStopTime")
        lastDestroyTime = readLong(json, "lastDestroyTime")
        lastVersionCode = JsonUtils.getIntOr(json, "lastVersionCode", -1)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // Written even when 0, so the key is present after the first save.
        parent["launchCount"] = JsonPrimitive(launchCount)
        parent["activitySessionCount"] = JsonPrimitive(activitySessionCount)
        parent["lastStopTime"] = JsonPrimitive(lastStopTime)
        parent["lastDestroyTime"] = JsonPrimitive(lastDestroyTime)
        // Leaving out the default -1 keeps the key absent, and doReadJson maps that absence back
        // to -1.
        JsonUtils.putIntIfDiffers(parent, "lastVersionCode", lastVersionCode, -1)
    }
}
