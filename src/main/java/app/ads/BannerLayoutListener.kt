/*
 * Waits for the view's first global layout, then builds a banner controller on it. The controller
 * gets the fragment's orientation and stopped state before it starts, and is then handed back to
 * the fragment.
 */
package app.ads

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import yo.app.view.ads.AndroidBannerController

class BannerLayoutListener(
    private val myView: View,
    private val myRadarFragment: RadarFragment,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregisters at once so that later layout passes do not build a second controller.
        myView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val context = myRadarFragment.requireContext()
        val controller = AndroidBannerController("ca-app-pub-0000000000000000/0000000000", context, myView)
        controller.setPortraitOrientation(myRadarFragment.orientation == Configuration.ORIENTATION_PORTRAIT)
        controller.setWindowStopped(myRadarFragment.isStopped)
        controller.start()
        myRadarFragment.setBannerController(controller)
    }
}
