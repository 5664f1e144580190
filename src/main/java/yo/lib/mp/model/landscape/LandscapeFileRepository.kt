package yo.lib.mp.model.landscape

import rs.core.file.FileTaskFactory
import rs.core.print
import rs.core.task.Task2
import storage.BinaryFileTaskFactory

class LandscapeFileRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeFileRepository") {

    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewFileLandscapeIdTask()
    }

    fun dirPath(landscapeId: String): String {
        return landscapeId.replace("file://", "")
    }

    override fun saveFile(id: String, fileName: String, text: String): Task2 {
        print("AuthorLandscape.LandscapeFileRepository", "saving $fileName for $id")
        return FileTaskFactory.instance.createSaveTask("${dirPath(id)}/$fileName", text)
    }

    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        print("AuthorLandscape.LandscapeFileRepository", "saving $fileName for $id")
        // The mime type is ignored because the file name alone determines the stored file.
        return BinaryFileTaskFactory.instance.createSaveTask("${dirPath(id)}/$fileName", data)
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        return AsyncDeleteFileStorageLandscapeTask(landscapeId)
    }

}
