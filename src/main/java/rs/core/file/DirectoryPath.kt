package rs.core.file

/**
 * A file or directory on disk.
 */
typealias DirectoryPath = java.io.File
