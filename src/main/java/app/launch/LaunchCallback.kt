package app.launch

/**
 * Told each time an app activity starts; FragmentHostActivity calls it through
 * AppServices.tracker.
 */
abstract class LaunchCallback {
    abstract fun onActivityStart()
}
