/*
 * Maps thread ids to their controllers under one lock, so registration and lookup can come from
 * any thread. Lookups for the calling thread return null when it has no controller, while the
 * require variants throw IllegalArgumentException instead.
 */
package rs.core.thread

object ThreadControllerRegistry {

    private val controllersByThreadId = HashMap<Long, ThreadController>()
    private val lock = Any()
    /**
     * Must be assigned before the first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainThreadController: ThreadController

    @JvmStatic
    fun getCurrentDeferrer(): Deferrer {
        return requireNotNull(getCurrentController()).taskQueue
    }

    @JvmStatic
    fun getCurrentController(): ThreadController? {
        return getController(Thread.currentThread())
    }

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized(lock) {
            // Registering a second controller for the same thread replaces the first.
            controllersByThreadId[thread.id] = controller
        }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(lock) {
            controllersByThreadId.remove(thread.id)
        }
    }

    fun getControllerByThreadId(id: Long): ThreadController? {
        synchronized(lock) {
            return controllersByThreadId[id]
        }
    }

    fun getController(thread: Thread): ThreadController? {
        return getControllerByThreadId(thread.id)
    }

    fun requireCurrentController(): ThreadController {
        return requireNotNull(getCurrentController())
    }
}
