package app.launch

/**
 * Told when an activity of the app starts (AppServices.tracker, called by FragmentHostActivity).
 */
abstract class LaunchCallback {
    open fun onActivityStart() {
    }
}
