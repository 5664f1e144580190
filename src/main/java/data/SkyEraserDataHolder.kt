package data

import photo.PhotoData

/**
 * What the photo editor's activity gives its pages (app.landscape.editor.BasePhotoFragment): the
 * photo landscape being edited, and its loading.
 */
interface SkyEraserDataHolder {
    /** The photo landscape being edited, or null while none is loaded. */
    fun getPhotoData(): PhotoData?

    /**
     * Loads the photo landscape (again, when it is missing, invalid or without its photo) and
     * gives it to [callback] on the main thread. [flags] are PhotoLoader flags; with [required]
     * a failed load ends the editor.
     */
    fun requestPhotoData(flags: Int, required: Boolean, callback: PhotoDataCallback)

    fun interface PhotoDataCallback {
        fun onPhotoDataLoaded(photoData: PhotoData)
    }
}
