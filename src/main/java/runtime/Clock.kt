/*
 * Gathers the app's time and thread helpers in one object. Most members are aliases that delegate
 * to a few cores: now() reads the system clock, getMainThreadController() and current() read the
 * thread controller registry, and backgroundScope runs background coroutines. getUniqueSuffix
 * holds the only mutable state, lastUniqueMs, and serializes access with the object's lock.
 * @JvmStatic exposes each member as a static for Java callers.
 */
package runtime

import app.time.NativeCalendarWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import rs.core.thread.ThreadController
import rs.core.thread.ThreadControllerRegistry
import java.text.NumberFormat
import java.util.Calendar

/**
 * The app's clock and the way to its threads: the time now, the main thread's controller (the
 * clock thread), the controller of the calling thread, and the scope that background tasks run in.
 */
object Clock {

    /**
     * A SupervisorJob lets one failed background task end without cancelling its siblings;
     * Dispatchers.IO runs the tasks on the shared pool meant for blocking work.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The last value handed out by getUniqueSuffix; it is read and written only inside that
     * synchronized method.
     */
    private var lastUniqueMs = 0L

    // ========== time ==========

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    /**
     * Whether the main thread is blocked waiting on another thread (a sync to the main thread then
     * could not finish). This clock never blocks the main thread.
     */
    @JvmStatic
    fun isChecking(): Boolean = false

    /**
     * Property form of now(); like each time alias below, it reads the system clock afresh on
     * every access.
     */
    @JvmStatic
    val now: Long
        get() = now()

