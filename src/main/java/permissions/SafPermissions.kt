package permissions

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The persisted access the system's folder picker (Storage Access Framework) grants to a document
 * tree: taken when the user picks the folder, released when the app forgets it.
 */
object SafPermissions {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    fun releasePermission(context: Context, uri: Uri) {
        context.contentResolver.releasePersistableUriPermission(uri, FLAGS)
    }

    /** Whether read and write access to [uri] is still held. */
    fun hasPermission(context: Context, uri: Uri): Boolean {
        return context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
    }
}
