/*
 * Holds a fixed set of COUNT eggs tied to landscape ids, tracks which eggs are found and whether
 * the welcome was seen, and keeps that state as JSON. The constructor creates eggs 0 to 15 in
 * order, each landing at its own index. If a JSON string is given, the constructor then parses it
 * and applies readJson, and a parse failure is logged and leaves the defaults. When an egg becomes
 * found, handleEggFound emits onEggFound and then onChange. writeJson and readJson share an "egg"
 * array of found eggs plus a "welcomeSeen" flag.
 */
package yo.lib.mp.model.landscape.pelsaLix

import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.severe
import serial.JsonElements

class PelsaLixModel(s: String?) {
    /**
     * Emits onEnabledChange, not onChange, and only on a real change; writeJson does not save this
     * flag.
     */
    var isEnabled: Boolean = false
        set(value) {
            if (this.isEnabled == value) return
            field = value
            onEnabledChange.emit(null)
        }
    var isWelcomeSeen: Boolean = false
        set(value) {
            if (this.isWelcomeSeen == value) return
            field = value
            onChange.emit(null)
        }
    @JvmField
    var onEggFound: FunctionSignal = FunctionSignal()
    @JvmField
    var onChange = FunctionSignal()
    @JvmField
    var onEnabledChange = FunctionSignal()
    /**
     * Filled by each Egg's init, so the list index equals the egg id.
     */
    val eggs: ArrayList<Egg> = ArrayList<Egg>(Companion.COUNT)
    /**
     * Counts the eggs not found yet: 16 at the start and 0 once every egg is found.
     */
    fun findMissingEggsCount(): Int {
        var count = 0
        for (egg in this.eggs) {
            if (egg.isFound) continue
            count++
        }
        return count
    }

    /**
     * Returns the first missing egg whose landscapeId equals the template. If there is none, it
     * returns the last missing egg in id order, or null when all are found; e.g. with only eggs 2
     * and 5 missing and no match, it returns egg 5.
     */
    fun findNextMissingEgg(templateLandscapeId: String?): Egg? {
        var lastMissing: Egg? = null
        for (egg in this.eggs) {
            if (egg.isFound) continue
            if (templateLandscapeId == egg.landscapeId) return egg
            lastMissing = egg
        }
        return lastMissing
    }

    /**
     * An id outside 0..COUNT-1 throws IndexOutOfBoundsException.
     */
    fun getEgg(id: Int): Egg {
        return this.eggs[id]
    }

    fun handleEggFound(egg: Egg) {
        this.onEggFound.emit(EggEvent(egg))
        this.onChange.emit(null)
    }

    /**
     * welcomeSeen is read even when there is no "egg" array. Eggs absent from the array keep their
     * current state, and entries with no id or an id above COUNT-1 are logged and skipped.
     */
    fun readJson(json: JsonObject) {
        this.isWelcomeSeen = JsonUtils.getBoolean(json, "welcomeSeen", false)
        val eggArray: JsonArray? = JsonUtils.getArray(json, "egg")
        if (eggArray == null) return
        val n = eggArray.size
        for (i in 0 until n) {
            // Each array element must be a JSON object, or this cast throws.
            var eggNode = eggArray[i] as JsonObject
            val id = JsonUtils.getIntOr(eggNode, "id", -1)
            if (id == -1) {
                severe("id not found for egg, node...\n$eggNode")
                continue
            }

            if (id > PelsaLixModel.Companion.COUNT - 1) {
                severe("unexpected egg id")
                continue
            }
            val egg = this.eggs[id]
            egg.readJson(eggNode)
            // Setting isFound fires onEggFound and onChange for each egg that was unfound and is
            // loaded as found.
            egg.isFound = JsonUtils.getBoolean(eggNode, "found", false)
        }
    }

    /**
     * Clears every egg, so each egg that was found emits its own onChange, and then the model
     * emits one onChange.
     */
    fun restart() {
        val i = this.eggs.iterator()
        while (true) {
            if (!i.hasNext()) break
            val o = i.next()
            o.isFound = false
        }
        this.onChange.emit(null)
    }

