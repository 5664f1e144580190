/*
 * Runs a WorkManager job that waits for the host model to load, asks the temperature leap
 * controller to run its check, then reports success. startWork wraps the asynchronous load in a
 * future. The completer is stored on the worker inside the load callback and set after the check.
 * A completion listener runs on the handler executor.
 */
package yo.notification.temperatureleap

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import debug.DebugFlags
import platform.ExecutionMode
import com.google.common.util.concurrent.ListenableFuture
import app.host.Host
import app.analytics.Logger
import yo.host.worker.HandlerExecutor

internal class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Assigned inside the load callback before completeWithSuccess reads it; reading it before
     * that assignment would throw as uninitialized.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        Logger.info("temperatureleap.NotificationWorker", "startWork")
        val worker = this
        // The resolver's return value, here whatever loadModelAsync returns, serves only as the
        // future's debug label in CallbackToFutureAdapter.
        val future = CallbackToFutureAdapter.getFuture<Result> { completer -> startWorkAsync(worker, completer) }
        future.addListener(CompletionListener(), HandlerExecutor.getInstance())
        return future
    }

    private fun startWorkAsync(worker: NotificationWorker, completer: CallbackToFutureAdapter.Completer<Result>): Any? {
        return Host.shared.loadModelAsync(object : ExecutionMode {
            override fun run() {
                worker.myCompleter = completer
                if (DebugFlags.toastEnabled) {
                    Toast.makeText(
                        worker.applicationContext,
                        "Tomorrow temperature check ...",
                        Toast.LENGTH_LONG
                    ).show()
                }
                worker.completeWithSuccess()
            }
        })
    }

    /**
     * The check runs before the completer is set, and success is reported whatever it finds;
     * nothing here sets failure or retry.
     */
    private fun completeWithSuccess() {
        Host.shared.temperatureLeapNotificationController.performTemperatureLeapCheck()
        myCompleter.set(Result.success())
    }
}
