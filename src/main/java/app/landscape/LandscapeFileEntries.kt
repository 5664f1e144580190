package app.landscape

import rs.core.file.DirectoryPath

/**
 * A landscape file or folder on the file system as the repositories name it: its address as a
 * file uri (the form LandscapeMigrationTask gives moved landscapes), and whether it is a folder.
 */
internal val DirectoryPath.uri: String
    get() = "file://" + absolutePath

internal fun DirectoryPath.getIsDirectory(): Boolean = isDirectory
