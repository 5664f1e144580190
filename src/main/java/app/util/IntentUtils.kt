package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.storage.StorageManager
import android.provider.DocumentsContract

object IntentUtils {
    /** Copies action, data and type, categories and extras of [from] into [to]. */
    @JvmStatic
    fun copyIntent(from: Intent, to: Intent) {
        to.action = from.action
        to.setDataAndType(from.data, from.type)
        val categories = from.categories
        if (categories != null) {
            for (category in categories) {
                to.addCategory(category)
            }
        }
        val extras = from.extras
        if (extras != null) {
            to.putExtras(extras)
        }
    }

    @JvmStatic
    fun openDocumentTreeIntent(): Intent {
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    }

    /** The folder the system's folder picker opens at: the primary storage volume's root. */
    @JvmStatic
    fun getInitialUri(context: Context): Uri? {
        val storage = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val intent = storage.primaryStorageVolume.createOpenDocumentTreeIntent()
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)
    }

    /** Whether some activity takes the speech recognizer's intent. */
    @JvmStatic
    fun isSpeechRecognitionAvailable(context: Context): Boolean {
        return context.packageManager.queryIntentActivities(SpeechIntents.createRecognizeIntent(), 0).isNotEmpty()
    }
}
