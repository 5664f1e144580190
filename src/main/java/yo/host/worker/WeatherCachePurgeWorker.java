/*
 * Purges weather caches periodically in the background: enqueue registers unique periodic work,
 * and each run goes from startWork through Host.shared.loadModelAsync to startPurgeTask, which
 * starts a WeatherCachePurgeTask and reports success when its finish signal fires. The task field
 * is the shared state: it is non-null only while a purge belongs to this run, and cancellation
 * cancels and clears it so a late finish event sets no result.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import debug.DebugFlags;

import java.util.concurrent.TimeUnit;

import app.host.Host;

import app.analytics.Logger;

import app.weather4.WeatherCachePurgeTask;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;

import rs.core.task.TaskEvent;

import device.DeviceInfo;

public class WeatherCachePurgeWorker extends ListenableWorker {
    /**
     * Async task completer used to update state.
     */
    private CallbackToFutureAdapter.Completer completer;
    /**
     * Task used to purge weather caches
     */
    private WeatherCachePurgeTask task;

    public WeatherCachePurgeWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void enqueue(Context context) {
        Logger.log("WeatherCachePurgeWorker", "enqueue");
        long repeatInterval;
        TimeUnit timeUnit;
        WorkManager workManager;

        // Debug builds repeat every 45 minutes, others every 8 days; the empty Constraints builder
        // adds no conditions on network, charging or storage.
        repeatInterval = DebugFlags.isDebug ? 45 : 8;
        timeUnit = DebugFlags.isDebug ? TimeUnit.MINUTES : TimeUnit.DAYS;
        workManager = WorkManager.getInstance(context);

        // constraints
        Constraints constraints = new Constraints.Builder()
                .build();

        // configure weather cache purge worker
        String tag = "weather_cache";
        PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, repeatInterval, timeUnit)
                        .addTag(tag);
        PeriodicWorkRequest request =
                builder
                        .setConstraints(constraints)
                        .build();
        if (DeviceInfo.isWorkManagerAvailable()) {
            // KEEP leaves an existing "weather_cache" periodic work untouched, so repeated enqueue
            // calls keep its current schedule.
            workManager
                    .enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    /**
     * Clearing task before setting the result means a second finish event also returns early, so
     * the result is set at most once.
     */
    private void onPurgeFinished(TaskEvent event) {
        Logger.log("WeatherCachePurgeWorker", "finished");
        if (task == null) {
            // canceled
            return;
        }
        task = null;
        completer.set(ListenableWorker.Result.success());
    }

    private void attachCompleter(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        startPurgeTask();
    }

    private Object postAttach(CallbackToFutureAdapter.Completer completer) {
        Host.shared.loadModelAsync(() -> attachCompleter(completer));
        return this;
    }

    /**
     * Handle future completed.
     */
    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Logger.log("WeatherCachePurgeWorker", "onWorkerCancel");
        // Task is still null when the future is cancelled before the purge started, leaving
        // nothing to cancel.
        if (task == null) {
            return;
        }
        task.cancel();
        task = null;
    }

    private void startPurgeTask() {
        Logger.log("WeatherCachePurgeWorker", "startTask");
        task = new WeatherCachePurgeTask();
        // The listener is attached before start() so that a finish signalled during start is still
        // heard.
        task.onFinishSignal.addListener(event -> onPurgeFinished((TaskEvent) event));
        task.start();
    }


    @Override
    public ListenableFuture startWork() {
        Logger.log("WeatherCachePurgeWorker", "startWork");
        ListenableFuture future =
                CallbackToFutureAdapter.getFuture(completer -> postAttach(completer));
        future.addListener(() -> onFutureDone(future), HandlerExecutor.Companion.getInstance());
        return future;
    }
}
