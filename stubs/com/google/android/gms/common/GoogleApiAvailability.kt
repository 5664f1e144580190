// A stand-in for Google Play services' availability check (com.google.android.gms.common,
// play-services-base; ConnectionResult comes from play-services-basement): Play services can't be
// had here; the stand-in map in com.google.android.gms.maps is what serves, so
// the check reports it present. Only the members the app calls.
package com.google.android.gms.common

import android.app.Activity
import android.content.Context

class GoogleApiAvailability private constructor() {

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }

    /** The stand-in map needs nothing installed, so it answers SUCCESS for any context. */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    /** Nothing to resolve when the status is SUCCESS; any other status has no dialog here. */
    fun showErrorDialogFragment(activity: Activity, errorCode: Int, requestCode: Int): Boolean =
        errorCode != ConnectionResult.SUCCESS
}
