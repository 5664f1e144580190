package app.edition

/**
 * Which edition the app runs as: FREE unless a licence makes it UNLIMITED.
 */
enum class AppEdition {
    FREE,
    UNLIMITED
}
