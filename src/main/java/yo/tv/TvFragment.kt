package yo.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.debug.HostedFragment
import app.locale.LocaleManager
import app.scene2.KeyEventInput
import app.ui4.TvFragmentController
import rs.core.event.ActionSignal
import server.ServerConfig
import xb.DialogBase
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.YoModel

/**
 * The TV app's root fragment. It lays the landscape window (TvFragmentController) into the
 * TvRootFragmentLayout and the NavigationFragment over it, and passes back presses, new intents
 * and the lifecycle on to them.
 */
class TvFragment : HostedFragment() {
    /** Dispatched on a back press that the navigation does not take. */
    val events = ActionSignal()

    @get:JvmName("tvRootValue") lateinit var tvRoot: TvRoot
        private set

    private lateinit var controller: TvFragmentController
    private var permissionCallback: DialogBase? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_fragment, container, false)
        val rootLayout = view.findViewById<TvRootFragmentLayout>(R.id.tv_root)
        var navigation = childFragmentManager.findFragmentById(R.id.tv_navigation) as NavigationFragment?
        if (navigation == null) {
            navigation = NavigationFragment()
            childFragmentManager.beginTransaction().add(R.id.tv_navigation, navigation).commitNow()
        }
        tvRoot = TvRoot(rootLayout, view.findViewById(R.id.tv_navigation), navigation)
        controller = TvFragmentController(this, view)
        controller.container = view.findViewById(R.id.tv_content)
        controller.container.setOnKeyListener { _, _, event -> handleKey(event) }
        // a LEFT with no control of the landscape further left opens the navigation
        controller.onCreated.add {
            controller.glView2.getInput().manager.requireController.navigationFailedEvent.add { rootLayout.post { tvRoot.open() } }
        }
        controller.start()
        return view
    }

    /**
     * The remote's D-pad and select keys on the landscape, once it is in, go to its stage on the GL thread (as the
     * phone's MainFragment hands the GL view's): the stage moves the focus among its controls and presses them.
     */
    private fun handleKey(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (!controller.isContentCreated || code !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return false
        val copy = KeyEvent(event)
        controller.glThreadController.post {
            if (!controller.isDisposed) controller.glView2.getInput().handleKey(KeyEventInput(copy, copy.eventTime), copy.eventTime)
        }
        return true
    }

    fun getController(): TvFragmentController {
        return controller
    }

    fun getTvRoot(): TvRoot {
        return tvRoot
    }

    override fun onStart() {
        super.onStart()
        controller.onStart()
        // the remote's keys move the focus from the landscape, or from the open navigation
        if (!tvRoot.layout.hasFocus()) tvRoot.layout.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        controller.onResume()
    }

    override fun onPause() {
        controller.onPause()
        super.onPause()
    }

    override fun onStop() {
        controller.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        controller.dispose()
        super.onDestroyView()
    }

    /** Returns true when the back press was taken: an open navigation closes first. */
    fun handleBackPressed(): Boolean {
        if (tvRoot.isOpen) {
            tvRoot.cancel()
            return true
        }
        events.emit()
        return false
    }

    override fun onBackPressed(): Boolean {
        return handleBackPressed()
    }

    fun handleNewIntent(intent: Intent) {
        controller.onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        handleNewIntent(intent)
    }

    /** Asks Android for the permissions; the callback is kept for the answer. */
    fun requestPermissions(permissions: Array<String>, callback: DialogBase) {
        permissionCallback = callback
        requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        val callback = permissionCallback ?: return
        permissionCallback = null
        callback.onResult(grantResults)
    }

    fun refreshLocation() {
        controller.refreshContent()
    }

    /** The search asks the location server in the app's language; the picked location comes back here. */
    fun openSearch() {
        val intent = Intent(requireActivity(), TvSearchActivity::class.java)
        intent.putExtra("extraLocationServerUrl", ServerConfig.locationServerUrl)
        intent.putExtra("extraLanguage", LocaleManager.getLanguage())
        startActivityForResult(intent, SEARCH_REQUEST_CODE)
    }

    /** The location picked in the search joins the navigation's list, selected. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val locationId = data?.getStringExtra("extraLocationId")
        if (requestCode != SEARCH_REQUEST_CODE || resultCode != Activity.RESULT_OK || locationId == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        tvRoot.navigation.addLocation(locationId, data.getStringExtra("extraName"))
    }

    fun openSettings() {
        startActivity(Intent(requireActivity(), SettingsActivity::class.java))
    }

    /** After a choice: the chosen place, now selected, is the one that onClose keeps. */
    fun closeNavigation() {
        tvRoot.navigation.enableInteraction(true)
        tvRoot.navigation.onClose()
        tvRoot.close()
    }

    /** The organizer is reached by its URL on TV; the URL is passed to the organizer activity. */
    fun openLandscapeOrganizer(url: String?) {
        openLandscapeOrganizerActivity(url)
    }

    fun openLandscapeOrganizerActivity(url: String?) {
        val intent = Intent(requireActivity(), LandscapeOrganizerActivity::class.java)
        if (url != null) {
            intent.putExtra("url", url)
        }
        startActivity(intent)
    }

    /**
     * The root of the TV screen: the navigation panel over the landscape. With no location the
     * navigation stays open so that one can be searched; once a location is ready it closes.
     */
    inner class TvRoot(
        val layout: TvRootFragmentLayout,
        private val navigationView: View,
        val navigation: NavigationFragment
    ) {
        var isOpen = false
            private set

        /**
         * The landscape: focus moving left out of it (before its stage takes the keys) opens the navigation, focus
         * coming back to it closes it.
         */
        private val content: View = layout.findViewById(R.id.tv_content)

        init {
            layout.setOnFocusSearchListener { _, direction ->
                if (!isOpen && direction == View.FOCUS_LEFT) { open(); navigationView.findFocus() }
                else if (isOpen && direction == View.FOCUS_RIGHT && navigation.canExitFocus()) content else null
            }
            layout.setOnChildFocusListener(object : TvRootFragmentLayout.OnChildFocusListener {
                override fun onRequestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean =
                    (if (isOpen) navigationView else content).requestFocus(direction, previouslyFocusedRect)

                override fun onChildFocus(child: View, focused: View) {
                    if (child === content && isOpen) cancel()
                }
            })
        }

        fun open() {
            if (isOpen) return
            isOpen = true
            navigationView.visibility = View.VISIBLE
            if (!navigation.isActive) {
                navigation.activate()
            }
            navigation.enableInteraction(true)
            navigationView.requestFocus()
        }

        /**
         * Closes without a choice (Back, or the focus back on the landscape): the list's edits moved the selection,
         * it goes back to the place the landscape shows, and the navigation's cancel keeps it; a shown place the list
         * deleted gives way to the one the list selected.
         */
        fun cancel() {
            val manager = YoModel.locationManager
            val shown = controller.getProvider().location.selectedId
            if (shown != null && !manager.containsRecent(manager.resolveId(shown))) controller.locationTracker.onLocationSelected(manager.selectedLocationId, false)
            else shown?.let { manager.selectLocation(it) }
            navigation.enableInteraction(true)
            navigation.onCancel()
            close()
        }

        fun close() {
            if (!isOpen) return
            isOpen = false
            navigation.disableInteraction(false)
            navigationView.visibility = View.GONE
        }

        fun onNoLocation() {
            open()
        }

        fun onLocationReady() {
            close()
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 5
        private const val SEARCH_REQUEST_CODE = 6
    }
}
