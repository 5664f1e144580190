package yo.lib.mp.window.edit

import rs.core.RsError

/**
 * Forwards the error unchanged to receiver.onPageFinish; behaves exactly like
 * EditLandscapeControllerPageClosure2 but is a separate instance.
 */
internal class EditLandscapeControllerPageClosure4(private val receiver: EditLandscapeController) : (RsError) -> Unit {
    override fun invoke(e: RsError) {
        receiver.onPageFinish(e)
    }
}
