/*
 * Calls validate on its receiver, which must be a LandscapeInfo.
 */
package yo.lib.mp.model.landscape

internal class LandscapeInfoClosure(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as LandscapeInfo).validate()
    }

}
