package rs.core.file

/**
 * A task that writes text to the file at path.
 */
abstract class FileWriteTask(val path: String, val text: String) : FileTask()
