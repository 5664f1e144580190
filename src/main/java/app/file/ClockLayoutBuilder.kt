package app.file

import rs.core.task.ScopedTask
import runtime.Clock

/**
 * A task that reads bytes in the background and keeps them once read (the base of FileReadTask).
 */
abstract class ClockLayoutBuilder : ScopedTask(Clock.taskScope()) {

    var bytes: ByteArray? = null
        private set

    protected fun onBytesLoaded(bytes: ByteArray?) {
        this.bytes = bytes
    }
}
