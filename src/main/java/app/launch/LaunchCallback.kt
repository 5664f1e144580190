package app.launch

/**
 * Told when an activity of the app starts (AppServices.tracker).
 */
abstract class LaunchCallback {
    open fun onActivityStart() {
    }
}
