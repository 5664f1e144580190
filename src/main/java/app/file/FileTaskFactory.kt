/*
 * Creates file read tasks from a path and write tasks from a path plus the bytes to save.
 */
package app.file

object FileTaskFactory {

    fun createReadTask(path: String): ClockLayoutBuilder {
        return FileReadTask(path)
    }

    fun createWriteTask(path: String, data: ByteArray): BinaryDataTask {
        return FileWriteTask(path, data)
    }
}
