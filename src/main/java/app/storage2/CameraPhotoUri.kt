/*
 * Builds a URI where a camera can write a new photo named camera_landscape_ plus a timestamp.
 */
package app.storage2

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import app.platform.AppServices
import rs.core.file.FileUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraPhotoUri {
    @JvmStatic
    fun createPhotoUri(context: Context): Uri? {
        // From Android N a file is created first and exposed through the app's FileProvider as a
        // content URI; the result is null if creating the file fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val file = createPhotoFile(context)
            if (file == null) return null
            return FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, file)
        }

        // Older versions get a plain file URI in the public Pictures folder, and no file is
        // created here.
        val storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val file = File(storagePath, buildPhotoFileName() + ".jpg")
        return Uri.fromFile(file)
    }

    private fun createPhotoFile(context: Context): File? {
        return FileUtil.createFile(context, buildPhotoFileName(), ".jpg")
    }

    private fun buildPhotoFileName(): String {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "camera_landscape_$timeStamp"
    }
}
