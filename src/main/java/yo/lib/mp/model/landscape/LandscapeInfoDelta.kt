/*
 * Records which parts of one landscape info changed; setting horizonLevel or all also sets
 * isModified, but setting manifest does not.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val info: LandscapeInfo) {
    var isModified: Boolean = false
     var horizonLevel: Boolean = false
        set(value) {
            isModified = true
            field = value
        }

    var all: Boolean = false
        set(value) {
            isModified = true
            field = value
        }

    var manifest: Boolean = false

    var isThreadCopy = false
}
