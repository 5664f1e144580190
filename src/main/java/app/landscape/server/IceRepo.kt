/*
 * Adapts the global ice-in-photo-landscapes option to BooleanRepo, so reading or writing b goes
 * straight to GeneralOptions.
 */
package app.landscape.server

import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.ui.BooleanRepo

internal class IceRepo : BooleanRepo {
    override var b: Boolean
        get() {
            return GeneralOptions.isShowIceInPhotoLandscapes
        }
        set(value) {
            GeneralOptions.isShowIceInPhotoLandscapes = value
        }
}
