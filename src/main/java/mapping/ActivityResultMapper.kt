package mapping

import android.app.Activity
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Turns the result code an activity sent back into the organizer's result codes
 * (LandscapeOrganizerResult): Android's OK and CANCELED become RESULT_CODE_OK and
 * RESULT_CODE_CANCEL; the organizer's own codes (10 to 19) pass as they are.
 */
object ActivityResultMapper {
    fun map(resultCode: Int): Int {
        return when (resultCode) {
            Activity.RESULT_OK -> LandscapeOrganizerResult.RESULT_CODE_OK
            Activity.RESULT_CANCELED -> LandscapeOrganizerResult.RESULT_CODE_CANCEL
            else -> resultCode
        }
    }
}
