package yo.lib.mp.window.edit

/**
 * Forwards to receiver.onResume; holds a strong reference to receiver for as long as the closure
 * is registered.
 */
internal class EditLandscapeControllerDisposeClosure(private val receiver: EditLandscapeController) : () -> Unit {
    override fun invoke() {
        receiver.onResume()
    }
}
