package yo.lib.mp.model.landscape

import app.json.JsonUtils
import app.time.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.core.event.ActionSignal
import yo.lib.mp.model.LandscapeManager

/**
 * The landscape "#random" stands for: the current one is shown for a day; the next one is
 * downloaded in the background (DownloadRandomLandscapeManifestTask reports it with onNextReady)
 * and replaces the current one the first time it is seen after the day has passed.
 */
open class RandomLandscapeController(private val manager: LandscapeManager) {
    /** Emitted when the current landscape is replaced by the next one. */
    val onSwitch = ActionSignal()

    private var currentIdValue: String? = null

    val currentId: String
        get() = currentIdValue ?: manager.defaultLandscapeId

    var nextId: String? = null
        private set

    /** The landscapes shown before the current one, newest first. */
    val historyList = ArrayList<String>()

    /** How many times the landscape was switched, sent to the server with each new pick. */
    var counter = 0
        private set

    /** When the current landscape was first seen (GMT ms), 0 while it has not been. */
    private var seenTimestamp = 0L

    val isCurrentExpired: Boolean
        get() = seenTimestamp == 0L || TimeUtils.now() - seenTimestamp >= SHOW_DURATION_MS

    fun readJson() {
        val json = JsonUtils.getObject(manager.repo.optionsJson, "random") ?: return
        currentIdValue = JsonUtils.getString(json, "currentId")
        nextId = JsonUtils.getString(json, "nextId")
        counter = JsonUtils.getInt(json, "counter", 0)
        seenTimestamp = JsonUtils.getLong(json, "seenTimestamp", 0L)
        historyList.clear()
        JsonUtils.getArray(json, "history")?.forEach { historyList.add((it as JsonPrimitive).content) }
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "currentId", currentIdValue)
        JsonUtils.putString(map, "nextId", nextId)
        JsonUtils.putInt(map, "counter", counter)
        JsonUtils.putLong(map, "seenTimestamp", seenTimestamp)
        JsonUtils.putArray(map, "history", JsonArray(historyList.map { JsonPrimitive(it) }))
        json["random"] = JsonObject(map)
    }

    fun start() {
        if (nextId == null) scheduleNextDownload(0L)
    }

    fun afterYoModelLoaded() {
        if (nextId == null) scheduleNextDownload(0L)
    }

    /** The next landscape is downloaded and can be shown. */
    fun onNextReady(id: String) {
        if (nextId == id) return
        nextId = id
        manager.invalidate()
    }

    /**
     * The random landscape is on screen: an expired one (never seen, or seen a day ago) gives way to
     * the next one once that is downloaded, as the organizer's Random tile shows it; else its day
     * starts now, if it had not.
     */
    fun seeCurrent() {
        val next = nextId
        if (next == null || !isCurrentExpired) {
            if (seenTimestamp == 0L) {
                seenTimestamp = TimeUtils.now()
                manager.invalidate()
            }
            return
        }
        historyList.add(0, currentId)
        while (historyList.size > HISTORY_SIZE) historyList.removeAt(historyList.size - 1)
        currentIdValue = next
        nextId = null
        counter++
        seenTimestamp = TimeUtils.now()
        manager.invalidate()
        onSwitch.emit()
        scheduleNextDownload(0L)
    }

    private fun scheduleNextDownload(millis: Long) {
        doScheduleNextDownload(millis)
    }

    /** The platform runs the download (a background worker on Android); here nothing is scheduled. */
    protected open fun doScheduleNextDownload(millis: Long) {
    }

    companion object {
        const val SHOW_DURATION_MS = 24 * 60 * 60 * 1000L
        const val HISTORY_SIZE = 10
    }
}
