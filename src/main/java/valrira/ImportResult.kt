package valrira

/**
 * What an import from a folder brought: landscapes for the author's own category (new ones) and
 * for the imported ("recent") category.
 */
class ImportResult(val hasNewLandscapes: Boolean, val hasImportedLandscapes: Boolean) {
    fun hasAuthor(): Boolean = hasNewLandscapes

    fun hasRecent(): Boolean = hasImportedLandscapes

    override fun toString(): String = "new=$hasNewLandscapes, imported=$hasImportedLandscapes"
}
