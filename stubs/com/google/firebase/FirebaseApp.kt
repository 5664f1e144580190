// A stand-in for Firebase's app object (an outside service that can't be had): remembers the
// application context that the other Firebase stand-ins read their resources from.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        private var app: FirebaseApp? = null

        val applicationContext: Context?
            get() = app?.context

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            val a = app ?: FirebaseApp(context.applicationContext ?: context).also { app = it }
            return a
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = checkNotNull(app) { "FirebaseApp is not initialized" }
    }
}
