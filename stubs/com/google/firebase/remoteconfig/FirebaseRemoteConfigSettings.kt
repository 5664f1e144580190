// A stand-in for Firebase Remote Config's settings (an outside service that can't be had): holds
// the minimum fetch interval the app sets.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 12L * 60 * 60

        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder {
            interval = seconds
            return this
        }

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(interval)
    }
}
