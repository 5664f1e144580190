package yo.core.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A node of the options tree: it reads and writes its own keys (doReadJson/doWriteJson) and each
 * child under the child's name. A change anywhere marks the root changed.
 */
abstract class OptionsBase(val name: String) {
    var parent: OptionsBase? = null
        private set
    val children = ArrayList<OptionsBase>()

    fun addChild(child: OptionsBase) {
        child.parent = this
        children.add(child)
    }

    open fun invalidate() {
        parent?.invalidate()
    }

    /** Marks the tree changed; the setter stores its value after this, and the root announces it later (Options). */
    open fun markChanged() {
        parent?.markChanged()
    }

    fun invalidateOnChange(oldValue: Any?, newValue: Any?) {
        if (oldValue != newValue) {
            markChanged()
        }
    }

    fun readJson(json: JsonObject?) {
        doReadJson(json)
        for (child in children) {
            child.readJson(JsonUtils.getObject(json, child.name))
        }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        doWriteJson(parent)
        for (child in children) {
            val map = LinkedHashMap<String, JsonElement>()
            child.writeJson(map)
            if (map.isNotEmpty()) {
                parent[child.name] = JsonObject(map)
            }
        }
    }

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }
}
