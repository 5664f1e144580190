// A stand-in for Firebase Cloud Messaging (an outside service): no messaging server is reachable,
// so the token request completes unsuccessfully with that error.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    class TokenTask(val exception: Exception) {
        val isSuccessful: Boolean
            get() = false

        val result: String?
            get() = null

        fun addOnCompleteListener(listener: (TokenTask) -> Unit): TokenTask {
            listener(this)
            return this
        }
    }

    val token: TokenTask
        get() = TokenTask(IllegalStateException("No messaging service in this build"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            return instance
        }
    }
}