    /**
     * Egg.writeJson leaves the map empty for unfound eggs, so with eggs 0 and 3 found the array
     * holds just those two objects.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val eggList = ArrayList<JsonElement>()
        for (egg in this.eggs) {
            val n = LinkedHashMap<String, JsonElement>()
            egg.writeJson(n)
            if (!n.isEmpty()) {
                eggList.add(JsonObject(n))
            }
        }
        val array = JsonArray(eggList)
        JsonUtils.putArray(parent, "egg", array)
        JsonUtils.putBoolean(parent, "welcomeSeen", this.isWelcomeSeen, false)
    }

    /**
     * Runs after the property initializers, so eggs already exists. Eggs 8 to 10 set only
     * landscapeId and keep color -1, spotColor 0 and hidden spots.
     */
    init {
        var egg = Egg(this, 0)
        egg.color = 0x68C8FF
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.village"
        egg = Egg(this, 1)
        egg.color = 0x1C5A29
        egg.spotColor = 0x89C786
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.village"
        egg = Egg(this, 2)
        egg.color = 0x20962B
        egg.spotColor = 0xCCCCCC
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.seaside"
        egg = Egg(this, 3)
        egg.color = 0xDC2F00
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.airport"
        egg = Egg(this, 4)
        egg.color = 0x433837
        egg.spotColor = 0x7E7173
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.oriental"
        egg = Egg(this, 5)
        egg.color = 0x6A5945
        egg.spotColor = 0xA29383
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.valley"
        egg = Egg(this, 6)
        egg.color = 0x23A7CD
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.town"
        egg = Egg(this, 7)
        egg.color = 0x516887
        egg.spotColor = 0xFFFFFF
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.town"
        egg = Egg(this, 8)
        egg.landscapeId = "com.yowindow.town"
        egg = Egg(this, 9)
        egg.landscapeId = "com.yowindow.town"
        egg = Egg(this, 10)
        egg.landscapeId = "com.yowindow.town"
        egg = Egg(this, 11)
        egg.color = 0xDD6E68
        egg.spotsVisible = true
        egg.spotColor = 0xFFFFFF
        egg.landscapeId = "com.yowindow.americana"
        egg = Egg(this, 12)
        egg.color = 0x5E7083
        egg.spotsVisible = true
        egg.spotColor = 0xFFFFFF
        egg.landscapeId = "com.yowindow.americana"
        egg = Egg(this, 13)
        egg.color = 0x68C8FF
        egg.spotsVisible = true
        egg.spotColor = 0xFFFFFF
        egg.landscapeId = "com.yowindow.station"
        egg = Egg(this, 14)
        egg.color = 0x8CC449
        egg.spotsVisible = true
        egg.spotColor = 0xAEEE62
        egg.landscapeId = "com.yowindow.station"
        egg = Egg(this, 15)
        egg.color = 0x7694AA
        egg.spotsVisible = true
        egg.spotColor = 0x8C8F96
        egg.landscapeId = "com.yowindow.ocean"
        // A null string keeps the fresh state. When parsing fails, the exception is logged and
        // every egg stays unfound.
        if (s != null) {
            val r = checkNotNull(JsonUtils.parseCatching(s))
            val element = r.element
            if (element != null) {
                val n = JsonElements.asJsonObject(element)
                this.readJson(n)
            } else {
                val exception = r.exception
                if (exception != null) {
                    Logger.logException(exception)
                }
            }
        }
    }

    companion object {
        /**
         * readJson bounds ids by this value, so it must match the number of eggs created in init.
         */
        const val COUNT = 16
        const val ID_CLASSIC_1: Int = 0
        const val ID_CLASSIC_2: Int = 1
        const val ID_SEASIDE: Int = 2
        const val ID_AIRPORT: Int = 3
        const val ID_ORIENTAL: Int = 4
        const val ID_VALLEY: Int = 5
        const val ID_TOWN_1: Int = 6
        const val ID_TOWN_2: Int = 7
        const val ID_TOWN_BUNNY_3: Int = 8
        const val ID_TOWN_BUNNY_4: Int = 9
        const val ID_TOWN_BUNNY_5: Int = 10
        const val ID_AMERICANA_1: Int = 11
        const val ID_AMERICANA_2: Int = 12
        const val ID_STATION_1: Int = 13
        const val ID_STATION_2: Int = 14
        const val ID_OCEAN: Int = 15
    }
}
