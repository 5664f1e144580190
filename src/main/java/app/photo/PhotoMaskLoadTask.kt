/*
 * Loads a photo with PhotoLoader in the background and attaches a mask bitmap, giving the loaded
 * PhotoData as the task result or finishing with an error. The mask comes from MaskStore's "mask"
 * bitmap when the input has no image, no mask and a backup, and otherwise from the input's own
 * mask, which is then detached from both objects. After loading, the mask is transformed by
 * maskFlag when that is allowed, or else attached unchanged. Success needs an image, and also a
 * mask when requireMaskData is set; produceResult returns null until then.
 */
package app.photo

import android.graphics.Bitmap
import app.log2.AppLog
import java.io.IOException
import rs.core.RsError
import rs.core.task.ResultTask
import rs.lib.mp.pixi.Point2
import app.system.SystemContext
import photo.PhotoData
import photo.PhotoLoader
import app.landscape.task.MaskStore

/**
 * Loads photo data with its mask, restoring the mask from backup when needed.
 */
class PhotoMaskLoadTask(private val photoData: PhotoData, private val maskFlag: Int, private val requireMaskData: Boolean): ResultTask<PhotoData>() {

    /**
     * Set only on success; produceResult returns it.
     */
    private var loadedPhoto: PhotoData? = null

    override fun doRun() {
        AppLog.logMp(TAG, "loadInBackground: hasBackup=%b", photoData.hasBackup)
        val context = SystemContext.initializer.instance().getContext()
        val photoLoader = PhotoLoader(context)
        var maskFile: Bitmap? = null
        var photoData: PhotoData? = null
        var ok = false
        try {
            var photo = PhotoData(this.photoData)
            // hasBackup is cleared on the input and on its working copy before loading, so a later
            // task on the same input takes the other branch even if this restore fails.
            if (this.photoData.image == null && (this.photoData.mask == null) && this.photoData.hasBackup) {
                this.photoData.hasBackup = false
                photo.hasBackup = false
                AppLog.logMp(TAG, "loadInBackground: restoring mask from backup ...")

                // try to create mask from backup version
                val maskStore = MaskStore.getInstance(context)
                val path = "mask"
                maskFile = maskStore.loadBitmap(path)
                if (maskFile == null) {
                    AppLog.logInfo(TAG, "loadInBackground: problem restoring mask!!!")
                    // Returns straight after the error, skipping the success check below.
                    errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
                    return
                }
                val size = Point2()
                size.x = maskFile.width.toFloat()
                size.y = maskFile.height.toFloat()
                photoLoader.setMaskSize(size)
                photoLoader.setFlags(0x06)
                AppLog.logMp(TAG, "loadInBackground: restoring mask from backup ok")
            } else {
                maskFile = photo.mask
                this.photoData.mask = null
                photo.mask = null
                this.photoData.invalidate()
                photo.invalidate()
            }
            AppLog.logDebug(TAG, "loadInBackground: invoking GC ...")
            Runtime.getRuntime().gc()

            AppLog.logMp(TAG, "loadInBackground: loading photoData ...")
            photoData = photoLoader.load(photo)
            // The mask is transformed only when maskFlag is nonzero, an image loaded, a mask
            // exists and canApplyMask agrees; the transformed bitmap replaces the mask and the
            // source bitmap is recycled.
            if (maskFlag != 0 && photoData.image != null && maskFile != null && photoData.canApplyMask()) {
                var bitmap = photoLoader.transformMask(maskFile, maskFlag)
                photoData.mask = bitmap
                maskFile.recycle()
            } else if (photoData.image != null && maskFile != null) {
                var bitmap = photoData.mask
                bitmap?.recycle()
                photoData.mask = maskFile
            } else {
                // No image loaded, so the unused mask bitmap is recycled.
                maskFile?.recycle()
            }
            // Example: requireMaskData false, an image loaded and no mask gives success; with
            // requireMaskData true, the same case fails.
            ok = photoData.image != null && (!this.requireMaskData || photoData.mask != null)
        } catch (e: IOException) {
            AppLog.logInfo(TAG, "loadInBackground: error %s", e.toString())
            AppLog.logError(e)
            // ok is still false here, so the task ends with the error below.
            maskFile?.recycle()
        } catch (e: OutOfMemoryError) {
            AppLog.logInfo(TAG, "loadInBackground: error %s", e.toString())
            e.printStackTrace()
            maskFile?.recycle()
        }
        AppLog.logMp(TAG, "loadInBackground: success=%b", ok)
        if (ok) {
            this.loadedPhoto = photoData
        } else {
            errorFinishThreadSafe(RsError("PHOTO_LOAD_ERROR", "Error"))
        }
    }

    override fun produceResult(): PhotoData? {
        return this.loadedPhoto
    }

    companion object {
        private const val TAG = "PhotoAndMaskLoadTask"
    }

}
