/*
 * Holds one location id that is read from and written to JSON under "locationId". Every change and
 * write asserts the main thread, except while readFromJson is loading.
 */
package app.location2

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import runtime.Clock

class LocationIdHolder {

    private var loading = false
    var locationId: String? = null
        set(value) {
            field = value
            notifyChanged()
        }

    private fun notifyChanged() {
        if (loading) return
        Clock.mainThread().assertThread()
    }

    fun readFromJson(obj: JsonObject?): Boolean {
        // Null input returns false without changing the id.
        if (obj == null) return false
        loading = true
        notifyChanged()
        locationId = JsonUtils.getString(obj, "locationId")
        loading = false
        return true
    }

    fun writeToMap(parent: MutableMap<String, JsonElement>) {
        notifyChanged()
        JsonUtils.putString(parent, "locationId", locationId)
    }
}
