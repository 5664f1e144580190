/*
 * Reports whether the activity is in the background and whether downloads may run, based on the
 * ActivityLifecycleTracker state in Host.shared. subscribe() connects it: every notification from
 * the activity callbacks re-emits the events signal. subscribe() also listens to the ongoing
 * notification controller's state signal if that controller exists at the time.
 */
package app.host;

import rs.core.event.ActionSignal;
import rs.core.event.Event;
import rs.core.event.ObjectEventListener;
import rs.core.event.SimpleEventListener;

import yo.host.service.OngoingNotificationController;

import yo.lib.mp.model.YoModel;

/**
 * Tells whether downloads are allowed and signals changes of the activity state.
 */
public class ForegroundDownloadMonitor {

    public ActionSignal events = new ActionSignal();

    private ObjectEventListener serviceListener = e -> onServiceEvent((Event) e);

    private static void onServiceEvent(Event e) {

    }

    private SimpleEventListener listener = new SimpleEventListener() {
        @Override
        public void onEvent() {
            events.emit();
        }
    };

    /**
     * Background always gives false; in active mode the answer is false only when the controller
     * exists, was starting, and the remote flag schedule_downloads_when_foreground_service_2 is
     * off.
     */
    public boolean isDownloadAllowed () {
        boolean subResult = isInActiveMode();
        OngoingNotificationController service = Host.shared.getOngoingNotificationController();
        if (!subResult) return subResult;
        boolean keepUpdatingInBackground = service != null && service.getWasStarting() && !YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
        return !keepUpdatingInBackground;
    }

    /**
     * True unless the tracked activity state is STATE_BACKGROUND.
     */
    public boolean isInActiveMode() {
        return Host.shared.getActivityCallbacks().state != ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    public boolean isInBackground() {
        return Host.shared.getActivityCallbacks().state == ActivityLifecycleTracker.STATE_BACKGROUND;
    }

    /**
     * Always equal to isInActiveMode, since both are true exactly when the state is not
     * STATE_BACKGROUND.
     */
    public boolean isInForeground() {
        return !isInBackground();
    }

    public void subscribe() {
        Host host = Host.shared;
        host.getActivityCallbacks().listeners.addListener(listener);
        // The controller is looked up once here; if it is null now, its later state changes are
        // not listened to.
        OngoingNotificationController service = host.getOngoingNotificationController();
        if (service != null) {
            service.stateChangeSignal.addListener(serviceListener);
        }

    }

}
