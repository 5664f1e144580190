/*
 * Debug actions driven from a MainFragment. Most methods reach through the fragment or its window
 * to open a landscape card, a landscape page link, the landscape organizer or a guide. toggle adds
 * or removes the debug settings panel inside a child container. runTests runs checks only under
 * specific flags and then logs that it finished. The three methods near the end delegate directly
 * to other methods.
 */
package app.debug

import debug.DebugFlags
import app.locale.LocaleManager
import app.model.StoreConfig
import app.analytics.Logger
import app.window.AppWindow
import app.startup.StartupPromoChooser
import yo.activity.guide.GuideSetup
import yo.app.R
import yo.host.ui.options.DebugSettingsActivity
import yo.lib.mp.model.YoModel

class TestController(private val fragment: MainFragment) {
    /**
     * Re-reads fragment.win on each access, so it always reflects the fragment's current window.
     */
    private val controller: AppWindow
        private get() = fragment.win

    fun stop() {}
    private fun runBillingTest() {
        YoModel.billingController.service
        throw NullPointerException()
    }

    /**
     * The billing step runs only in a Russian-locale test build. Verbose checks post an empty task
     * to the GL thread queue.
     */
    fun runTests() {
        if (LocaleManager.isRussian() && StoreConfig.isTestBuild()) {
            runBillingTest()
        }
        if (DebugFlags.verboseChecks) {
            controller.glThreadController.post {}
        }
        Logger.info("TestController", "test: finished!")
    }

    fun resetPage() {
        fragment.selectPage(0)
    }

    /**
     * Requires the window's surface source to be a StartupPromoChooser; otherwise the cast throws
     * ClassCastException. The guide is configured as back-stacked, animated and modal before it
     * starts.
     */
    fun openGuide() {
        val parent = controller.surfaceSource as StartupPromoChooser
        val watchNavigator = GuideSetup(parent)
        watchNavigator.addToBackStack = true
        watchNavigator.setAnimated(true)
        watchNavigator.setModal(true)
        parent.startGuide(watchNavigator)
    }

    fun openOceanApp() {
        fragment.landscapeCardController.openLandscapeCard("com.yowindow.ocean", null)
    }

    /**
     * Builds a landscape page address on the store's domain and hands it to the card controller.
     */
    fun openLandscapeLink() {
        val code = "${StoreConfig.getDomain()}"
        val url = "http://landscape.${code}/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openFromUrl(url)
    }

    /**
     * Opens the organizer at a landscape page on the store's domain. The extras ask it to scroll
     * to that entry and set the scroll-to-middle flag.
     */
    fun openLandscapeList() {
        val code = "${StoreConfig.getDomain()}"
        val id = "2866"
        val url = "http://landscape.${code}/l/${id}"
        val props = HashMap<String, Any?>()
        props.put("extra_scroll_to_landscape", url)
        props.put("extra_scroll_to_middle", true)
        fragment.onBeforeNativeWindowOpen2()
        fragment.win.openLandscapeOrganizer(url, props)
    }

    fun onAppReady() {
        Logger.info("TestController", "app ready")
    }

    fun testLandscapeCard() {
        openOceanApp()
    }

    fun openComments() {
        openLandscapeLink()
    }

    fun scrollLandscapeOrganizer() {
        openLandscapeList()
    }

    /** Shows the debug settings over the main screen, or removes them when shown. */
    fun toggle() {
        // commitAllowingStateLoss lets this run after the fragment state is saved, where commit
        // would throw. The trade-off is that the change can be lost on restore.
        val fm = fragment.childFragmentManager
        val current = fm.findFragmentById(R.id.test_fragment_container)
        if (current != null) {
            fm.beginTransaction().remove(current).commitAllowingStateLoss()
            return
        }
        fm.beginTransaction().replace(R.id.test_fragment_container, DebugSettingsActivity.DebugSettingsFragment())
            .commitAllowingStateLoss()
    }

    private var marker: Int

    init {
        marker = 3143256
    }
}
