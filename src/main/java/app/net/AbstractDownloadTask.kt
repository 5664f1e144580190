package app.net

import rs.core.file.DirectoryPath
import rs.core.task.Task2

// Downloads a file to a given location
abstract class AbstractDownloadTask(val url: String, val destinationPath: String) : Task2() {

    /**
     * Both fields start unset and are never written in this class.
     */
    var finished = false
    var resultFile: DirectoryPath? = null

    /**
     * Asked for by the user, rather than in the background.
     */
    var manual = false
}
