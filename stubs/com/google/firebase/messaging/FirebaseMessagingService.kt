// A stand-in for Firebase Cloud Messaging's service base (an outside service): an Android Service
// that gets messages and new tokens only from whoever delivers them; no server connects.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
