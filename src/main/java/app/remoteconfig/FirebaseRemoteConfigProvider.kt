/*
 * Implements the app's remote-config interface on Firebase Remote Config. The Firebase instance is
 * created on first use, after FirebaseApp is initialized with the application context, and every
 * getter reads from it. Fetching and default loading are handed to task objects that look up the
 * Firebase singleton themselves. activate() makes fetched values visible to the getters.
 */
package app.remoteconfig

import app.analytics.RemoteConfigProvider
import app.system.SystemContext
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import rs.core.task.Task2
import resource.ResourceLocator
import resource.XmlResourceLocator

class FirebaseRemoteConfigProvider: RemoteConfigProvider {
    private val configLazy = lazy { createConfig() }
    private val config: FirebaseRemoteConfig by configLazy

    /**
     * Whatever debugMode is, any call sets a zero minimum fetch interval, so each fetch may go to
     * the server.
     */
    override fun setDebugMode(debugMode: Boolean) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
        config.setConfigSettingsAsync(configSettings)
    }

    override fun createFetchTask(cacheExpiration: Long): Task2 {
        return RemoteConfigFetchTask(cacheExpiration)
    }

    override fun getBoolean(key: String) = config.getBoolean(key)

    override fun getString(key: String): String {
        return config.getString(key)
    }

    override fun getLong(key: String) = config.getLong(key)

    override fun createDefaultsTask(xmlLocator: ResourceLocator): Task2 {
        // Only an XmlResourceLocator is accepted; any other locator makes this cast throw
        // ClassCastException.
        return RemoteConfigDefaultsTask((xmlLocator as XmlResourceLocator).resId)
    }

    override fun activate() {
        config.activate()
    }

    companion object {
        private fun createConfig(): FirebaseRemoteConfig {
            FirebaseApp.initializeApp(SystemContext.getInstance().getAppContext())
            return FirebaseRemoteConfig.getInstance()
        }
    }
}
