package app.debug

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.analytics.Logger
import app.football.FootballScreen
import app.landscape.balloon.BalloonController
import landscape.sky.ClassicSkyController
import landscape2.LandscapePart
import app.location.ShotsController
import app.tablet.LandscapeHudScreen
import rs.lib.mp.pixi.PixiRenderer
import app.util.MapBundles
import app.window.WeatherModelHolder
import app.window.WindowPreloadTask
import base.AndroidWindow
import android.view.Gravity
import onboarding.LocationOnboardingController
import runtime.Clock
import yo.lib.mp.model.moment.MomentController
import landscape.view.LandscapeGlView
import rs.core.event.ActionSignal
import rs.core.thread.ThreadController
import xb.DialogBase
import yo.activity.MainActivity
import yo.app.MainWizardHost

/**
 * Window bound to a MainFragment; every override casts the host fragment to MainFragment and
 * throws if it is another type.
 *
 * It is the main screen's landscape window, laid into MainFragment's content layout. Its GL side
 * is ready once the preload has made the surface (onGlReady); the app is ready once the window's
 * content is made (onAppReady).
 */
class MainViewController(fragment: MainFragment, androidView: View) :
    AndroidWindow(fragment.requireActivity(), androidView, "app") {

    private val backCallback: () -> Unit = { runBackAction() }

    /** What the launch asked the window to show (location, landscape, date, time). */
    var input: YoActivityInput?
        get() = inputParser as YoActivityInput?
        set(value) {
            inputParser = value
        }

    private var glReady = false

    /** Native windows (activities, dialogs) over the landscape; the landscape pauses under them. */
    private var childWindowCount = 0

    val onAppReady: ActionSignal
        get() = onCreated

    init {
        setHostFragment(fragment)
        onGlReady.add { glReady = true }
        // Each resize event from the fragment runs the back action. The listener is removed in
        // dispose().
        fragment.onResize.add(backCallback)
    }

    fun setHostFragment(fragment: Fragment) {
        this.fragment = fragment
    }

    fun getHostFragment(): Fragment {
        return fragment
    }

    fun attachContent(layout: ViewGroup) {
        container = layout
    }

    fun handleIntent(intent: Intent) {
        onNewIntent(intent)
    }

    fun getLoadTask(): WindowPreloadTask? {
        return preloadTask
    }

    /** The landscape's GL view: its screen (HUD), stage and input. */
    fun getGlController(): LandscapeGlView {
        return glView2
    }

    /** The location and moment this window shows. */
    fun getModel(): WeatherModelHolder {
        return glView.getModel()
    }

    /** The window's native screens; they make the screenshot export tasks. */
    fun getScreenshotController(): MainWizardHost {
        return nativeUi as MainWizardHost
    }

    fun getGlThread(): ThreadController {
        return glThreadController
    }

    fun isGlReady(): Boolean {
        return glReady
    }

    fun setChildWindowCount(count: Int) {
        childWindowCount = count
        if (count > 0) {
            onPause()
        }
    }

    fun onNativeWindowOpen() {
        childWindowCount++
        onPause()
    }

    fun onNativeWindowClosed() {
        if (childWindowCount > 0) {
            childWindowCount--
        }
        if (childWindowCount == 0) {
            onResume()
        }
    }

    fun onAppPause() {
        onPause()
    }

    /** The app is back in front; the landscape resumes unless a native window still covers it. */
    fun onAppResume() {
        if (childWindowCount == 0) {
            onResume()
        }
    }

    fun openLandscapeOrganizer() {
        (fragment as MainFragment).landscapeOrganizerController.openLandscapeOrganizer2(null, null)
    }

    /** Opens the organizer with its arguments (the landscape to scroll to, a comment to reply to). */
    fun openLandscapeOrganizer(landscapeId: String, params: Map<out String?, Any?>) {
        Logger.log("MainViewController.openLandscapeOrganizer(), landscapeId=$landscapeId")
        @Suppress("UNCHECKED_CAST")
        val args = MapBundles.toBundleOrThrow(params as Map<String, Any?>)
        (fragment as MainFragment).landscapeOrganizerController.openLandscapeOrganizer2(args, null)
    }

    override fun requestPermissions(permissions: Array<String>, callback: DialogBase) {
        var fragment = getHostFragment() as MainFragment
        fragment.requestPermissions(permissions, callback)
    }

    /** An alarm shows the window over the lock screen with the screen on (MainActivity's wake lock). */
    override fun onWindowShown() {
        (fragment.activity as? MainActivity)?.acquireAlarmWakeLock()
    }

    /** The GL view follows the new size through its own resize; the window's listeners (the ad banner) are told. */
    override fun onOrientationChanged(orientation: Int) {
        onOrientationChange.emit()
    }

    fun onExit() {
        // After dispose, exit requests are ignored.
        if (isDisposed) return
        var fragment = getHostFragment() as MainFragment
        fragment.exit()
    }

    /** The moment control of this window (back to live time). */
    fun getTimeControl(): MomentController {
        return getModel().getMomentController()
    }

    /** MainActivity's configuration change: the window follows the new orientation. */
    fun handleActivitySignal() {
        onOrientationChanged(context.resources.configuration.orientation)
    }

    /** Shows another location; the selection itself is made on the main thread. */
    fun selectLocation(locationId: String, isUserAction: Boolean) {
        Logger.log("MainViewController.selectLocation(), locationId=$locationId, isUserAction=$isUserAction")
        getModel().location.selectById(locationId)
    }

    /** Lays the screen out again on the GL thread, after options or the location changed. */
    fun refreshUi() {
        glThreadController.post {
            if (!isDisposed) {
                glView.getScreen().updateHudConflict()
            }
        }
    }

    /** The storage wizard's hint: where the landscapes are kept. */
    fun showStorageSetupHint() {
        showSaveLandscapeDialog()
    }

    /** A surprise of the menu: the shown landscape's part of that name plays it, on the GL thread. */
    fun openSurprise(id: String) {
        glThreadController.post {
            if (!isDisposed) {
                glView.getScreen().getLandscape().rootPart.hasDescendantNamed(id)
            }
        }
    }

    /**
     * A surprise is offered when the shown landscape holds the part that plays it (its balloons
     * for the fiesta, its sky for amelie); asking the parts by name (openSurprise) would play it.
     */
    fun hasSurprise(id: String): Boolean {
        val player = when (id) { "fiesta" -> BalloonController::class.java; "amelie" -> ClassicSkyController::class.java; else -> return false }
        fun holds(part: LandscapePart): Boolean = player.isInstance(part) || part.children.any { holds(it) }
        return holds(glView.getScreen().getLandscape().rootPart)
    }

    /** The football surprise: the game runs on the window's game launcher. */
    fun openFootball() {
        glThreadController.post {
            if (!isDisposed) {
                gameController.startGame(FootballScreen(glView))
            }
        }
    }

    @get:JvmName("storeShotsControllerValue") private val storeShotsController by lazy { ShotsController(this) }

    /** The debug menu's store shots: the shots menu of the store screenshots. */
    fun getStoreShotsController(): ShotsController {
        return storeShotsController
    }

    private val videoCapture by lazy {
        VideoCapture { path -> getScreenshotController().createExportTask(path, 1, null).start() }
    }

    /** The debug menu's video capture: saves the window's frames one by one. */
    fun takePicture(): VideoCapture {
        return videoCapture
    }

    /**
     * What a shared screenshot paints: the HUD screen, whose style is switched for the picture,
     * and the stage's renderer that paints it.
     */
    class ScreenshotModel(val screen: LandscapeHudScreen, val stageNode: PixiRenderer)

    fun getScreenshotModel(): ScreenshotModel {
        return ScreenshotModel(glView2.screen, glView2.getStageNode())
    }

    /** The help screen's issue report: the window's details, sent where the user chooses. */
    fun getIssueReporter(): IssueReporter {
        val report = createSurfaceSource()
        return IssueReporter(fragment, report.getLogSection() + "flags=" + report.getExtraInfo() + "\n")
    }

    fun getAboutController(): AboutController {
        return AboutController(fragment as MainFragment)
    }

    /** The location onboarding MainActivity runs before the main screen, while it is going on. */
    fun getOnboarding(): Onboarding {
        return Onboarding((fragment.activity as? MainActivity)?.onboarding)
    }

    fun getTvController(): MenuKeyController {
        return menuKeyController
    }

    fun getAutomotiveController(): MenuKeyController {
        return menuKeyController
    }

    private val menuKeyController = MenuKeyController()

    class Onboarding(private val controller: LocationOnboardingController?) {
        fun isActive(): Boolean {
            return controller != null && controller.isStarted && !controller.isCompleted
        }
    }

    /** The menu key (TV remote, car controls) opens the main screen's menu, on the main thread. */
    inner class MenuKeyController {
        fun openMenu() {
            Clock.getMainThread().post {
                if (!isDisposed) {
                    (fragment as MainFragment).overflowMenuController.open(Gravity.END or Gravity.TOP)
                }
            }
        }
    }

    fun requestMode(i: Int) {
        var fragment = getHostFragment() as MainFragment
        fragment.applyMode(i)
    }

    override fun dispose() {
        var fragment = getHostFragment() as MainFragment
        fragment.onResize.remove(backCallback)
        super.dispose()
    }

    private fun runBackAction() {
        (fragment as MainFragment).backStackController.canGoBack()
    }
}
