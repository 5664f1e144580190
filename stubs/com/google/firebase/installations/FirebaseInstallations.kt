// A stand-in for Firebase Installations (an outside service): no installation server is
// reachable, so the id request completes unsuccessfully and callers fall back to a local id.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseInstallations private constructor() {
    val id: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            source.setException(IllegalStateException("No installation service in this build"))
            return source.task
        }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations {
            return instance
        }
    }
}
