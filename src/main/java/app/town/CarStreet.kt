package app.town

/**
 * A car street, its lanes one placement each, stands in the tree as [app.scene.RoadSegment].
 */
typealias CarStreet = app.scene.RoadSegment
