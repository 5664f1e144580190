package ads

import android.app.Activity

interface Interstitial {
    fun isLoading(): Boolean

    fun isLoaded(): Boolean

    fun dispose()

    /** Shows the loaded interstitial over the activity; its close goes to the ad's listener. */
    fun show(activity: Activity)
}
