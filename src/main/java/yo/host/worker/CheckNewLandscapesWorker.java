/*
 * Runs a one-time background check for landscapes or landscape groups marked new but not yet
 * notified. startWork creates a future whose completer reaches attachCompleter through the
 * Host.shared.loadModelAsync callback; attachCompleter stores it and starts a showcase database
 * read, with onReadFinished listening. When a read finishes and the showcase model reports loaded,
 * completeIfLoaded detaches the listener, runs checkNewLandscapes and marks the work successful.
 * If the future is cancelled first, onWorkerCancel only detaches the listener.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import app.host.Host;

import app.analytics.Logger;

import app.time.TimeUtils;

import app.thread.ThreadGuard;

import runtime.Clock;

import androidx.work.WorkManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.analytics.Analytics2;

import rs.core.event.ObjectEventListener;
import rs.core.task.Task2;

import device.DeviceInfo;

import yo.core.options.AppOptions;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Async task completer used to update state.
     */
    private CallbackToFutureAdapter.Completer completer;

    /**
     * This worker's listener of the showcase read; removed when the work ends, so that a later
     * read runs no check of this worker.
     */
    private final ObjectEventListener<Object> onReadFinished = event -> onShowcaseLoaded((Task2) event);

    public CheckNewLandscapesWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Does nothing while the showcase is not loaded, so the work stays pending until a later
     * read-finished event finds it loaded; the listener is removed before the check so a further
     * read event cannot run the check or set the result again.
     */
    private void completeIfLoaded() {
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        ShowcaseModel showcase = showcaseRepo.getShowcaseModel();
        if (!showcase.isLoaded()) {
            return;
        }
        showcaseRepo.onReadShowcaseFinished.remove(onReadFinished);
        checkNewLandscapes();
        completer.set(ListenableWorker.Result.success());
        Logger.log("CheckNewLandscapesWorker", "finished");
    }

    /**
     * Enqueues unique work named "show_whats_new" with KEEP, so while such work is still pending
     * or running a new request is dropped; when DeviceInfo.isWorkManagerAvailable() is false the
     * built request is discarded and nothing is scheduled.
     */
    public static void enqueue(Context context) {
        Logger.log("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request =  new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class)
                .build();
        if (DeviceInfo.isWorkManagerAvailable()) {
            workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request)
                    .enqueue();
        }
    }

    private void onShowcaseLoaded(Task2 task) {
        completeIfLoaded();
    }

    /**
     * The completer is stored before the read starts, so completeIfLoaded always has it when a
     * read-finished event arrives.
     */
    private void attachCompleter(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        loadShowcase();
    }

    /**
     * The object returned here is used by CallbackToFutureAdapter only as the future's debug tag;
     * the actual work begins later in the loadModelAsync callback.
     */
    private Object postAttach(CallbackToFutureAdapter.Completer completer) {
        Host.shared.loadModelAsync(() -> attachCompleter(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel(future);
        }
    }

    private void onWorkerCancel(ListenableFuture future) {
        Logger.log("CheckNewLandscapesWorker", "onWorkerCancel");
        YoModel.INSTANCE.getShowcaseRepo().onReadShowcaseFinished.remove(onReadFinished);
    }


    /**
     * Checks whether the loaded groups contain new landscapes or groups that were not notified yet,
     * and marks the notification as pending when they do.
     */
    private void checkNewLandscapes() {
        Clock.getInstance().update();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        ShowcaseModel showcase = showcaseRepo.getShowcaseModel();
        long ms = System.currentTimeMillis();
        boolean hasNew = false;
        // Stops at the first hit: a group whose local model is new and not notified, or a
        // landscape in a group's server list whose LandscapeInfo is new and not notified. The
        // inner break only leaves the landscape loop, so hasNew is tested again below to leave the
        // group loop.
        for (int i = 0; i < showcase.getGroups().size(); i++) {
            GroupModel group = showcase.getGroups().get(i);
            LocalGroupModel groupLocal = group.getLocalModel();
            if (groupLocal.isNew && !groupLocal.isNotified) {
                // group is new and not notified
                hasNew = true;
                break;
            }

            // Comparing the string form of the id works whatever type getGroupId returns; the
            // group-level check above still applies to this group.
            if ("13".equals("" + group.getGroupId())) {
                // landscapes of group 13 are not checked
                continue;
            }

            int n = group.serverModel.landscapes.size();
            for (int j = 0; j < n; j++) {
                String serverId = Integer.toString(group.serverModel.landscapes.get(j).id);
                String id = LandscapeServer.resolveFenneRenId(serverId);
                LandscapeInfo info = LandscapeInfoCollection.getOrNull(id);
                // Server landscapes with no local LandscapeInfo carry no new or notified flags and
                // are skipped.
                if (info == null) {
                    continue;
                }
                boolean isNew = info.isNew();
                boolean isNotified = info.isNotified();
                if (isNew && !isNotified) {
                    hasNew = true;
                    break;
                }
            }
            if (hasNew) break;
        }
        Logger.logFormat("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - ms);
        Map<String, String> map = new HashMap<>();
        map.put("have_new", Boolean.toString(hasNew));
        Analytics2.logEvent("new_landscapes_check", map);
        if (hasNew) {
            AppOptions.setNewLandscapesNotificationPending(true);
            Analytics2.logEvent("new_landscapes_notif_pending", null);
        }
        // The next check time is pushed forward on every run, whether or not anything new was
        // found; for example with now 1000 and an interval of 500 the stored time becomes 1500.
        long period = TimeUtils.now() + AppOptions.newLandscapesCheckInterval;
        AppOptions.setNextNewLandscapesCheckTime(period);
    }

    public void loadShowcase() {
        ThreadGuard.check();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        showcaseRepo.readShowcaseDatabase();
        // The listener is added after the read is started; it stays until the work completes or is
        // cancelled.
        showcaseRepo.onReadShowcaseFinished.addListener(onReadFinished);
    }

    @Override
    public ListenableFuture startWork() {
        Logger.log("CheckNewLandscapesWorker", "startWork");

        ListenableFuture future =
                CallbackToFutureAdapter.getFuture(completer -> postAttach(completer));
        future.addListener(() -> onFutureDone(future), HandlerExecutor.Companion.getInstance());
        return future;
    }
}
