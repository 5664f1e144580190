package rs.core.file

import rs.core.task.ScopedTask
import runtime.Clock

/**
 * A task that reads or writes a file in the background; a load keeps the text it read.
 */
abstract class FileTask : ScopedTask(Clock.taskScope()) {

    /**
     * A missing file is no error: the task ends with no text.
     */
    var isOptional = false

    var resultText: String? = null

    fun setResult(text: String?) {
        resultText = text
    }

    /**
     * Keeps the text read; the task finishes when the body returns.
     */
    fun complete(text: String?) {
        resultText = text
    }
}
