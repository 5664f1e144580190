/*
 * A click listener that triggers back navigation on an activity held only weakly, and does nothing
 * once that activity is gone.
 */
package app.ui2

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

class BackPressClickListener(activity: Activity) : View.OnClickListener {

  private val activityRef = WeakReference<Activity>(activity)

  override fun onClick(view: View) {
    activityRef.get() ?: return
    activityRef.get()?.onBackPressed()
  }

}
