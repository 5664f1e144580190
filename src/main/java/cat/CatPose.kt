package cat

/**
 * Body pose of the cat, in the order the transition animations go: standing, sitting, lying at
 * rest, lying on the back.
 */
enum class CatPose {
    STAND,
    SIT,
    LIE_REST,
    LIE_BACK
}
