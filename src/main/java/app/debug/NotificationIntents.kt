/*
 * Names the extras of notification intents and treats an intent as a Firebase notification only
 * when its action is ACTION_MAIN and its origin extra equals FIREBASE_ORIGIN.
 */
package app.debug

import android.content.Intent

object NotificationIntents {
    const val TITLE_KEY: String = "title"
    const val MESSAGE_KEY: String = "message"
    const val ID_KEY: String = "id"
    const val ORIGIN_KEY: String = "origin"
    const val FIREBASE_ORIGIN: String = "firebase-notification"

    @JvmStatic
    fun isFirebaseNotification(intent: Intent): Boolean {
        if (Intent.ACTION_MAIN != intent.getAction()) return false
        val origin = intent.getStringExtra(ORIGIN_KEY)
        return origin == FIREBASE_ORIGIN
    }
}
