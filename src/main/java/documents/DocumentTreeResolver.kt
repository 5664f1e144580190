package documents

import android.content.Context

/** Resolves document trees (the storage access framework) through the application context. */
class DocumentTreeResolver(val context: Context)
