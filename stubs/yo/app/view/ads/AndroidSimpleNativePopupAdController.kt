package yo.app.view.ads

import app.debug.MainFragment
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * A stand-in for the ad network's native popup ad (a loaded native ad shown in a dialog). No ad is
 * loaded, so no dialog opens: the popup closes at once.
 */
class AndroidSimpleNativePopupAdController(private val fragment: MainFragment) : NativePopupAdController() {
    private var isDisposed = false

    override fun openDialog(onClose: () -> Unit) {
        if (isDisposed) return
        onClose()
    }

    override fun dispose() {
        isDisposed = true
    }
}
