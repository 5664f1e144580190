package opening

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What opening a landscape uri found: its info, whether it is ready to show (the manifest was
 * read), whether its content still has to be loaded, and whether it came from a content uri.
 */
class OpenState {
    var info: LandscapeInfo? = null
    var isReady = false
    var needsLoad = true
    var isContentUri = false
}
