package app.platform

import yo.lib.mp.model.landscape.LandscapeInfo

/** Subclasses find the landscape info for a landscape id, or null for an unknown id. */
abstract class PlatformLandscapeProvider {
    abstract fun landscapeFor(landscapeId: String): LandscapeInfo?
}
