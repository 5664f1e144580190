// A stand-in for Firebase Cloud Messaging's RemoteMessage (an outside service): a message with
// its data and optional notification part, as built by whoever delivers it.
package com.google.firebase.messaging

class RemoteMessage(private val data: Map<String, String>, private val notification: Notification?) {
    class Notification(private val title: String?, private val body: String?, private val sound: String?) {
        fun getTitle(): String? = title

        fun getBody(): String? = body

        fun getSound(): String? = sound
    }

    fun getData(): Map<String, String> = data

    fun getNotification(): Notification? = notification
}
