package rs.lib.mp.pixi

/**
 * A container sized from outside: every change of its width or height lays its content out again.
 */
abstract class ScalableBox : SizedDisplayObject() {
    override fun invalidate() {
        layoutContent()
    }

    protected abstract fun layoutContent()
}
