package rs.lib.thread

import rs.core.thread.AbstractAndroidThreadController

/**
 * Controller of a renderer's GL thread; stop ends the thread, waiting for it to finish when asked.
 */
abstract class AbstractGLThreadController : AbstractAndroidThreadController() {
    abstract fun stop(wait: Boolean)
}
