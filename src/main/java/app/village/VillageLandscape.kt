package app.village

/**
 * The village landscape stands in the tree as [WinterLandscape]; callers that name it by its
 * scene name reach the same class.
 */
typealias VillageLandscape = WinterLandscape

/**
 * The village life part stands in the tree as [village.GameScene].
 */
typealias VillageLifePart = village.GameScene
