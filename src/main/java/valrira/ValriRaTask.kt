package valrira

import android.content.Context
import android.net.Uri
import app.files.FileMetaInfo
import app.landscape.LandscapeFiles
import app.locale.LocaleManager
import platform.AppContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import rs.core.RsError
import rs.core.file.FileUtils
import rs.core.print
import rs.core.task.ResultTask
import xb.StorageAccessHolder
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

internal class ValriRaTask(
    sourceUriString: String,
) : ResultTask<String>() {

    /**
     * The URI is parsed once, at construction, and reused for the scheme check, opening and error
     * messages.
     */
    private val sourceUri: Uri = Uri.parse(sourceUriString)
    private var resultPath: String? = null

    val result: String?
        get() = resultPath

    override fun produceResult(): String? = resultPath

    private val context: Context
        get() = AppContext.getContext()

    init {
        setName("ValriRaTask, url=$sourceUri")
    }


    /**
     * A null error posts nothing, which is why the final call in performImport is a no-op on
     * success.
     */
    private fun finishWithError(e: RsError?) {
        e?.let {
            threadController.post {
                errorFinish(e)
            }
        }
    }


    private fun performImport() {
        val scheme = sourceUri.scheme
        print(TAG, "performImport: $sourceUri")
        if ("content" != scheme) {
            val msg = "Unknown uri scheme $scheme"
            finishWithError(RsError("error", msg))
            return
        }

        var inS: InputStream? = null
        try {
            inS = context.contentResolver.openInputStream(sourceUri)
            // A null stream makes checkNotNull throw IllegalStateException, which neither catch
            // block below handles.
            checkNotNull(inS)

            val url = sourceUri.toString()

            // A name ending in .yla keeps its base, so "storm.yla" becomes "storm"; a missing or
            // other name becomes "land_<millis>".
            val fileName = FileMetaInfo.fromUrl(url)?.let {
                if (it.name.isNotEmpty() && it.name.endsWith(".yla")) {
                    it.name.replace(".yla", "")
                } else {
                    "land_${System.currentTimeMillis()}"
                }
            } ?: "land_${System.currentTimeMillis()}"
            if (StorageAccessHolder.isSafAvailable()) {
                val importedDir = YoStorage.landscapeStorage.findOrCreateDir(
                    LandscapeStorage.StorageDirType.IMPORTED
                ) ?: throw IOException("Unable to open imported directory")
                var targetFileName = "$fileName.yla"
                // check if file exists
                if (importedDir.findFile(targetFileName) != null) {
                    // On a clash, the target becomes "storm_<millis>.yla", so an existing import
                    // is never overwritten.
                    targetFileName = "${fileName}_${System.currentTimeMillis()}.yla"
                }
                val targetFile =
                    importedDir.createFile("application/yowindow", targetFileName)
                if (targetFile == null) {
                    finishWithError(
                        RsError(
                            "error",
                            "Problem creating file $targetFileName in storage"
                        )
                    )
                    return
                }
                val out = context.contentResolver.openOutputStream(targetFile.uri, "w")
                checkNotNull(out)
                FileUtils.copy(inS, out)
                // On this path the result is the document URI string, not a file path.
                resultPath = targetFile.uri.toString()
            } else {
                val dir = Disk.getStorageDir(4)
                val fileDirName = LandscapeFiles.landscapeDir(
                    fileName,
                    dir
                )
                val file = File(dir.path, fileDirName)
                // This creates the parent directories of the file path. The write
                // then goes to the parent directory under the file's name.
                file.parentFile?.mkdirs()

                val ok = FileUtils.writeToFile(inS, checkNotNull(file.parentFile), file.name)
                print(TAG, "performImport: ok=$ok, path=${file.absolutePath}")
                if (!ok) {
                    val msg = "Problem saving file path=${sourceUri.path}"
                    finishWithError(RsError("error", msg))
                    return
                }
                resultPath = "file://" + file.absolutePath
            }

        } catch (e: IOException) {
            // IO failures are reported with the localized "Error" text and the exception message
            // as detail.
            e.printStackTrace()
            finishWithError(
                RsError(
                    "error",
                    LocaleManager.getString("Error"),
                    e.message
                )
            )
            return
        } catch (e: SecurityException) {
            // A refused read reports the source URI in the message.
            e.printStackTrace()
            finishWithError(
                RsError(
                    "error",
                    "Permission denied\n" + "url=" + sourceUri
                )
            )
            return
        } finally {
            // The input stream is closed on every path, including the early returns above.
            inS?.close()
        }

        finishWithError(null)
    }

    override fun doRun() {
        performImport()
    }

    companion object {
        private const val TAG = "ValriRaTask"
    }
}
