package rs.core.file

import java.io.File

/**
 * A file or directory on disk; a "file://" URI stands for its local path, its listing holds
 * DirectoryPaths, and delete() removes a directory with its contents.
 */
class DirectoryPath : File {
    constructor(path: String) : super(path.removePrefix("file://"))
    constructor(parent: String?, child: String) : super(parent, child)
    constructor(parent: File?, child: String) : super(parent, child)

    override fun listFiles(): Array<DirectoryPath>? = list()?.map { DirectoryPath(this, it) }?.toTypedArray()

    override fun delete(): Boolean {
        listFiles()?.forEach { it.delete() }
        return super.delete()
    }

    companion object {
        val separator: String = File.separator
    }
}
