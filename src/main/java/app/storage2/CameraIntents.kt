package app.storage2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** The camera capture intent that writes the photo to a given Uri. */
object CameraIntents {
    /**
     * Null when no camera app can take the intent, so the caller launches nothing. The camera app
     * is granted write access to the Uri.
     */
    @JvmStatic
    fun createCaptureIntent(activity: Activity, uri: Uri): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (intent.resolveActivity(activity.packageManager) == null) {
            return null
        }
        return intent
    }
}
