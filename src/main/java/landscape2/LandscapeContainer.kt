package landscape2

/**
 * The part of a landscape view that holds the landscape's layers; its container is made on
 * attach when the view has none of that name.
 */
class LandscapeContainer : LandscapePart("landscape")
