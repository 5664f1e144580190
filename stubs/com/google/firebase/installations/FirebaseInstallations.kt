// A stand-in for Firebase Installations (an outside service): no installation server is
// reachable, so the id request completes unsuccessfully and callers fall back to a local id.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseInstallations private constructor() {
    val id: Task<String>
        get() = Tasks.forException(IllegalStateException("No installation service in this build"))

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations {
            return instance
        }
    }
}
