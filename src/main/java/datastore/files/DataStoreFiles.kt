/*
 * Builds the path of a named file under the "datastore" subdirectory of the application's private
 * files directory.
 */
package datastore.files

import android.content.Context
import java.io.File

fun Context.getDataStoreFile(fileName: String): File {
    return File(applicationContext.filesDir, "datastore/$fileName")
}
