package app.settings3

import app.analytics.RemoteConfigProvider
import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resource.ResourceLocator
import rs.core.task.NoopTask
import rs.core.task.Task2
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.ui.settings.core.ItemStream
import yo.ui.settings.core.SliderItem

/**
 * The main Settings screen (SettingsActivity's AppSettings) in the free Play edition: it offers the
 * subscription, stores the sound volume and the parallax switch, and won't hide the links bar,
 * asking to subscribe instead.
 */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * Remote config provider whose tasks are NoopTask and which returns false, an empty string and
     * 0 for every key.
     */
    private class NoRemoteConfig : RemoteConfigProvider {
        override fun setDebugMode(debugMode: Boolean) {}
        override fun createFetchTask(cacheExpiration: Long): Task2 = NoopTask()
        override fun createDefaultsTask(xmlLocator: ResourceLocator): Task2 = NoopTask()
        override fun activate() {}
        override fun getBoolean(key: String) = false
        override fun getString(key: String) = ""
        override fun getLong(key: String) = 0L
    }

    @Test
    fun freeEditionStoresChangesButKeepsTheLinksBar() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        // Installed before the screen is built, so the items read their values through this
        // provider.
        YoModel.remoteConfig = YoRemoteConfig(NoRemoteConfig())
        SoundOptions.volume = 0.75f
        UiOptions.toShowCopyrightBar = true
        val screen = AppSettings()
        var subscriptionAsked = 0
        screen.setOnChange { subscriptionAsked++ }
        screen.buildItems()

        assertTrue(screen.requireNode("subscription").isVisible())
        assertFalse(screen.requireNode("get_full_version").isVisible())
        assertFalse(screen.requireNode("subscription_settings").isVisible())

        val sound = screen.requireNode("sound") as SliderItem
        // A volume of 0.75 shows as 75 on the slider.
        assertEquals(75, sound.getProgress().value)
        // Setting the slider to 40 stores a volume of 0.4.
        sound.getProgress().value = 40
        assertEquals(0.4f, SoundOptions.volume, 0.0001f)

        val parallax = screen.requireNode("parallax_effect") as ItemStream
        // Flipping whatever the current state is checks that the switch writes through to the
        // option.
        parallax.getChecked().value = !GeneralOptions.parallaxOptions.isEnabled
        assertEquals(parallax.getChecked().value, GeneralOptions.parallaxOptions.isEnabled)

        val bar = screen.requireNode("show_copyright_bar") as ItemStream
        bar.getChecked().value = false
        // The switch snaps back to true and the option stays on, while the change callback counts
        // the refusal.
        assertTrue(bar.getChecked().value)
        assertTrue(UiOptions.toShowCopyrightBar)
        assertTrue(subscriptionAsked > 0)
    }
}
