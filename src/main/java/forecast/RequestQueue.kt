/*
 * Starts each tile request on a JobRunner and forwards it to the registered RequestCallback once
 * the request signals onFinish, unless the queue is stopped. enqueue attaches the finish listener
 * before starting the job, so a request that finishes at once is still forwarded.
 */
package forecast

import app.tile.TileResult
import java.util.concurrent.atomic.AtomicInteger

class RequestQueue {
    private var listener: RequestCallback? = null
    private var ready = false
    private var stopped = false
    private val jobRunner = JobRunner()
    private val mutex = AtomicInteger(0)

    fun send(request: TileResult) {
        if (stopped) return
        request.setDeferFrame(true)
        // With no listener set, a finished request is dropped without notice.
        listener?.onRequestReady(request)
    }

    fun setListener(listener: RequestCallback?) {
        this.listener = listener
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun enqueue(request: TileResult) {
        mutex.incrementAndGet()
        request.onFinish.add { send(request) }
        jobRunner.runJob { request.performRequest() }
    }

    fun interface RequestCallback {
        fun onRequestReady(request: TileResult)
    }

    companion object {

    }
}
