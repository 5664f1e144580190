package he

import android.net.Uri
import android.provider.OpenableColumns
import platform.AppContext

/** Looks up a content Uri's type and name through the content resolver. */
object ContentFiles {
    /** Null when the provider reports neither a type nor a name for the Uri. */
    @JvmStatic
    fun resolve(url: String): ContentFile? {
        val uri = Uri.parse(url)
        val resolver = AppContext.getContext().contentResolver
        val type = try {
            resolver.getType(uri)
        } catch (e: SecurityException) {
            null
        }
        var name: String? = null
        try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                }
            }
        } catch (e: SecurityException) {
            name = null
        }
        if (type == null && name == null) {
            return null
        }
        return ContentFile(type, name)
    }
}
