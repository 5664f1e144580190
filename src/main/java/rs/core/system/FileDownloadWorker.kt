/*
 * Runs a FileDownloadTask as WorkManager work. buildRequest puts the URL and target directory into
 * the request, and startWork reads them back, starts the task and returns a future.
 * WorkerFinishCallback completes that future when the task finishes. The task is kept in
 * downloadTask so that both the finish callback and a stop from WorkManager can reach it. A stop
 * is passed to the main thread and cancels a running task, which then reports cancellation through
 * the same callback.
 */
package rs.core.system

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import platform.AppContext
import java.io.File
import java.util.concurrent.TimeUnit
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadTask
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent

class FileDownloadWorker(context: Context,
                            params: WorkerParameters
) : ListenableWorker(context, params) {

     /**
      * Assigned inside startWork before the task starts, so remoteCancelTask has to check
      * isInitialized first.
      */
     private lateinit var downloadTask: FileDownloadTask

     override fun onStopped() {
         val url = inputData.getString("url")
          print("FileDownloadWorker.onStopped(), future, url=" + url)
          // Posted to the main handler, so the cancel runs on the main thread rather than on the
          // thread WorkManager calls onStopped from.
          AppContext.mainHandler.post { remoteCancelTask() }
     }

    companion object {

         /**
          * Returns a builder so callers can add settings before building and enqueuing it. The
          * keys url and dirPath must match what startWork reads. With linear backoff, each retry
          * waits one hour times the attempt count: one hour, then two, then three.
          */
         fun buildRequest(
            url: String,
            dir: File
        ): OneTimeWorkRequest.Builder {

            // Build input data
            val inputData = Data.Builder()
                .putString("url", url)
                .putString("dirPath", dir.absolutePath)
                .build()

            // Constraints: require network
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Build request
            return OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    1,
                    TimeUnit.HOURS
                )
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val url = inputData.getString("url")
        print("FileDownloadWorker.startWork(), url=" + url)
        // A missing url or dirPath throws inside the resolver, which fails the returned future
        // with that exception. The string the resolver returns only labels the future.
        return CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->

            // --------------------------------
            // Read input data
            // --------------------------------
            val urlValue = inputData.getString("url") ?: throw IllegalArgumentException("URL is null")
            print("FileDownloadWorker.startWork(), future, url=" + urlValue)
            val dirPathValue = inputData.getString("dirPath") ?: throw IllegalArgumentException("DIR_PATH is null")
            val directory = DirectoryPath(dirPathValue)

            // --------------------------------
            // Create download task
            // --------------------------------
            val task = FileDownloadTask(urlValue, directory)
            // Stored before the callback is set and start is called, because WorkerFinishCallback
            // reads worker.downloadTask, and a finish inside start would otherwise find it unset.
            downloadTask = task

            task.onFinishCallback = WorkerFinishCallback(this, completer)

            downloadTask.start()

            "File download"

        }
    }


    private fun remoteCancelTask() {
        if (::downloadTask.isInitialized) {
            if (downloadTask.isRunning) {
                downloadTask.cancel()
            }
        }
    }

    /**
     * Called by the task when finished to complete the [CallbackToFutureAdapter.Completer].
     */
    class WorkerFinishCallback(
        private val worker: FileDownloadWorker,
        private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    ): Task2.FinishCallback {
        /**
         * Cancellation takes priority over any error. After that, an error chooses between retry
         * and failure, and only a finish with no error is success. For example, cancel sets
         * isCancelled before finish runs, so a stop from onStopped ends here as setCancelled.
         */
        override fun onFinish(event: TaskEvent) {
            val downloadTask = worker.downloadTask
            if (downloadTask.isCancelled) {
                completer.setCancelled()
                return
            }

            val error = downloadTask.error
            if (error != null) {
                // A lost connection is retried with the request's backoff; other errors fail the work.
                completer.set(if (error.errorId == "noConnection") ListenableWorker.Result.retry() else ListenableWorker.Result.failure())
                return
            }

            completer.set(ListenableWorker.Result.success())
        }
    }
}
