package resource

import android.content.Context

/**
 * An XML resource of the app (R.xml.*), read through [context].
 */
class XmlResourceLocator(val context: Context, val resId: Int) : ResourceLocator
