/*
 * Every read and write goes to one private preferences file, opened lazily on first use, so
 * AppContext.context must be ready by that first call. Writes use apply, which changes the
 * in-memory values at once and saves to disk in the background.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import platform.AppContext

/**
 * The app's small key/value settings (launch count, commenter, flags), kept in the application's
 * shared preferences.
 */
object Settings {

    private const val FILE_NAME = "settings"

    private val prefs: SharedPreferences by lazy {
        AppContext.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun contains(key: String): Boolean = prefs.contains(key)

    /**
     * Returns the value as whatever type it was stored as, or null when the key is absent.
     */
    fun get(key: String): Any? = prefs.all[key]

    fun getString(key: String, default: String?): String? = prefs.getString(key, default)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) = setBoolean(key, value)

    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
