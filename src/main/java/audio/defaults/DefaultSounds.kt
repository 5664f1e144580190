package audio.defaults

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/**
 * The alarm sounds the system ships (MediaStore audio on internal storage marked as alarms), for
 * the guide that checks whether the device can ring an alarm at all.
 */
object DefaultSounds {

    /** The "silent" choice of the ringtone picker: no sound. */
    @JvmField
    val SILENCE_URI: Uri = Uri.EMPTY

    /**
     * Content uris of the alarm sounds; [selection] and [selectionArgs] narrow the query further.
     * No provider (or no rows) gives an empty list.
     */
    fun queryAll(
        resolver: ContentResolver,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?
    ): List<Uri> {
        val collection = MediaStore.Audio.Media.INTERNAL_CONTENT_URI
        val alarms = MediaStore.Audio.Media.IS_ALARM + " != 0"
        val where = if (selection == null) alarms else "($alarms) AND ($selection)"
        val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID)
        val result = ArrayList<Uri>()
        val cursor = try {
            resolver.query(collection, columns, where, selectionArgs, null)
        } catch (e: RuntimeException) {
            null
        } ?: return result
        cursor.use {
            val idColumn = it.getColumnIndex(MediaStore.Audio.Media._ID)
            while (it.moveToNext()) {
                if (idColumn < 0) continue
                result.add(ContentUris.withAppendedId(collection, it.getLong(idColumn)))
            }
        }
        return result
    }
}
