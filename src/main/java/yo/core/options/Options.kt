package yo.core.options

import app.json.JsonUtils
import app.model.StoreConfig
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import rs.core.task.CallbackTask
import rs.core.task.Task2
import runtime.Clock
import java.io.File

/**
 * Root of the options tree. A change below marks it changed and is announced (onChange) once its
 * value is stored: at once by invalidate(), which a setter calls after storing; a setter that marks
 * the change before it stores the value (invalidateOnChange) is announced from the UI thread's next
 * turn, or before that by apply() or save().
 * save() writes the whole tree as JSON to [file], apply() only once something changed; load() reads
 * it back.
 */
open class Options : OptionsBase("options") {
    val onChange = ActionSignal()

    /** Emitted with onChange (the options as its event), for listeners that take an event object. */
    val changeEvent = FunctionSignal()

    /** Save tasks as they start (TaskEvent): save() writes the file in one, which YoModelSaveWatcher waits on. */
    val onSaveStart = FunctionSignal()
    var isChanged = false
        private set
    var file: File? = null

    /** The JSON last read from [file], keys the tree doesn't know included; null until then. */
    var json: JsonObject? = null
        private set

    /** Reads the options file; null once the options are loaded. */
    var loadTask: Task2? = CallbackTask {
        load()
        loadTask = null
    }
        private set

    /** True once the options file was read (the load task has run). */
    val isLoaded: Boolean
        get() = loadTask == null

    private var isChangeAnnounced = true

    override fun invalidate() {
        markChanged()
        announceChange()
    }

    override fun markChanged() {
        isChanged = true
        if (isChangeAnnounced) {
            isChangeAnnounced = false
            Clock.uiThread().post(::announceChange)
        }
    }

    private fun announceChange() {
        if (isChangeAnnounced) {
            return
        }
        isChangeAnnounced = true
        onChange.emit()
        changeEvent.emit(this)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonObject(map)
    }

    fun load() {
        val f = file ?: return
        // With no file yet (first launch) the options take their JSON defaults.
        json = if (f.exists()) JsonUtils.parseObjectSafe(f.readText()) else null
        readJson(json)
        isChanged = false
        isChangeAnnounced = true
    }

    fun apply() {
        if (isChanged) {
            save()
        }
    }

    fun save() {
        announceChange()
        val task = CallbackTask {
            val f = file
            if (f != null) {
                f.parentFile?.mkdirs()
                f.writeText(JsonUtils.encodeToString(toJson()))
            }
        }
        task.onStartSignal.connectFunction(onSaveStart::emit)
        task.start()
        isChanged = false
    }

    companion object {
        /** The app's one options tree: the one YoModel.options reads (StoreConfig holds it). */
        @JvmStatic
        val root: Options
            get() = StoreConfig.getOptions()
    }
}
