package yo.lib.mp.model.ad

/**
 * A native ad shown in its own dialog over the window (the splash ad when it has loaded). The
 * platform makes it; onClose runs when the dialog is gone.
 */
abstract class NativePopupAdController {
    abstract fun openDialog(onClose: () -> Unit)

    abstract fun dispose()
}
