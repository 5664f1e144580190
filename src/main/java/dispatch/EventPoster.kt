package dispatch

import platform.ExecutionMode

/** Posts work to run later on the thread that the poster stands for. */
interface EventPoster {
    fun postLambda(lambda: () -> Unit)

    fun postRunnable(runnable: ExecutionMode)
}
