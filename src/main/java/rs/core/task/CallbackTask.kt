/*
 * Runs the callback synchronously on start, then marks itself done.
 */
package rs.core.task

class CallbackTask(private val callback: () -> Unit) : Task2() {
    override fun doStart() {
        callback.invoke()
        done()
    }
}
