/*
 * Base for tasks that carry a byte array and run in Clock.taskScope().
 */
package app.file

import runtime.Clock
import rs.core.task.ScopedTask

abstract class BinaryDataTask(data: ByteArray) : ScopedTask(Clock.taskScope()) {

    val data: ByteArray = data
}
