package mi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Intents that open the landscape editor: the activity that hosts the photo editor screens
 * (yo.valdero.activity.ValdeRoActivity, named by its screens), on the landscape of the given uri;
 * the extras name the screen to show (EXTRA_SCREEN).
 */
object LandscapeEditorIntents {
    @JvmStatic
    fun create(context: Context, landscapeUri: Uri, extras: Bundle): Intent {
        val intent = Intent()
        intent.setClassName(context, "yo.valdero.activity.ValdeRoActivity")
        intent.data = landscapeUri
        intent.putExtras(extras)
        return intent
    }
}
