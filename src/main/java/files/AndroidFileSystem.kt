package files

import android.content.Context

/** The app's file system on Android, bound to the application context. */
class AndroidFileSystem(val context: Context)
