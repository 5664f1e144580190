package ui

/**
 * Decides whether a landscape name is already in use in the current storage.
 */
interface LandscapeNameChecker {
    /**
     * Returns true if exists landscape with such name
     */
    fun isNameTaken(landscapeName: String): Boolean
}
