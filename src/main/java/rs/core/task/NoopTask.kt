/*
 * Start does nothing and never calls done itself; options is ignored.
 */
package rs.core.task

class NoopTask(options: Options? = null) : Task2() {
    override fun doStart() {
    }

    interface Options
}
