package photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.Disk
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.math.max

/**
 * Reads photo landscapes: the photo ("photo.jpg") and sky mask ("mask.png") of a landscape file
 * (a zip, or a folder holding the same names), decoded to at most maxSize pixels a side.
 */
class PhotoLoader(private val context: Context) {
    private var maskSize: Point2? = null
    private var flags = 0
    private var photoWidth = 0
    private var photoHeight = 0

    /**
     * With FLAG_MASK_SIZE the photo is decoded to this size, so that a mask of it fits.
     */
    fun setMaskSize(size: Point2) {
        maskSize = size
    }

    fun setFlags(value: Int) {
        flags = value
    }

    fun dirPath(dirType: Int): String = Disk.getStorageDirPath(dirType)

    fun getDirectory(dirType: Int): String = dirPath(dirType)

    /**
     * Decodes the photo (and, without FLAG_SKIP_MASK, the mask) into data and returns it.
     */
    @Throws(IOException::class)
    fun load(data: PhotoData): PhotoData {
        val wantMask = flags and FLAG_SKIP_MASK == 0 && data.mask == null
        val entries = readEntries(data, wantMask)
        val photoBytes = data.bytes ?: entries[PHOTO_NAME] ?: throw IOException("No photo in landscape, $data")
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size, bounds)
        val size = maskSize
        var photo: Bitmap?
        if (flags and FLAG_MASK_SIZE != 0 && size != null) {
            val factor = max(bounds.outWidth / size.x, bounds.outHeight / size.y)
            photo = decode(photoBytes, sampleSize(factor.toInt(), false))
            if (photo != null && (photo.width != size.x.toInt() || photo.height != size.y.toInt())) {
                val scaled = Bitmap.createScaledBitmap(photo, size.x.toInt(), size.y.toInt(), true)
                if (scaled !== photo) photo.recycle()
                photo = scaled
            }
        } else {
            val factor = max(bounds.outWidth, bounds.outHeight).toFloat() / MAX_SIZE
            photo = decode(photoBytes, sampleSize(factor.toInt(), false))
        }
        if (photo == null) throw IOException("Photo decode failed, $data")
        data.photo = photo
        photoWidth = photo.width
        photoHeight = photo.height
        // e.g. a 4000 pixel wide photo loaded 1000 wide has scale 4
        data.scale = if (bounds.outWidth > 0) bounds.outWidth.toFloat() / photo.width else 1f
        if (wantMask) {
            val maskBytes = entries[MASK_NAME]
            if (maskBytes != null) {
                data.mask = transformMask(decode(maskBytes, 1) ?: throw IOException("Mask decode failed, $data"), 0)
            }
        }
        return data
    }

    /**
     * The mask sized to the last loaded photo; a nonzero flag filters the scaling.
     */
    fun transformMask(mask: Bitmap, flag: Int): Bitmap {
        if (photoWidth == 0 || (mask.width == photoWidth && mask.height == photoHeight)) {
            return mask.copy(Bitmap.Config.ARGB_8888, true)
        }
        return Bitmap.createScaledBitmap(mask, photoWidth, photoHeight, flag != 0)
    }

    private fun decode(bytes: ByteArray, sampleSize: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        options.inMutable = true
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private fun readEntries(data: PhotoData, wantMask: Boolean): Map<String, ByteArray> {
        val names = if (wantMask) setOf(PHOTO_NAME, MASK_NAME) else setOf(PHOTO_NAME)
        val uri = data.uri
        if (data.isDocument() && uri != null) {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Failed to open $uri")
            return readZip(input, names)
        }
        val path = data.landscapeInfo?.getLocalPath() ?: uri?.path ?: return emptyMap()
        val file = File(localPath(path))
        if (file.isDirectory) {
            val result = HashMap<String, ByteArray>()
            for (name in names) {
                val entry = File(file, name)
                if (entry.exists()) result[name] = entry.readBytes()
            }
            return result
        }
        return readZip(FileInputStream(file), names)
    }

    private fun readZip(input: InputStream, names: Set<String>): Map<String, ByteArray> {
        val result = HashMap<String, ByteArray>()
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (entry.name in names) result[entry.name] = zip.readBytes()
                entry = zip.nextEntry
            }
        }
        return result
    }

    /**
     * Turns a landscape name into its file name: characters other than letters, digits, space,
     * "-" and "_" become "_", and the landscape extension is added.
     */
    class NameNormalizer {
        fun normalize(name: String): String {
            val base = name.trim().removeSuffix(EXTENSION)
            val text = StringBuilder()
            for (c in base) {
                text.append(if (c.isLetterOrDigit() || c == ' ' || c == '-' || c == '_') c else '_')
            }
            return text.toString() + EXTENSION
        }
    }

    companion object {
        const val FLAG_MASK_SIZE = 0x02
        const val FLAG_SKIP_MASK = 0x04
        private const val MAX_SIZE = 2048
        private const val PHOTO_NAME = "photo.jpg"
        private const val MASK_NAME = "mask.png"
        private const val EXTENSION = ".yla"

        @JvmField
        val normalizer = NameNormalizer()

        /**
         * The file name a custom landscape name is saved under.
         */
        @JvmStatic
        fun parseId(name: String): String = normalizer.normalize(name)

        private fun localPath(id: String): String {
            return if (id.startsWith("file://")) checkNotNull(Uri.parse(id).path) else id
        }

        /**
         * True when the landscape of this id is stored as a folder rather than a zip file.
         */
        @JvmStatic
        fun isDirectory(id: String): Boolean = File(localPath(id)).isDirectory

        /**
         * The landscape files of dir: zips with the landscape extension and folders holding a
         * landscape manifest.
         */
        @JvmStatic
        fun listPhotos(dir: File): List<File> {
            val files = dir.listFiles() ?: return emptyList()
            return files.filter {
                it.name.endsWith(EXTENSION) || (it.isDirectory && File(it, "landscape.ywlj").exists())
            }
        }

        /**
         * BitmapFactory's sample size for a reduction factor: the factor itself when exact, else
         * the largest power of two not above it (1 for factors below 2).
         */
        @JvmStatic
        fun sampleSize(factor: Int, exact: Boolean): Int {
            if (factor <= 1) return 1
            if (exact) return factor
            var size = 1
            while (size * 2 <= factor) size *= 2
            return size
        }
    }
}
