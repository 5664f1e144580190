/*
 * Checks that ThemeSpec.of keeps each of the day, night and default theme ids, with a background
 * color of 0 and no foreground or accent color.
 */
package app.notify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeSpecTest {

    @Test
    fun fromAndroid12OnTheNotificationFollowsTheSystemTheme() {
        for (themeId in listOf("day", "night", "default")) {
            val spec = ThemeSpec.of(themeId)
            assertEquals(themeId, spec.themeId)
            assertEquals(0, spec.backgroundColor)
            assertNull(spec.foregroundColor)
            assertNull(spec.accentColor)
        }
    }
}
