package app.debug

import android.content.Intent
import app.activity.ActivityResultController
import yo.host.ui.options.AboutActivity

/** Opens the About screen over the main screen; the landscape pauses while it is open. */
class AboutController(private val fragment: MainFragment) {
    fun open() {
        fragment.onBeforeNativeWindowOpen2()
        val intent = Intent(fragment.requireActivity(), AboutActivity::class.java)
        fragment.activityResultController.resultEvent.once { _: ActivityResultController.Result ->
            fragment.onAfterNativeActivityClosed()
        }
        fragment.activityResultController.startWithDefaultCode(fragment, intent)
    }
}
