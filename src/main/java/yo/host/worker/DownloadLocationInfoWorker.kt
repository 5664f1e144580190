/*
 * Runs a WorkManager job that loads location info for a given resolved id and reports the outcome
 * once model saves have drained. download2 enqueues it as unique work named after the id with
 * KEEP, so a second request for an id already queued or running is dropped. startWork stores the
 * completer and waits for the host model before startLocationTask builds and starts a single
 * LocationInfoLoadTask. Its finish listener hands off to forwardFinish, which waits on
 * YoModel.saveWatcher before finishTask resolves the completer. onStopped cancels the task through
 * the clock.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import device.DeviceInfo
import app.host.Host
import app.location2.Location2
import app.location2.LocationInfoLoadTask
import app.analytics.Logger
import rs.core.print
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import runtime.Clock
import platform.ExecutionMode
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

/**
 * Downloads location info for an already resolved id from the server, past the cache
 * (LocationInfoLoadTask.setSkipServer), then completes after pending model saves finish.
 */
internal class DownloadLocationInfoWorker(
    appContext: Context,
    private val params: WorkerParameters
) :
    ListenableWorker(appContext, params) {
    /**
     * Held so that onStopped can cancel the running task; cleared there.
     */
    private var task: Task2? = null
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    fun startLocationTask() {
        val data = params.inputData
        // Both inputs are required: a missing resolvedId fails checkNotNull and a missing
        // clientItem throws, unlike the geo worker, which only reports it.
        val resolvedId = checkNotNull(data.getString("resolvedId"))
        val clientItem = data.getString("clientItem") ?: throw IllegalStateException("clientItem missing")

        val request = Location2(
            resolvedId
        )
        val isApp = Host.shared.applicationBackgroundMonitor.isInForeground()
        request.selected = isApp
        // "_w" is appended, so clientItem "x" labels the request "x_w".
        request.label = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        task.setSkipServer(true)
        this.task = task
        task.name += ", from DownloadLocationInfoWorker"
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                print("DownloadLocationInfoWorker.onFinish(), request=${task.getRequest()}")
                if (task.error != null) {
                    print("error=${task.error}")
                }
                // The listener removes itself so a later finish event cannot reach forwardFinish
                // again.
                task.onFinishSignal.remove(this)
                // On cancel nothing is forwarded, so finishTask and its setCancelled branch are
                // not reached from this path.
                if (task.isCancelled) {
                    return
                }
                forwardFinish(task)
            }
        })

        Logger.log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=${task.getRequest()}")
        task.start()
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val result = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer -> this.startWorkWith(completer) }
        return result
    }


    private fun startWorkWith(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
        Logger.log("DownloadGeoLocationInfoWorker.startWork()")
        this.completer =completer
        return Host.shared.loadModelAsync(object : ExecutionMode {
            override fun run() {
                this@DownloadLocationInfoWorker.startLocationTask()
            }
        })
    }

    override fun onStopped() {
        Logger.log("DownloadLocationInfoWorker.onStopped()")
        Clock.clock().post {
            // Cancels only a running task and then drops the reference; the post runs this through
            // Clock rather than on the calling thread.
            task?.let {
                if (it.isRunning) it.cancel()
                this.task = null
            }
        }
    }

    private fun forwardFinish(task: Task2) {
        Logger.log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")

        // Pending YoModel saves delay the result; finishTask runs once the watcher is vacant.
        YoModel.saveWatcher.whenVacant { finishTask(task, this) }
    }

    /**
     * Checks cancelled, then error, then success; an error gives retry, which is rescheduled with
     * exponential backoff from 5000 ms, roughly 5 s, 10 s, 20 s.
     */
    private fun finishTask(task: Task2, worker: DownloadLocationInfoWorker) {
        Logger.log("DownloadLocationInfoWorker, Host.onWorkFinished()")
        if (task.isCancelled) {
            worker.completer.setCancelled()
            return
        }
        if (task.error != null) {
            worker.completer.set(ListenableWorker.Result.retry())
            return
        }
        Logger.log("DownloadLocationInfoWorker, finish, success")
        worker.completer.set(ListenableWorker.Result.success())
    }

    companion object Scheduler {
        /**
         * The unique work name is the resolvedId itself, so jobs for different ids run side by
         * side, while KEEP ignores a new request for an id already enqueued or running.
         */
        fun download2(resolvedId: String, clientItem: String) {
            Logger.log("download(), resolvedId=${resolvedId}")
            val context = Host.shared.context

            val instance = WorkManager.getInstance(context)
            val data =
                Data.Builder()
                    .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // On devices without WorkManager nothing is enqueued.
            if (DeviceInfo.isWorkManagerAvailable) {
                instance.enqueueUniqueWork(resolvedId, ExistingWorkPolicy.KEEP, request)
            }
        }
    }
}
