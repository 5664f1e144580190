/*
 * Keeps the ongoing weather notification alive as an Android service. onStartCommand builds a
 * notification from the shared NotificationController, using a stub while the Host model is still
 * loading. It promotes the service to the foreground, then handles the intent either at once or
 * after loadModelAsync completes. handleIntent and refreshNotification then stop the service,
 * start the notifier or refresh it, depending on the enable option. The destroyed and stopping
 * flags block work after onDestroy and repeated stops, and the static running flag follows the
 * create/destroy lifecycle.
 */
package yo.host.service;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.settings2.NotificationOptions;

import app.host.Host;

import debug.DebugFlags;


import rs.core.task.DebugDelayTask;
import rs.core.task.Task2;
import rs.core.task.TaskEvent;

import weather.notification.NotificationController;

import app.analytics.Logger;

public class OngoingNotificationService extends Service {
    /**
     * True from onCreate until onDestroy; static so it can be read without a service instance.
     */
    public static boolean running = false;
    public static boolean debug = DebugFlags.isVerbose;
    /**
     * Set only in onDestroy; checked in handleIntent and refreshNotification because the
     * loadModelAsync callback can arrive after the service is gone.
     */
    private boolean destroyed;
    /**
     * Set once by stopForegroundService; afterwards onStartCommand returns early and the service
     * is never promoted again.
     */
    private boolean stopping;

    /**
     * Callback of the delayed task scheduled when startForeground fails; the event argument is
     * ignored.
     */
    private static void logStartError(TaskEvent e) {
        Logger.log("Service. Error starting in foreground. 1 minute delay.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported, so null is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        if (debug) {
            Logger.debug("OngoingNotifications", "OngoingNotificationService.onCreate(), processId=" + Process.myPid());
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (debug) {
            Logger.debug("OngoingNotifications", "OngoingNotificationService.onStartCommand()" + intent);
        }

        // A start request arriving after a stop must not re-enter the foreground; START_NOT_STICKY
        // keeps the system from recreating the service.
        if (stopping) {
            return START_NOT_STICKY;
        }

        // The controller is rebuilt first when it flags needsRebuild, so start7 below works on the
        // rebuilt state.
        if (getNotifier().needsRebuild) {
            getNotifier().rebuild();
        }
        final Host model = Host.shared;
        // startForeground needs a notification, so the stub covers both the unloaded model and a
        // null result from start7.
        Notification notification = (!model.isLoadFinished()) ? null : getNotifier().start7();
        if (notification == null) notification = getNotifier().postStubNotification();
        try {
            if (debug) Logger.debug("OngoingNotifications", "OngoingNotificationService.onServiceStart(), before startForeground()");

            // Below API 34 a plain startForeground is used. From 34 the location service type is
            // requested only if background location and either coarse or fine location are
            // granted; otherwise the service only logs and keeps running without the foreground.
            if (Build.VERSION.SDK_INT < 34) {
                startForeground(NotificationController.notificationId, notification);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                startForeground(
                        NotificationController.notificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                Logger.log("Service. OngoingNotification is launched with NO foreground service");
            }
        } catch (RuntimeException e) {
            // Permission states are stored as keys next to the recorded exception, so the crash
            // report shows which location grants were present.
            Logger.debug("OngoingNotifications", "OngoingNotificationService.onStartCommand(): error starting in foreground");
            Logger.setIntKey("ACCESS_FINE_LOCATION", ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
            Logger.setIntKey("ACCESS_COARSE_LOCATION", ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            if (Build.VERSION.SDK_INT >= 34) {
                Logger.setIntKey("ACCESS_BACKGROUND_LOCATION", ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            }
            Logger.recordException(e);
            // Logs the failure again once the one-minute delay has passed
            Task2 task = new DebugDelayTask(60000L);
            task.onFinishCallback = (e2) -> {
                logStartError(e2);
            };
            task.start();
            // The controller is told of the failure before the service stops itself;
            // START_NOT_STICKY prevents an automatic restart.
            Host.shared.getOngoingNotificationController().onServiceStartFailed();
            stopSelf();
            return START_NOT_STICKY;
        }

        // When the model is already loaded, handleIntent is called here directly, otherwise once
        // the load has finished.
        if (!model.isLoadFinished()) {
            model.loadModelAsync(() -> handleIntent(intent));
        } else {
            handleIntent(intent);
        }

        // START_STICKY asks the system to recreate the service if it is killed; such a restart can
        // deliver a null intent, which handleIntent accepts.
        return START_STICKY;
    }

    /**
     * Only the UPDATE action invalidates the notifier first; a null or any other intent just
     * triggers a refresh.
     */
    private void handleIntent(final Intent intent) {
        if (this.destroyed) {
            return;
        }

        if (intent != null && "yo.notification.UPDATE".equals(intent.getAction())) {
            getNotifier().invalidate();
        }

        refreshNotification();
    }

    /**
     * Disabled notifications stop the service, a notifier not yet started is started, and
     * otherwise the existing notification is refreshed.
     */
    private void refreshNotification() {
        boolean isNotificationEnabled = NotificationOptions.getEnable();
        if (debug) Logger.debug("OngoingNotifications", "OngoingNotificationService.onHostLoad(), isNotificationEnabled=" + isNotificationEnabled + ",myIsDestroyed=" + this.destroyed);
        if (this.destroyed) {
            return;
        }
        if (!isNotificationEnabled) {
            stopForegroundService();
        } else if (!getNotifier().started) {
            // The notifier has not been started yet (the model was loading at the service start).
            getNotifier().start7();
        } else {
            getNotifier().refreshNotification();
        }
    }

    /**
     * Idempotent through stopping. stopForeground(true) also removes the notification before
     * stopSelf ends the service.
     */
    private void stopForegroundService() {
        if (this.stopping) {
            return;
        }
        if (debug) {
            Logger.debug("OngoingNotifications", "OngoingNotificationService.stopService(): stopping foreground service");
        }
        stopping = true;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Flags are cleared and set before super.onDestroy so pending callbacks see destroyed and
        // skip their work.
        Logger.debug("OngoingNotifications", "onDestroy: stopping=%b", this.stopping);
        running = false;
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Not cached: each call reads the controller from Host.shared again.
     */
    NotificationController getNotifier() {
        return Host.shared.getGeoController();
    }
}
