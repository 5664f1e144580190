/*
 * Schedules and runs the showcase version check: enqueue registers a periodic run that needs a
 * connected network, scheduleCheck a delayed one-time run. Each run goes from startWork through
 * Host.shared.loadModelAsync to checkForUpdates, which requests a showcase load and listens for
 * its end. onShowcaseLoaded turns the load result into retry on error or success otherwise, and on
 * success may enqueue CheckNewLandscapesWorker once its next check time has come. The
 * onLoadFinished field links the listener added for a run to its removal on completion or
 * cancellation.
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

import app.time.TimeUtils;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.ExistingWorkPolicy;

import rs.core.event.ObjectEventListener;
import rs.core.task.Task2;

import device.DeviceInfo;

import yo.core.options.AppOptions;
import yo.core.options.GeneralOptions;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;

/**
 * Checks showcase version on the server asynchronously.
 */
public class CheckShowcaseVersionWorker extends ListenableWorker {

    /**
     * This run's listener of the showcase load; removed when the load has ended the work or the
     * work is cancelled, so that a later load runs nothing of this worker.
     */
    private ObjectEventListener<Object> onLoadFinished;

    public CheckShowcaseVersionWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Starts version check task.
     */
    private void checkForUpdates(CallbackToFutureAdapter.Completer completer) {
        Logger.log("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        // If a load is already in progress this run does not wait for it; it succeeds at once and
        // leaves the outcome to that load.
        if (showcaseRepo.isShowcaseLoading()) {
            Logger.log("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
            return;
        }
        showcaseRepo.requestLoadShowcaseTask(true);
        // The listener is built per run because it captures this run's completer.
        onLoadFinished = event -> onShowcaseLoaded(completer, (Task2) event);
        showcaseRepo.onShowcaseLoadFinished.addListener(onLoadFinished);
    }

    public static void enqueue(Context context) {
        Logger.log("CheckShowcaseVersionWorker", "enqueue");
        long repeatInterval;
        TimeUnit timeUnit;
        WorkManager workManager;

        // Debug builds repeat every 60 minutes, others every 25 hours.
        repeatInterval = DebugFlags.isDebug ? 60 : 25;
        timeUnit = DebugFlags.isDebug ? TimeUnit.MINUTES : TimeUnit.HOURS;
        workManager = WorkManager.getInstance(context);

        // constraints
        Constraints constraints =
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // configure check version worker
        String tag = "showcase";
        PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, repeatInterval, timeUnit)
                        .addTag(tag);
        PeriodicWorkRequest request =
                builder
                        .setConstraints(constraints)
                        .build();
        if (DeviceInfo.isWorkManagerAvailable()) {
            // KEEP leaves an already registered "showcase" periodic work in place, so calling
            // enqueue again does not reset its schedule.
            workManager
                    .enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
        }
    }

    public static void scheduleCheck(long delayMs, Context context) {
        WorkManager workManager;
        String tag;
        workManager = WorkManager.getInstance(context);

        // configure check version worker
        tag = "showcase_once";
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                        .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                        .build();
        if (DeviceInfo.isWorkManagerAvailable()) {
            // REPLACE cancels any one-time check already pending under "showcase_once" and restarts it
            // with the new delay.
            workManager.beginUniqueWork(tag, ExistingWorkPolicy.REPLACE, request)
                    .enqueue();
        }
    }

    /**
     * A cancelled load task is ignored, leaving the listener attached and no result set. An error
     * returns retry, so WorkManager runs the work again under its backoff policy; only a load
     * without error reaches the new-landscapes scheduling.
     */
    private void onShowcaseLoaded(CallbackToFutureAdapter.Completer completer, Task2 task) {
        if (task.isCancelled()) {
            return;
        }
        YoModel.INSTANCE.getShowcaseRepo().onShowcaseLoadFinished.remove(onLoadFinished);
        Logger.log("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        if (task.getError() != null) {
            completer.set(ListenableWorker.Result.retry());
            return;
        }

        scheduleNewLandscapesCheck();
        completer.set(ListenableWorker.Result.success());
    }

    private void runCheck(CallbackToFutureAdapter.Completer completer) {
        checkForUpdates(completer);
    }


    private Object postCheck(CallbackToFutureAdapter.Completer completer) {
        Host.shared.loadModelAsync(() -> runCheck(completer));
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
        Logger.log("CheckShowcaseVersionWorker", "onWorkerCancel");
        // onLoadFinished is still null when the work is cancelled before checkForUpdates added a
        // listener, or when a load was already running.
        if (onLoadFinished != null) {
            YoModel.INSTANCE.getShowcaseRepo().onShowcaseLoadFinished.remove(onLoadFinished);
        }

    }

    /**
     * Enqueues the new landscapes check once its scheduled time has come.
     */
    private void scheduleNewLandscapesCheck() {
        // Returns before reading or writing the stored check time when AppOptions says the check
        // is to be skipped.
        if (AppOptions.shouldSkipNewLandscapesCheck()) {
            return;
        }
        long now = TimeUtils.now();
        long period = AppOptions.getNextNewLandscapesCheckTime();
        // Worked case: on the first call the stored time is 0, so it becomes now plus the
        // interval; a normal install then has waitTill later than now and enqueues nothing, while
        // a debug build or an install version code below 644 sets waitTill to now and enqueues at
        // once.
        if (period == 0) {
            period = now + AppOptions.newLandscapesCheckInterval;
            AppOptions.setNextNewLandscapesCheckTime(period);
        }
        long waitTill;
        if (DebugFlags.isDebug || GeneralOptions.instance.getInstallVersionCodeValue() < 644) {
            // debug or installed before version code 644
            waitTill = now;
        } else {
            waitTill = period;
        }
        if (now >= waitTill) {
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }

    @Override
    public ListenableFuture startWork() {
        Logger.log("CheckShowcaseVersionWorker", "startWork");

        ListenableFuture future = CallbackToFutureAdapter.getFuture(
                completer -> postCheck(completer));
        future.addListener(() -> onFutureDone(future), HandlerExecutor.Companion.getInstance());
        return future;
    }
}
