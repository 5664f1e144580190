package yo.lib.mp.window.edit

import rs.core.RsError

/**
 * Forwards the error unchanged to receiver.onPageFinish; no filtering or wrapping of the error
 * happens here.
 */
internal class EditLandscapeControllerPageClosure2(private val receiver: EditLandscapeController) : (RsError) -> Unit {
    override fun invoke(e: RsError) {
        receiver.onPageFinish(e)
    }
}
