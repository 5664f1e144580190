/*
 * Creates text load and save tasks for a file path.
 */
package rs.core.file

object FileTaskFactory {

    val instance: FileTaskFactory
        get() = this

    fun createLoadTask(path: String): FileTask = TextDiskLoadTask(path)

    fun createSaveTask(path: String, text: String): FileWriteTask = TextDiskSaveTask(path, text)
}
