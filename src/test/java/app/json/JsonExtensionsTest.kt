/*
 * Checks the JSON helper extensions by writing values into a plain mutable map with the put
 * helpers, wrapping the map in a JsonObject and reading them back with the get helpers. Writing
 * null, or a value equal to its default, removes the key. Parsing through parseCatching yields a
 * result that holds either the element or the exception.
 */
package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonExtensionsTest {

    @Test
    fun writtenValuesReadBack() {
        val map = LinkedHashMap<String, JsonElement>()
        map.putString("name", "Oslo")
        // The value is written with putLong but read with getIntOr, so the test expects the long
        // 42 to come back as the Int 42; the -1 default applies only when the key is absent.
        map.putLong("time", 42L)
        map.putArray("views", JsonArray(listOf(JsonPrimitive("a"))))
        map.putObject("station", JsonObject(mapOf("id" to JsonPrimitive("s1"))))
        val json: JsonElement = JsonObject(map)

        assertEquals("Oslo", json.getString("name"))
        assertEquals(1, json.getArray("views")?.size)
        assertEquals("s1", json.getObject("station").getString("id"))
        assertEquals(42, json.getIntOr("time", -1))
        assertNull(json.getString("missing"))
    }

    @Test
    fun nullRemovesAndDefaultsFillIn() {
        val map = LinkedHashMap<String, JsonElement>()
        map.putString("name", "x")
        // Putting null under an existing key removes the key rather than storing a JSON null,
        // which the containsKey check below relies on.
        map.putString("name", null)
        assertFalse(map.containsKey("name"))

        // When the value equals the given default (false against false) nothing is stored; only
        // true against a false default writes the key.
        map.putBooleanOrRemove("calm", false, false)
        assertFalse(map.containsKey("calm"))
        map.putBooleanOrRemove("calm", true, false)
        assertTrue(JsonObject(map).getBoolean("calm", false))
        assertTrue(JsonObject(map).getBoolean("absent", true))
        // JsonUtils.getBoolean is expected to read the same value as the getBoolean extension.
        assertTrue(JsonUtils.getBoolean(JsonObject(map), "calm", false))
    }

    @Test
    fun parseCatchingKeepsTheFailure() {
        assertEquals("1", "{\"a\": 1}".parseCatching()?.element.getString("a"))
        // An unterminated object does not throw out of parseCatching; the failure comes back in
        // the result's exception.
        assertTrue("{".parseCatching()?.exception != null)
    }
}
