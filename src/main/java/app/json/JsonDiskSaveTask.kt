/*
 * Saves a JSON object to a file path. doInit encodes the object to text with JsonUtils and adds a
 * save task from FileTaskFactory as a child. The path is put into the task name at construction.
 */
package app.json

import kotlinx.serialization.json.JsonObject
import rs.core.file.FileTaskFactory
import rs.core.task.CompositeTask

abstract class JsonDiskSaveTask(private val path: String, private var json: JsonObject) : CompositeTask() {
    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    override fun doInit() {
        val text = JsonUtils.encodeOrNullLiteral(json)
        val task = FileTaskFactory.createSaveTask(path, text)
        add(task)
    }

    init {
        name = "JsonDiskSaveTask, path=$path"
    }
}
