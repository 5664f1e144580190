package photo

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A photo landscape being edited: its info, where its file lives (uri, sourceUri), the loaded
 * photo and sky mask bitmaps, and the photo's encoded bytes and mask bitmap to save.
 */
class PhotoData(@JvmField var landscapeInfo: LandscapeInfo?) : Parcelable {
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

    /** The landscape's info, as the sky eraser names it. */
    var info: LandscapeInfo?
        get() = landscapeInfo
        set(value) {
            landscapeInfo = value
        }

    /** The data this one was copied from for editing (see previousPhotoData). */
    val source: PhotoData?
        get() = previousPhotoData

    /** Set while the screen's state is saved, so the bitmaps are kept for the restore. */
    var backupRequired = false

    /** Where the photo file was picked from (camera or gallery). */
    var photoUri: Uri? = null

    /** The editor screens' saved states: the landscape view, the photo and its crop. */
    var viewState: Bundle? = null
    var photoState: Bundle? = null
    var cropState: Bundle? = null

    /** The sky mask as encoded (PNG) bytes, when it was read or made so. */
    private var maskBytes: ByteArray? = null

    /** A sky mask was made for the photo, so it is to be saved with it. */
    val isMaskNeeded: Boolean
        get() = bitmap != null || mask != null

    fun id(): String? = landscapeInfo?.id

    fun maskData(): ByteArray? = maskBytes

    fun setMaskData(value: ByteArray?) {
        maskBytes = value
    }

    /**
     * Drops the mask, so that it is made again. The bitmaps may be shared with the data this was
     * copied from, so they are let go, not recycled.
     */
    fun releaseMask() {
        mask = null
        bitmap = null
        maskBytes = null
    }

    /** Lets go of the photo, the mask and the bytes to save (see releaseMask). */
    fun release() {
        releaseMask()
        photo = null
        fallbackBitmap = null
        bytes = null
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
        photoUri = source.photoUri
        maskBytes = source.maskBytes
        viewState = source.viewState
        photoState = source.photoState
        cropState = source.cropState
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

    /**
     * The landscape (by its id), the uris, the scale and the flags; the bitmaps and bytes stay
     * behind, so a restored copy loads its photo again.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(landscapeInfo?.id)
        dest.writeParcelable(uri, flags)
        dest.writeParcelable(sourceUri, flags)
        dest.writeParcelable(photoUri, flags)
        dest.writeFloat(scale)
        dest.writeInt(if (hasBackup) 1 else 0)
        dest.writeInt(if (isExternal) 1 else 0)
        dest.writeInt(if (isCameraPhoto) 1 else 0)
        dest.writeInt(if (useDocumentStorage) 1 else 0)
        dest.writeBundle(viewState)
        dest.writeBundle(photoState)
        dest.writeBundle(cropState)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(source: Parcel): PhotoData {
            val id = source.readString()
            val result = PhotoData(id?.let { LandscapeInfoCollection.getOrNull(it) })
            val loader = PhotoData::class.java.classLoader
            result.uri = source.readParcelable(loader)
            result.sourceUri = source.readParcelable(loader)
            result.photoUri = source.readParcelable(loader)
            result.scale = source.readFloat()
            result.hasBackup = source.readInt() == 1
            result.isExternal = source.readInt() == 1
            result.isCameraPhoto = source.readInt() == 1
            result.useDocumentStorage = source.readInt() == 1
            result.viewState = source.readBundle(loader)
            result.photoState = source.readBundle(loader)
            result.cropState = source.readBundle(loader)
            // The bitmaps were not kept, so the photo is loaded again before use.
            result.invalidate()
            return result
        }

        override fun newArray(size: Int): Array<PhotoData?> = arrayOfNulls(size)
    }
}
