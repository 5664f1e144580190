package app.analytics

import resource.ResourceLocator
import rs.core.task.Task2

/**
 * The service behind the app's remote config: it loads the defaults, fetches the remote values,
 * and answers the active value of a key.
 */
interface RemoteConfigProvider {
    fun setDebugMode(debugMode: Boolean)

    fun createFetchTask(cacheExpiration: Long): Task2

    fun createDefaultsTask(xmlLocator: ResourceLocator): Task2

    fun activate()

    fun getBoolean(key: String): Boolean

    fun getString(key: String): String

    fun getLong(key: String): Long
}
