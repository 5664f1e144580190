package files

import java.io.File
import rs.core.task.Task2

/**
 * Moves the files (or folders) named by [paths], relative to [srcDir], to the same relative paths
 * under [dstDir]: each is copied, then removed from [srcDir] once its copy stands. okCopyFiles
 * tells whether every copy succeeded; a file whose copy failed stays where it was.
 */
class MoveFilesTask(val srcDir: File, val dstDir: File, val paths: Array<String>) : Task2() {
    var okCopyFiles = false
        private set

    override fun doStart() {
        var ok = true
        for (path in paths) {
            val src = File(srcDir, path)
            if (!src.exists()) continue
            val dst = File(dstDir, path)
            val copied = try {
                dst.parentFile?.mkdirs()
                src.copyRecursively(dst, overwrite = true)
            } catch (e: Exception) {
                false
            }
            if (copied) src.deleteRecursively() else ok = false
        }
        okCopyFiles = ok
        done()
    }
}
