/*
 * Checks that AppOptions reads unset keys as their defaults, that values survive a
 * writeJson/readJson round trip, and that setting null removes a key. Each test starts from
 * readJson(null), which resets every value. The last test checks that an OptionsBase child marks
 * its root Options as changed only when a value really differs, and that listeners hear of it only
 * on save().
 */
package yo.core.options

import app.system.SystemContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppOptionsTest {
    // An Options tree holds its load task, and a task is bound to the main thread, which the
    // app's start registers.
    @Before
    fun setUp() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
    }


    @Test
    fun unsetKeysReadAsDefaults() {
        AppOptions.readJson(null)
        assertNull(AppOptions.domainOverride())
        assertFalse(AppOptions.getBoolean("upgraded_to_2_27_7", false))
        // Unset, the installation id reads as an empty string and the next purge time as 0.
        assertEquals("", AppOptions.getInstallationId())
        assertEquals(0L, AppOptions.getNextPurgeTime())
    }

    @Test
    fun valuesRoundTripThroughJson() {
        AppOptions.readJson(null)
        AppOptions.setDomainOverride("localhost:8080")
        AppOptions.setBoolean("weather_database_droped", true)
        AppOptions.setNextPurgeTime(1234L)
        val map = LinkedHashMap<String, JsonElement>()
        AppOptions.writeJson(map)
        // Resetting here shows that the values read next come from the map and not from memory.
        AppOptions.readJson(null)
        assertNull(AppOptions.domainOverride())
        AppOptions.readJson(JsonObject(map))
        assertEquals("localhost:8080", AppOptions.domainOverride())
        assertTrue(AppOptions.getBoolean("weather_database_droped", false))
        assertEquals(1234L, AppOptions.getNextPurgeTime())
        // The purge time is stored under "nextPurgeTime" as a JSON number.
        assertEquals(JsonPrimitive(1234L), map["nextPurgeTime"])
    }

    @Test
    fun nullRemovesTheKey() {
        AppOptions.readJson(null)
        AppOptions.setServer("beta")
        // setServer is read back through ServerOverride.
        assertEquals("beta", ServerOverride.value())
        AppOptions.setServer(null)
        val map = LinkedHashMap<String, JsonElement>()
        AppOptions.writeJson(map)
        // After the null set, writeJson writes no "server" key at all, not even a null one.
        assertFalse(map.containsKey("server"))
    }

    @Test
    fun onlyARealChangeMarksTheRootChanged() {
        val root = Options()
        val node = object : OptionsBase("n") {}
        root.addChild(node)
        var emitted = 0
        root.onChange.connectAction { emitted++ }
        // An old value equal to the new one is not a change.
        node.invalidateOnChange(1, 1)
        assertFalse(root.isChanged)
        node.invalidateOnChange(1, 2)
        assertTrue(root.isChanged)
        // the setter stores its value after this call: listeners hear of the change at the save
        assertEquals(0, emitted)
        root.save()
        assertEquals(1, emitted)
        // save() emits once and then clears the changed flag.
        assertFalse(root.isChanged)
    }
}
