/*
 * Checks how MeasureData and TextValue read from and write back to JSON objects, including a null
 * object and a record that carries only a status.
 */
package ek

import app.json.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasureDataTest {

    @Test
    fun readsValueAndSource() {
        val m = MeasureData()
        // A value present in the object marks the measure as provided.
        m.readFrom(JsonUtils.parseObject("{\"value\": 21.5, \"source\": \"metar\"}"))
        assertTrue(m.isProvided())
        assertEquals(21.5f, m.value, 0.0001f)
        assertEquals("metar", m.source)
    }

    @Test
    fun missingObjectIsNotProvided() {
        val m = MeasureData()
        // A value set beforehand does not survive: reading null resets the value to NaN and marks
        // the measure not provided.
        m.value = 3f
        m.readFrom(null)
        assertFalse(m.isProvided())
        assertTrue(m.value.isNaN())
    }

    @Test
    fun jsonRoundTrip() {
        val t = TextValue()
        t.readFrom(JsonUtils.parseObject("{\"value\": \"overcast\"}"))
        val copy = TextValue()
        // Writing to JSON and reading the result back keeps the value, and a status that was never
        // set stays null.
        copy.readFrom(t.toJson())
        assertEquals("overcast", copy.value)
        assertNull(copy.status)

        val m = MeasureData()
        m.readFrom(JsonUtils.parseObject("{\"status\": \"notProvided\"}"))
        val json = m.toJson()
        assertEquals("notProvided", JsonUtils.getString(json, "status"))
        // A record with only a status writes no value key, so the NaN value does not appear in the
        // output.
        assertFalse(json.containsKey("value"))
    }
}
