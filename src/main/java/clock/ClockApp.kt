package clock

import android.app.Activity

/** The clock screens return to the app's main activity, registered here by the Host. */
object ClockApp {
    var mainActivityClass: Class<out Activity>? = null
        private set

    @JvmStatic
    fun setMainActivityClass(activityClass: Class<out Activity>) {
        mainActivityClass = activityClass
    }
}
