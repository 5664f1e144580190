/*
 * Each factory here adds FLAG_IMMUTABLE to the caller's flags before asking PendingIntent for an
 * activity or broadcast intent; the numbered and Compat names only forward to getActivity or
 * getBroadcast.
 */
package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Makes the app's PendingIntents immutable, as Android 12 (API 31) and later require a mutability
 * flag on every PendingIntent.
 */
object PendingIntents {
    private fun immutable(flags: Int): Int {
        // FLAG_IMMUTABLE exists from API 23, so older versions get the flags unchanged; otherwise
        // FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags or PendingIntent.FLAG_IMMUTABLE else flags
    }

    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        return PendingIntent.getActivity(context, requestCode, intent, immutable(flags))
    }

    /**
     * Forwards to getActivity, so the immutable flag is added once there.
     */
    @JvmStatic
    fun getActivity2(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        return getActivity(context, requestCode, intent, flags)
    }

    @JvmStatic
    fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        return PendingIntent.getBroadcast(context, requestCode, intent, immutable(flags))
    }

    /**
     * Forwards to getBroadcast in the same way for broadcasts.
     */
    @JvmStatic
    fun getBroadcast2(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        return getBroadcast(context, requestCode, intent, flags)
    }

    @JvmStatic
    fun getBroadcastCompat(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent {
        return getBroadcast(context, requestCode, intent, flags)
    }
}
