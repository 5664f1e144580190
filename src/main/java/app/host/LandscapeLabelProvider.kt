/*
 * Answers landscape lookups by passing the id to ShareController and returning its result,
 * including null.
 */
package app.host

import app.debug.ShareController
import app.platform.PlatformLandscapeProvider
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeLabelProvider : PlatformLandscapeProvider() {
    override fun landscapeFor(landscapeId: String): LandscapeInfo? {
        return ShareController.landscapeFor(landscapeId)
    }
}
