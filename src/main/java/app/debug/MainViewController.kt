package app.debug

import android.view.View
import app.window.AppWindow
import xb.DialogBase

/**
 * Window bound to a MainFragment; every override casts the host fragment to MainFragment and
 * throws if it is another type.
 */
class MainViewController(fragment: MainFragment, androidView: View) :
    AppWindow(fragment.requireActivity(), androidView, "app") {

    private val backCallback: () -> Unit = { runBackAction() }

    init {
        setHostFragment(fragment)
        // Each resize event from the fragment runs the back action. The listener is removed in
        // dispose().
        fragment.resizeEvent.addListener(backCallback)
    }

    override fun requestPermissions(permissions: Array<String>, callback: DialogBase) {
        var fragment = getHostFragment() as MainFragment
        fragment.requestPermissions(permissions, callback)
    }

    override fun onExit() {
        // After dispose, exit requests are ignored.
        if (isDisposed()) return
        var fragment = getHostFragment() as MainFragment
        fragment.exit()
    }

    override fun dispose() {
        var fragment = getHostFragment() as MainFragment
        fragment.resizeEvent.removeListener(backCallback)
        super.dispose()
    }

    override fun requestMode(i: Int) {
        var fragment = getHostFragment() as MainFragment
        fragment.applyMode(i)
    }

    private fun runBackAction() {
        navigation.goBack()
    }
}
