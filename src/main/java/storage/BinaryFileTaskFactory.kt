package storage

import java.io.File
import java.io.IOException
import rs.core.RsError
import rs.core.task.ScopedTask
import rs.core.task.Task2
import runtime.Clock

/**
 * Makes the tasks that write bytes to a file (a landscape's photo, mask, depth map) off the main
 * thread.
 */
object BinaryFileTaskFactory {
    val instance: BinaryFileTaskFactory
        get() = this

    fun createSaveTask(path: String, data: ByteArray): Task2 = BinaryFileSaveTask(path, data)

    private class BinaryFileSaveTask(val path: String, val data: ByteArray) : ScopedTask(Clock.scope()) {
        init {
            name = "BinaryFileSaveTask, path=$path"
        }

        override fun doRun() {
            try {
                val file = File(path)
                file.parentFile?.mkdirs()
                file.writeBytes(data)
            } catch (e: IOException) {
                errorFinish(RsError("error", "Can not write $path", e.message))
            }
        }
    }
}
