package layout

import android.app.Activity
import android.view.View

/** Lays an activity's root view out inside the system bars. */
object ActivityLayoutHelper {
    @JvmStatic
    fun setup(activity: Activity, root: View) {
        root.fitsSystemWindows = true
    }
}
