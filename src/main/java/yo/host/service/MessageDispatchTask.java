/*
 * Carries a received push and its service to a second hop: run() wraps itself in a
 * NotificationTask and posts that to Host.geoLocationProvider.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import platform.ExecutionMode;

import app.host.Host;

class MessageDispatchTask implements ExecutionMode {
    final RemoteMessage message;
    final YoFirebaseMessagingService service;

    MessageDispatchTask(YoFirebaseMessagingService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }
    @Override
    public void run() {
        Host.geoLocationProvider.post(new NotificationTask(this));
    }
}
