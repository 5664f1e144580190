package app.landscape.task

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * The backup copies of photo landscape masks: one PNG file a name in the app's "masks" folder.
 */
class MaskStore private constructor(context: Context) {
    private val dir = File(context.filesDir, "masks")

    /**
     * The mask saved under the name, or null when there is none or it can't be read.
     */
    fun loadBitmap(name: String): Bitmap? {
        val file = File(dir, "$name.png")
        if (!file.isFile) {
            return null
        }
        return BitmapFactory.decodeFile(file.path)
    }

    companion object {
        private var instance: MaskStore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MaskStore {
            return instance ?: MaskStore(context.applicationContext ?: context).also { instance = it }
        }
    }
}
