/*
 * Final hop of push dispatch: run() passes the stored service and message to
 * YoFirebaseMessagingService.postNotification, which builds and shows the notification.
 */
package yo.host.service;

import platform.ExecutionMode;

class NotificationTask implements ExecutionMode {
    final MessageDispatchTask dispatchTask;

    NotificationTask(MessageDispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        YoFirebaseMessagingService.postNotification(dispatchTask.service, dispatchTask.message);
    }
}