    @JvmStatic
    fun currentTimeMs(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun nowMillis(): Long = now()

    @JvmStatic
    fun nowMs(): Long = now()

    @JvmStatic
    fun millis(): Long = now()

    @JvmStatic
    fun timestamp(): Long = now()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    val currentTime: Long
        get() = now()

    @JvmStatic
    fun getTime(): Long = now()

    @JvmStatic
    fun systemTime(): Long = now()

    @JvmStatic
    val time: Long
        /**
         * Renamed on the JVM because the default getter name getTime would clash with the
         * getTime() function above.
         */
        @JvmName("timeValue") get() = now()

    /**
     * Each call wraps a new Calendar, in the default time zone and locale and set to the current
     * time, so callers never share one; handler, timer and alternateCalendar return such fresh
     * instances too.
     */
    @JvmStatic
    fun calendar(): NativeCalendarWrapper = NativeCalendarWrapper(Calendar.getInstance())

    /**
     * A new calendar for a thread controller's own use.
     */
    @JvmStatic
    fun handler(): NativeCalendarWrapper = calendar()

    @JvmStatic
    fun timer(): NativeCalendarWrapper = calendar()

    @JvmStatic
    fun alternateCalendar(): NativeCalendarWrapper = calendar()

    /**
     * A suffix no earlier call returned: the time in ms, moved on past the last one given.
     */
    @JvmStatic
    @Synchronized
    fun getUniqueSuffix(): String {
        // Moves past the last value when the clock has not advanced or has gone backwards: two
        // calls within millisecond 1000 return "1000" then "1001", and a third call at 1000
        // returns "1002".
        var ms = now()
        if (ms <= lastUniqueMs) {
            ms = lastUniqueMs + 1
        }
        lastUniqueMs = ms
        return ms.toString()
    }

    @JvmStatic
    fun format(count: Long): String = NumberFormat.getIntegerInstance().format(count)

    @JvmStatic
    fun formatCount(count: Long): String = format(count)

    @JvmStatic
    fun formatCount(count: Int): String = format(count.toLong())

    // ========== threads ==========

    @JvmStatic
    fun getMainThreadController(): ThreadController = ThreadControllerRegistry.mainThreadController

    @JvmStatic
    fun mainThreadController(): ThreadController = getMainThreadController()

    @JvmStatic
    val mainThread: ThreadController
        get() = getMainThreadController()

    @JvmStatic
    @JvmName("mainThreadFn")
    fun mainThread(): ThreadController = getMainThreadController()

    /**
     * Renamed on the JVM so it does not clash with getMainThread, the getter of the mainThread
     * property above.
     */
    @JvmStatic
    @JvmName("getMainThreadFn")
    fun getMainThread(): ThreadController = getMainThreadController()

    @JvmStatic
    fun uiThread(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getMainExecutor(): ThreadController = getMainThreadController()

    @JvmStatic
    fun scheduler(): ThreadController = getMainThreadController()

    @JvmStatic
    fun executor(): ThreadController = getMainThreadController()

    @JvmStatic
    fun clock(): ThreadController = getMainThreadController()

    @JvmStatic
    val dispatcher: ThreadController
        /**
         * The getter is renamed because getDispatcher would clash with the getDispatcher()
         * function further down.
         */
        @JvmName("dispatcherValue") get() = getMainThreadController()

    @JvmStatic
    @JvmName("dispatcherFn")
    fun dispatcher(): ThreadController = getMainThreadController()

    @JvmStatic
    val instance: ThreadController
        get() = getMainThreadController()

    @JvmStatic
    @JvmName("instanceFn")
    fun instance(): ThreadController = getMainThreadController()

    /**
     * Renamed to avoid a clash with getInstance, the JVM getter of the instance property.
     */
    @JvmStatic
    @JvmName("getInstanceFn")
    fun getInstance(): ThreadController = getMainThreadController()

    @JvmStatic
    fun get(): ThreadController = getMainThreadController()

    @JvmStatic
    val utility: ThreadController
        get() = getMainThreadController()

    /**
     * The controller of the calling thread, or null when the thread has none.
     */
    @JvmStatic
    fun current(): ThreadController? = ThreadControllerRegistry.getCurrentController()

    /**
     * These aliases keep current()'s null result for a thread without a controller, unlike the
     * default and main aliases, whose type is non-null.
     */
    @JvmStatic
    fun getCurrentController(): ThreadController? = current()

    @JvmStatic
    fun currentController(): ThreadController? = current()

    @JvmStatic
    fun currentThreadController(): ThreadController? = current()

    @JvmStatic
    fun currentThread(): ThreadController? = current()

    @JvmStatic
    fun currentThreadHostOrNull(): ThreadController? = current()

    @JvmStatic
    fun threadControllerOrNull(): ThreadController? = current()

    @JvmStatic
    fun currentThreadHost(): ThreadController? = current()

    @JvmStatic
    fun getCurrentThread(): ThreadController? = current()

    @JvmStatic
    fun defaultThread(): ThreadController = getMainThreadController()

    @JvmStatic
    fun defaultThreadController(): ThreadController = getMainThreadController()

    @JvmStatic
    fun defaultController(): ThreadController = getMainThreadController()

    @JvmStatic
    fun defaultThreadHost(): ThreadController = getMainThreadController()

    @JvmStatic
    fun main(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getMain(): ThreadController = getMainThreadController()

    @JvmStatic
    fun getDispatcher(): ThreadController = getMainThreadController()

    /**
     * The clock thread: the main thread, whichever thread asks (a GL or worker thread posts to it
     * and checks against it).
     */
    @JvmStatic
    fun threadController(): ThreadController = getMainThreadController()

    @JvmStatic
    val threadController: ThreadController
        get() = threadController()

    /**
     * Renamed because the threadController property's getter already takes the JVM name
     * getThreadController.
     */
    @JvmStatic
    @JvmName("getThreadControllerFn")
    fun getThreadController(): ThreadController = threadController()

    @JvmStatic
    fun thread(): ThreadController = threadController()

    @JvmStatic
    fun getThread(): ThreadController = threadController()

    /**
     * Follows threadHost, not the main controller, so on a thread with its own controller it
     * returns that controller.
     */
    @JvmStatic
    fun threadChecker(): ThreadController = threadHost()

    /**
     * The controller of the calling thread, else the main one.
     */
    @JvmStatic
    fun threadHost(): ThreadController = current() ?: getMainThreadController()

    @JvmStatic
    val threadHost: ThreadController
        get() = threadHost()

    /**
     * Renamed for the same clash, here with the getter of the threadHost property.
     */
    @JvmStatic
    @JvmName("getThreadHostFn")
    fun getThreadHost(): ThreadController = threadHost()

    @JvmStatic
    fun threadName(): String = Thread.currentThread().name

    @JvmStatic
    fun currentThreadName(): String = threadName()

    @JvmStatic
    fun threadId(): Long = Thread.currentThread().id

    // ========== background work ==========

    @JvmStatic
    fun scope(): CoroutineScope = backgroundScope

    /**
     * This and the other scope accessors below return the same backgroundScope object, so tasks
     * launched through any of them share one supervisor job.
     */
    @JvmStatic
    fun defaultScope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun taskScope(): CoroutineScope = backgroundScope

    @JvmStatic
    fun taskContext(): CoroutineScope = backgroundScope

    @JvmStatic
    fun taskThread(): CoroutineScope = backgroundScope

    @JvmStatic
    fun workerThread(): CoroutineScope = backgroundScope

    @JvmStatic
    fun workContext(): CoroutineScope = backgroundScope

    @JvmStatic
    val coroutineContextBase: CoroutineScope
        get() = backgroundScope

    @JvmStatic
    val backgroundThread: CoroutineScope
        get() = backgroundScope

    @JvmStatic
    fun getWorkerThread(): CoroutineScope = backgroundScope

    /**
     * Returns the shared background scope whichever coroutine calls it, not the caller's own
     * context.
     */
    @JvmStatic
    fun currentCoroutineContext(): CoroutineScope = backgroundScope

    @JvmStatic
    fun getWorkerThreadController(): CoroutineScope = backgroundScope

    /**
     * For tasks whose body must run on the main thread.
     */
    @JvmStatic
    val mainDispatcher: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
}
