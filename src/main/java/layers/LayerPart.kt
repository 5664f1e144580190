package layers

import landscape2.LandscapePart

/**
 * A plain layer of a landscape: a part with its own container and depth that groups the parts
 * added to it.
 */
open class LayerPart(path: String? = null, anchor: String? = null) : LandscapePart(path, anchor)
