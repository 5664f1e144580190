package landscape

/**
 * The landscape's render stage; callers name [YoStage] so.
 */
typealias LandscapeStage = YoStage
