package app.landscape

import app.model.StoreConfig
import app.analytics.Logger
import rs.core.file.DirectoryPath
import rs.core.file.FileMatcher
import rs.core.file.StorageRoots
import rs.core.print
import yo.lib.mp.model.Disk

class LandscapeMigrationHelper {
    /**
     * Old full path name to new full path name
     * */
    private var migratedFiles: MutableMap<String, String> = HashMap()
    private val fileFilter = LandscapeFileFilter()
    private var targetDirName: String = "YoWindowWeather"
    private var sourceDirName: String = "YoWindow"

    private class LandscapeFileFilter : FileMatcher {
        override fun accept(file: DirectoryPath): Boolean {
            val name = file.name
            return name.endsWith("yla")
        }
    }

    /**
     * For the weather store the direction is reversed, so files move from YoWindowWeather into
     * YoWindow.
     */
    init {
        if (StoreConfig.isWeatherStore()) {
            targetDirName = "YoWindow"
            sourceDirName = "YoWindowWeather"
        }
    }

    private fun landscapeDir(dirName: String) : String {
        return StorageRoots.rootDir() + DirectoryPath.separator + dirName + DirectoryPath.separator + "landscape"
    }

    fun getMigratedFiles(): Map<String, String> {
        return migratedFiles
    }

    fun hasLegacyFiles(): Boolean {
        val sourceDir = DirectoryPath(landscapeDir(sourceDirName))
        if (!sourceDir.exists()){
            return false
        }
        // A null listing counts as having no legacy files here, while migrate reports it as a
        // failure.
        return !sourceDir.listFiles(fileFilter).isNullOrEmpty()
    }

    /**
     * Return true if the operation has been finished successfully
     * */
    fun migrate(): Boolean {
        print("LandscapeMigrationHelper", "migrate")
        // Cleared first, so every early return leaves an empty result instead of the previous
        // run's moves.
        migratedFiles.clear()

        val sourceDir = DirectoryPath(landscapeDir(sourceDirName))
        var success = true
        // A missing or empty source counts as success because there is nothing to move.
        if (!sourceDir.exists()){
            print("LandscapeMigrationHelper", "migrate: source dir does NOT exists")
            return true
        }
        val sourceFiles = sourceDir.listFiles(fileFilter)
        if (sourceFiles == null) {
            print("LandscapeMigrationHelper", "migrate: problem listing files")
            return false
        }
        print("LandscapeMigrationHelper", "migrate: source files count ${sourceFiles.size}")
        if (sourceFiles.isEmpty()) {
            return true
        }

        print("LandscapeMigrationHelper", "migrate: from $sourceDirName to $targetDirName")

        // Create not existing target dir
        DirectoryPath(landscapeDir(targetDirName)).mkdirs()
        val movedFiles = HashMap<String, String>()

        val target = Disk.getStorageDir(1)
        sourceFiles.forEach {
            // Strips the extension to get the base name; uniqueFileName adds it back, with a
            // counter suffix if needed.
            val name = it.name.replace(".yla", "")
            val targetFileName = uniqueFileName(name, target)
            val resultFile = DirectoryPath(target.path, targetFileName)

            val movingFileSuccess = it.renameTo(resultFile)
            print("LandscapeMigrationHelper", "migrate: moving ${it.path} to ${resultFile.path} success=$movingFileSuccess")
            if (!movingFileSuccess) {
                success = false
            }
            // If the source still exists beside the target after the rename, it is deleted. A
            // failed delete is only logged and does not change the result.
            if (resultFile.exists() && it.exists()) {
                if (!it.delete()) {
                    Logger.recordException(IllegalStateException("Problem removing file: ${it.path}"))
                }
            }

            print("LandscapeMigrationHelper", "migrate: moving file ok=${movingFileSuccess}")
            if (movingFileSuccess) {
                movedFiles["file://${it.path}"] = "file://${resultFile.path}"
            }
        }
        print("LandscapeMigrationHelper", "migrate: finished")
        // A failed rename leaves its entry out of the map but makes the return value false.
        migratedFiles = movedFiles
        return success
    }

    companion object {
        /**
         * Returns the first free name in dir. For base "hill" it tries hill.yla, then hill_1.yla,
         * hill_2.yla and so on until no such file exists. Only the name is returned, not the path.
         */
        fun uniqueFileName(fileBaseName: String, dir: DirectoryPath): String {
            var uniqueFileName = DirectoryPath(dir.path, "$fileBaseName.yla")
            var append = 0
            while (uniqueFileName.exists()) {
                uniqueFileName = DirectoryPath(dir.path, "${fileBaseName}_${++append}.yla")
            }
            return uniqueFileName.name
        }
    }
}
