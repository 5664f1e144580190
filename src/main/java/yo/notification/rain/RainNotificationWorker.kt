package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import debug.DebugFlags
import app.host.Host
import app.analytics.Logger

class RainNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {

    // Host makes the controller when it loads; the work may start in a process Host has not loaded yet.
    private val controller by lazy { Host.instance.rainNotificationController }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Logger.info(TAG, "startWork")
        if (DebugFlags.RAIN_NOTIFICATION_SHOW_TOAST) {
            Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }

        // The check runs once the host model has loaded; isChecking is cleared after, even though
        // the result never reports a failure.
        return CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            Host.instance.loadModelAsync {
                controller.checkForRain()
                completer.set(ListenableWorker.Result.success())
                controller.isChecking = false
            }
            this
        }
    }

    companion object {
        private const val TAG = "RainCheckWorker"
    }
}
