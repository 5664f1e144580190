package app.activity

/** Why the storage permission wizard runs; each mode explains the request in its own words. */
enum class GameMode {
    SAVE_LANDSCAPE,
    MIGRATION,
    RESTORATION
}
