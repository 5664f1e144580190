/*
 * Activity extensions for the lock screen and for opening links. Each toggle uses the platform
 * method on newer API levels and falls back to the matching window flag on older ones.
 */
package app.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import app.locale.LocaleManager
import app.analytics.ErrorReporter

fun Activity.dismissKeyguard() {
    // From API 26 the keyguard manager asks the system to dismiss the lock screen; the null
    // callback means the outcome is not observed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    }
    else {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

fun Activity.cancelKeyguardDismiss() {
    // Clears only the window flag, which is what the pre-API-26 branch of dismissKeyguard sets.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

fun Activity.disableShowWhenLocked() {
    // setShowWhenLocked and setTurnScreenOn exist from API 27, so older releases use the window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
    }
    else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.enableShowWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
    }
    else {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.disableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(false)
    }
    else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.enableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(true)
    }
    else {
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data = uri
        // NEW_TASK lets the viewer start in its own task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        startActivity(intent)
    }
    catch (e: ActivityNotFoundException) {
        Toast.makeText(this, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show()
        ErrorReporter.report(e)
    }
}
