package rs.core.file

/**
 * Picks the files a directory listing keeps.
 */
typealias FileMatcher = java.io.FileFilter
