package photo

import android.graphics.Bitmap
import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo landscape being edited: its info, where its file lives (uri, sourceUri), the loaded
 * photo and sky mask bitmaps, and the photo's encoded bytes and mask bitmap to save.
 */
class PhotoData(@JvmField var landscapeInfo: LandscapeInfo?) {
    /**
     * Where the landscape is saved now; for a document, its document uri.
     */
    var uri: Uri? = null
    var sourceUri: Uri? = null

    /**
     * The data this one was copied from for editing, or null for an original.
     */
    var previousPhotoData: PhotoData? = null

    /**
     * The encoded photo to save; null to copy it from the current landscape file.
     */
    var bytes: ByteArray? = null

    /**
     * The mask to save; fallbackBitmap gives the size of a blank mask when there is none.
     */
    var bitmap: Bitmap? = null
    var fallbackBitmap: Bitmap? = null

    @JvmField
    var photo: Bitmap? = null
    var mask: Bitmap? = null

    /**
     * Full-resolution photo pixels per loaded photo pixel.
     */
    var scale = 1f
    var hasBackup = false
    var isExternal = false
    var isCameraPhoto = false
    private var useDocumentStorage = false
    private var invalid = false

    var image: Bitmap?
        get() = photo
        set(value) {
            photo = value
        }

    constructor(source: PhotoData) : this(source.landscapeInfo) {
        copyFrom(source)
    }

    /**
     * A copy of source under another info, which keeps source as its previous data.
     */
    constructor(info: LandscapeInfo?, source: PhotoData) : this(info) {
        copyFrom(source)
        landscapeInfo = info
        previousPhotoData = source
    }

    private fun copyFrom(source: PhotoData) {
        uri = source.uri
        sourceUri = source.sourceUri
        previousPhotoData = source.previousPhotoData
        bytes = source.bytes
        bitmap = source.bitmap
        fallbackBitmap = source.fallbackBitmap
        photo = source.photo
        mask = source.mask
        scale = source.scale
        hasBackup = source.hasBackup
        isExternal = source.isExternal
        isCameraPhoto = source.isCameraPhoto
        useDocumentStorage = source.useDocumentStorage
        invalid = source.invalid
    }

    fun setUseDocumentStorage(value: Boolean) {
        useDocumentStorage = value
    }

    fun isDocument(): Boolean = useDocumentStorage

    fun isNewLandscape(): Boolean = landscapeInfo?.isNew() ?: true

    /**
     * Marks the loaded bitmaps as stale, so the photo is loaded again before use.
     */
    fun invalidate() {
        invalid = true
    }

    fun isInvalid(): Boolean = invalid

    /**
     * A mask fits only over a loaded photo.
     */
    fun canApplyMask(): Boolean = photo != null && !invalid

    override fun toString(): String {
        return "PhotoData(id=${landscapeInfo?.id}, uri=$uri, sourceUri=$sourceUri, photo=${photo?.width}x${photo?.height}, " +
            "mask=${mask?.width}x${mask?.height}, scale=$scale, document=$useDocumentStorage, invalid=$invalid)"
    }
}
