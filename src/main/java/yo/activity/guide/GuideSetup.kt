package yo.activity.guide

import app.guide.Guide
import app.guide.GuideController

/**
 * The debug screen's "open guide": when started through GuideController.startGuide it opens
 * the default guide (the launcher guide), which takes its place as the current guide.
 * The presentation settings are kept as the caller sets them.
 */
class GuideSetup(host: GuideController) : Guide(host) {

    var addToBackStack = false

    private var animated = false

    private var modal = false

    fun setAnimated(value: Boolean) {
        animated = value
    }

    fun setModal(value: Boolean) {
        modal = value
    }

    override fun onStart() {
        host.showDefaultGuide()
    }
}
