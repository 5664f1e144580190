package app.util

import android.content.Intent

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
}
