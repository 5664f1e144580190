package devtools

import android.content.Context
import android.os.StrictMode

/** Debug builds: StrictMode logs disk and network work on the main thread and leaked objects. */
object StrictModeInitializer {
    @JvmStatic
    fun init(context: Context) {
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build()
        )
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder()
                .detectLeakedClosableObjects()
                .detectActivityLeaks()
                .penaltyLog()
                .build()
        )
    }
}
