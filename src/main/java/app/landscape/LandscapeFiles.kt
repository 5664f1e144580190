package app.landscape

import rs.core.file.DirectoryPath

object LandscapeFiles {
    /**
     * The file name a landscape called name takes in dir: name.yla, or with the current time
     * added when that name is taken.
     */
    @JvmStatic
    fun landscapeDir(name: String, dir: DirectoryPath): String {
        val fileName = "$name.yla"
        if (!DirectoryPath(dir.path, fileName).exists()) {
            return fileName
        }
        return "${name}_${System.currentTimeMillis()}.yla"
    }
}
