// A stand-in for Firebase Remote Config (an outside service that can't be had): the defaults
// come from the app's XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>);
// there is no backend, so fetch() fails and activate() leaves the defaults in force. A key with
// no value reads as false, "" or 0.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val context: Context?) {
    private val defaults = LinkedHashMap<String, String>()
    private val fetched = LinkedHashMap<String, String>()
    private val active = LinkedHashMap<String, String>()
    var configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        configSettings = settings
        return done(null)
    }

    fun setDefaultsAsync(resId: Int): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        val ctx = context
        if (ctx == null) {
            source.setException(IllegalStateException("FirebaseApp is not initialized"))
            return source.task
        }
        try {
            readDefaults(ctx, resId)
            source.setResult(null)
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    fun setDefaultsAsync(map: Map<String, Any>): Task<Void?> {
        for ((k, v) in map) defaults[k] = v.toString()
        return done(null)
    }

    fun fetch(cacheExpiration: Long): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        source.setException(IllegalStateException("remote config has no backend here"))
        return source.task
    }

    fun activate(): Task<Boolean> {
        val changed = fetched.isNotEmpty()
        active.putAll(fetched)
        fetched.clear()
        return done(changed)
    }

    private fun value(key: String): String? = active[key] ?: defaults[key]

    fun getString(key: String): String = value(key) ?: ""

    /**
     * Only true, 1, yes and on (trimmed, in any case) read as true, whereas Remote Config also
     * accepts t and y.
     */
    fun getBoolean(key: String): Boolean = value(key)?.trim()?.lowercase() in setOf("true", "1", "yes", "on")

    fun getLong(key: String): Long = value(key)?.trim()?.toLongOrNull() ?: 0L

    fun getDouble(key: String): Double = value(key)?.trim()?.toDoubleOrNull() ?: 0.0

    private fun readDefaults(ctx: Context, resId: Int) {
        val parser = ctx.resources.getXml(resId)
        var key: String? = null
        var value: String? = null
        var tag: String? = null
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry" && key != null) {
                        defaults[key] = value ?: ""
                        key = null
                        value = null
                    }
                    tag = null
                }
            }
            parser.next()
        }
    }

    private fun <T> done(result: T): Task<T> {
        val source = TaskCompletionSource<T>()
        source.setResult(result)
        return source.task
    }

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            // When FirebaseApp is not initialized, this builds and keeps an instance with a null
            // context, whose setDefaultsAsync(resId) then fails. The SDK's getInstance throws
            // IllegalStateException in that case.
            val i = instance ?: FirebaseRemoteConfig(FirebaseApp.applicationContext).also { instance = it }
            return i
        }
    }
}
