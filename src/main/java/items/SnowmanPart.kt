package items

import app.landscape.items.SnowmanLandscape

/**
 * The winter snowman of a landscape stands in the tree as [SnowmanLandscape].
 */
typealias SnowmanPart = SnowmanLandscape
