package animation

import scene.Point2

/**
 * A bone's pose for the current animation frame: the transform at its start and the change to its
 * end, read as start + delta * progress. With usePoseOffset the pose scale is used instead of the
 * bone's own.
 */
class PoseData {
    val start = Point2()
    val delta = Point2()
    var usePoseOffset = false
}
