package exceptions

import android.app.ForegroundServiceStartNotAllowedException
import android.os.Build

/**
 * True for the refusal Android 12 (API 31) and later give to a foreground service start from the
 * background.
 */
fun IllegalStateException.isServiceStartNotAllowed(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && this is ForegroundServiceStartNotAllowedException
}
