package app.files

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

object ContentFile {
    /**
     * The document a content URI names: a folder for a tree URI, else a single document. Null
     * when the URI names no document.
     */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri): DocumentFile? {
        return if (DocumentsContract.isTreeUri(uri)) {
            DocumentFile.fromTreeUri(context, uri)
        } else {
            DocumentFile.fromSingleUri(context, uri)
        }
    }
}
