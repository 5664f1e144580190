/*
 * Loads a landscape's photo and optional mask from files and merges them into one CachedBitmap.
 * loadPhoto runs the whole load: it reads and caches the raw bytes, decodes the photo through
 * decodePhoto, builds the mask in renderLandscapeBitmap and combines the two in applyMask. Each
 * loadPhoto call resets photo, error, maskCopy and sampleSize first, and callers read them
 * afterwards. The callback, clearPixels and keepCopy options only take effect if they are set
 * before loadPhoto, and release recycles what a run leaves behind.
 */
package app.fenneren

import bitmap.CachedBitmap
import app.analytics.Logger
import rs.core.RsError
import rs.core.print
import rs.lib.mp.pixi.BitmapLoader
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoMasker(private val landscapeViewInfo: LandscapeViewInfo) {
    var photo: CachedBitmap? = null
        private set
    var error: RsError? = null
        private set
    var maskCopy: CachedBitmap? = null
        private set

    /**
     * Decode sample size that produced photo. It starts from PhotoSampler, doubles on each
     * out-of-memory retry and stays 0 when loadPhoto returns before decoding.
     */
    var sampleSize: Int = 0
        private set

    private var fileReader:PhotoFileHelper? = null
    /**
     * Raw file bytes are kept across loadPhoto calls, so a later call decodes them again without
     * rereading the files; maskBytes stays null when no mask file is read.
     */
    private var photoBytes:ByteArray? = null
    private var maskBytes:ByteArray? = null

    private var callback: ((CachedBitmap) -> Unit)? = null
    private var keepCopy = false
    private var clearPixels = false
    private var backgroundColor = 0xffffff.toLong()

    init {
        if (landscapeViewInfo.id == LandscapeViewInfo.ID_NIGHT) {
            backgroundColor = 0
        }
    }

    /**
     * Closes the shared file reader in every case. On a non-memory error it also deletes the cached
     * file it read, but it rethrows every error so the caller can tell the two apart.
     */
    private fun decodePhoto(data: ByteArray, sampleSize: Int): CachedBitmap? {
        var bitmap: CachedBitmap? = null
        try {
            bitmap = BitmapLoader.decodeBitmap(data, sampleSize)
            bitmap.allocate(2880)
        } catch (e: RsError) {
            if (e.errorId == "outOfMemory") {
                bitmap?.recycle()
                throw e
            }
            bitmap?.recycle()
            fileReader?.deleteCachedFile()
            throw e
        } finally {
            fileReader?.close()
        }
        return bitmap
    }

     /**
      * Decodes the mask at a sample size chosen for the photo's dimensions and stretches it to
      * exactly those dimensions. When the manifest gives a radius, it blurs the mask: a radius of
      * 0.5 becomes 0.5 * 24 + 1 = 13 pixels, and NaN or non-positive radii skip the blur. With
      * keepCopy set, maskCopy receives a copy of the finished, blurred mask. A zero-sized photo
      * raises IllegalStateException.
      */
     private fun renderLandscapeBitmap(sourceBitmap: CachedBitmap, maskData: ByteArray): CachedBitmap? {
         val localPath = landscapeViewInfo.landscapeInfo.localPath
         if (sourceBitmap.width > 0 && sourceBitmap.height > 0) {
             val decodeSize = PhotoSampler.getSampleSizeForSize(maskData, sourceBitmap.width, sourceBitmap.height)
             var maskBitmap = decodePhoto(maskData, decodeSize) ?: return null
             maskBitmap.setSize(sourceBitmap.width, sourceBitmap.height, 0)
             val maskBlurRadius = landscapeViewInfo.manifest.maskBlurRadius
             if (!maskBlurRadius.isNaN() && maskBlurRadius > 0) {
                 val blurRadius = maskBlurRadius * 24f + 1
                 val scale = landscapeViewInfo.manifest.maskBlurScale
                 rs.core.print("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=" + blurRadius + ", scale=" + scale)
                 maskBitmap.blur(blurRadius.toInt(), scale, 3)
             }
             if (keepCopy) {
                 maskCopy = maskBitmap.copy()
             }
             return maskBitmap
         } else {
             throw IllegalStateException("Unexpected bitmap dimensions, width=" + sourceBitmap.width + ", height=" + sourceBitmap.height + ", landscapeLocalPath=" + localPath)
         }
     }

    private fun setError(message: String?) {
        error = RsError("error", message)
    }

    /**
     * The mask is recycled here, so callers must not use it afterwards. When an outline blur is
     * required, the masked photo is drawn into a new blank bitmap with blur radius 2 and that
     * bitmap is returned, and the passed photo is recycled.
     */
    private fun applyMask(photo: CachedBitmap, mask: CachedBitmap): CachedBitmap {
        var bitmap = photo
        mask.clear()
        bitmap.drawMasked(mask, 3, 3)
        mask.recycle()
        if (landscapeViewInfo.manifest.isOutlineBlurRequired) {
            val alphaLayer = bitmap.createBlank()
            alphaLayer.setBlurRadius(2f)
            alphaLayer.drawFrom(bitmap, 1)
            bitmap.recycle()
            bitmap = alphaLayer
        }
        return bitmap
    }

    fun release() {
        photo?.recycle()
        photo = null
        maskCopy?.recycle()
        maskCopy = null
    }

    /**
     * On a recorded failure it returns early with error set and photo null; only on success does
     * it assign photo and invoke the callback. A missing mask file is not an error: the photo is
     * then used unmasked.
     */
    fun loadPhoto() {
        var maskBitmap: CachedBitmap? = null
        photo = null
        error = null
        maskCopy = null
        sampleSize = 0
        var photoPath: String
        var maskPath: String
        val landscapeId = landscapeViewInfo.id
        if (landscapeId != null) {
            photoPath = "${landscapeId}_photo.jpg"
            maskPath = "${landscapeId}_mask.png"
        } else {
            photoPath = "photo.jpg"
            maskPath = "mask.png"
        }

        val fe:PhotoFileHelper
        try {
            fe = PhotoFileHelper(landscapeViewInfo.landscapeInfo)
            fileReader = fe
        }
        catch (e:RsError) {
            setError(e.message)
            return
        }
        // Photo bytes are read only once. If the read gives nothing, the reader is closed here
        // because decodePhoto, which normally closes it, never runs.
        if (photoBytes == null) {
            photoBytes = fe.readFileBytes(photoPath)
            if (photoBytes == null) {
                setError("Photo-file is not read: ${photoPath}")
                fe.close()
                return
            }
        }
        if (maskBytes == null) {
            maskBytes = fe.readFileBytes(maskPath)
        }


        val photoBytes = checkNotNull(this.photoBytes)
        sampleSize = PhotoSampler.getPhotoSampleSize(photoBytes)
        // On out-of-memory, retry with a doubled sample size
        while (sampleSize <= 16) {
            var bitmap: CachedBitmap? = null
            try {
                bitmap = decodePhoto(photoBytes, sampleSize)
                if (bitmap == null) {
                    Logger.logException(IllegalStateException("Can't load bitmap"))
                    setError("Can't load landscape")
                    return
                }
                val maskData = maskBytes
                if (maskData != null) {
                    maskBitmap = renderLandscapeBitmap(bitmap, maskData)
                    if (maskBitmap != null) {
                        print("Photo w=" + bitmap.width + " h=" + bitmap.height)
                        print("Mask w=" + maskBitmap.width + " h=" + maskBitmap.height)
                        bitmap = applyMask(bitmap, maskBitmap)
                        bitmap.setBackground(backgroundColor)
                    }
                }
                photo = bitmap
                break
            } catch (e: RsError) {
                // Out-of-memory frees every bitmap from this attempt before retrying at the
                // doubled size; any other RsError ends the load with its message.
                if (e.errorId == "outOfMemory") {
                    photo?.recycle()
                    bitmap?.recycle()
                    maskBitmap?.recycle()
                    sampleSize *= 2
                } else {
                    setError(e.message)
                    return
                }
            }
        }

        // The loop only passes 16 after out-of-memory at every size: starting at 2, it tries 2, 4,
        // 8 and 16, then stops at 32.
        if (sampleSize > 16) {
            setError("Sample size greater than 16")
            return
        }

        val photo = this.photo
        if (photo == null) {
            Logger.logValue("sampleSize", sampleSize)
            throw IllegalStateException("photo is null")
        }

        // Zeroes only the first row of bytes, which is width times bytes per pixel, for example
        // 1000 * 4 = 4000 bytes.
        if (clearPixels) {
            val pixels = checkNotNull(photo.pixels)
            val pixelsSize = photo.width * photo.bytesPerPixel
            for (i in 0 until pixelsSize) {
                pixels[i] = 0.toByte()
            }
        }

        callback?.invoke(photo)
    }

    fun setCallback(callback: ((CachedBitmap) -> Unit)?) {
        this.callback = callback
    }

    fun setClearPixels(clearPixels: Boolean) {
        this.clearPixels = clearPixels
    }

    fun setKeepCopy(keepCopy: Boolean) {
        this.keepCopy = keepCopy
    }

    companion object {

    }


}
