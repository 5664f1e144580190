/*
 * Copies an intent's data URI as text, its MIME type and its extras into this result and returns
 * it; a null intent leaves the result unchanged.
 */
package app.intent

import activity.ActivityResultData
import android.content.Intent
import app.util.BundleUtils
import controller.ControllerArguments

fun ActivityResultData.fillFromIntent(intent: Intent?): ActivityResultData {
    if (intent == null) return this

    // Basic result data
    data = intent.data?.toString()
    type = intent.type

    // Extras
    arguments = intent.extras?.let { bundle ->
        ControllerArguments(BundleUtils.toMap(bundle))
    } ?: ControllerArguments()

    return this
}
