package yo.app

import android.net.Uri
import app.activity.ActivityResultController
import rs.core.event.ObjectEventListener

/**
 * The camera's answer to a capture into [uri]: a taken photo is loaded for the wizard; a
 * cancelled capture ends in callback(null).
 */
class PhotoPickedListener(
    private val uri: Uri,
    private val host: MainWizardHost,
    private val callback: (photo.PhotoInfo?) -> Unit
) : ObjectEventListener<ActivityResultController.Result> {
    override fun onEvent(value: ActivityResultController.Result) {
        if (!value.success) {
            callback(null)
            return
        }
        host.loadPhotoForWizard(uri, callback)
    }
}
