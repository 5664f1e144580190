package storage

/**
 * Tells whether the screen is in portrait orientation.
 */
abstract class OrientationBase {
    abstract val isPortrait: Boolean
}
