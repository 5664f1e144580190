/*
 * Runs as a WorkManager job that loads a random landscape manifest with
 * DownloadRandomLandscapeManifestTask and then enqueues one file download per URL and directory
 * pair that the task produced. startWork wraps the task in a ListenableFuture, and the task's
 * finish callback settles it: cancellation gives a cancelled future, an error gives failure, and
 * success enqueues the downloads and then gives success. onStopped cancels the task on the main
 * thread. createRequestBuilder builds the request for this worker, which needs a connected
 * network.
 */
package yo.lib.mp.model.landscape

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import device.DeviceInfo
import java.util.concurrent.TimeUnit
import app.analytics.Logger
import rs.core.file.UrlAndDir
import rs.core.print
import rs.core.system.FileDownloadWorker
import rs.core.task.Task2
import rs.core.task.TaskEvent
import platform.AppContext
import runtime.Clock
import debug.DebugFlags

class DownloadRandomLandscapeWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Assigned only in startWork, so onStopped checks isInitialized before it uses the task.
     */
    private lateinit var compositeTask: DownloadRandomLandscapeManifestTask

    private fun createFileDownloadRequest(pair: UrlAndDir): OneTimeWorkRequest {
        val b = FileDownloadWorker.buildRequest(pair.url, pair.dir)
        val policy = BackoffPolicy.LINEAR
        // Failed downloads retry with linear backoff, so each attempt waits one more hour than the
        // last; the debug flag replaces this with 10-second steps.
        b.setBackoffCriteria(policy, 1, TimeUnit.HOURS)
        if (DebugFlags.isDebugTimeouts) {
            b.setBackoffCriteria(policy, 10, TimeUnit.SECONDS)
        }
        return b.build() as OneTimeWorkRequest
    }

    @Suppress("LocalVariableName")
    private fun onManifestLoadDone() {
        val compositeTask = compositeTask
        val _landscapeShortId = compositeTask.landscapeShortId
        // The task fills both values on success, and this runs only from the success branch of the
        // finish callback, so a null here throws IllegalStateException.
        checkNotNull(_landscapeShortId)
        val _downloadPairs = this.compositeTask.downloadPairs
        checkNotNull(_downloadPairs)
        val requestList = ArrayList<OneTimeWorkRequest>()
        for (pair in _downloadPairs) {
            val request: OneTimeWorkRequest = createFileDownloadRequest(pair)
            requestList.add(request)
        }
        val context = AppContext.instance.context
        if (DeviceInfo.isWorkManagerAvailable) {
            // beginWith on a list runs all requests as the first step of one chain; without
            // WorkManager nothing is enqueued, but the log line still gives the request count.
            WorkManager.getInstance(context).beginWith(requestList).enqueue()
        }
        print("enqueue landscape file downloads, landscapeId=$_landscapeShortId, requests.size=" + requestList.size)
    }

    override fun onStopped() {
        Clock.mainThread().post {
            // Skips cancel when startWork never ran or the task has already ended.
            if (::compositeTask.isInitialized && compositeTask.isRunning) {
                compositeTask.cancel()
            }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        val future = CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<Result> ->
            print("random-landscape DownloadRandomLandscapeWorker.startWork()")
            compositeTask = DownloadRandomLandscapeManifestTask()
            compositeTask.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(e: TaskEvent) {
                    val compositeTask = compositeTask
                    if (!compositeTask.isSuccess) {
                        val error = compositeTask.error
                        val cancelled = compositeTask.isCancelled
                        print("random-landscape error=$error, cancelled=$cancelled")
                    }
                    val compositeTask1 = compositeTask
                    // Cancellation is checked first, so it wins when the task is both cancelled
                    // and holds an error.
                    if (compositeTask1.isCancelled) {
                        completer.setCancelled()
                    } else if (compositeTask1.error != null) {
                        completer.set(Result.failure())
                    } else {
                        onManifestLoadDone()
                        completer.set(Result.success())
                    }
                }
            }
            // If start throws at once, the exception is logged and the job asks for a retry under
            // the request's backoff.
            try {
                compositeTask.start()
            } catch (e: Exception) {
                Logger.instance.recordException(e)
                completer.set(Result.retry())
            }
            "Random landscape download"
        }
        return future
    }

    companion object {
        fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            val emptyData = Data.Builder().build()
            // The job stays queued until a network connection exists, and a retry waits one more
            // hour for each attempt.
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val b = OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker::class.java)
            b.setConstraints(constraints)
            b.setInputData(emptyData)
            b.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
            return b
        }
    }
}
