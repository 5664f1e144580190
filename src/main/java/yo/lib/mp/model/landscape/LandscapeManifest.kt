/*
 * Holds a landscape's manifest: flags, pan limits, pivot and size for each screen orientation,
 * optional UI schemes and actions, and an ordered list of views whose first entry is the default.
 * readJson fills it from a JSON object, and writeJson writes the same keys back, putting the
 * default view's fields into the root object and the other views under "views". Views and
 * orientation infos are registered as inter-thread children when attached and unregistered when
 * replaced or cleared. Most accessors call assertThread, and the guarded setters also call
 * assertSeal, so deserialize reads everything first and seals afterwards.
 */
package yo.lib.mp.model.landscape

import math.floorToInt
import serial.JsonElements
import app.json.JsonUtils
import graphics.math.Vec2
import app.analytics.Logger
import rs.core.thread.SealableThreadNode
import rs.lib.mp.pixi.Point2

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import yo.lib.mp.model.landscape.ui.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : SealableThreadNode() {
    /**
     * Pivot and undisclosed size for one screen orientation. Both are lateinit, so reading either
     * one before it has been set throws.
     */
    class OrientationInfo : SealableThreadNode() {
        private lateinit var _pivot: Vec2
        var pivot: Vec2
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }

        private lateinit var _undisclosedSize: Point2
        var undisclosedSize: Point2
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        /**
         * Checks isInitialized, so an instance with unset fields copies without throwing and the
         * same fields stay unset in the result. Set values go into new Vec2 and Point2 objects, so
         * the copy shares no mutable vector with this instance.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (this::_pivot.isInitialized) {
                result._pivot = Vec2().apply {
                    set(_pivot)
                }
            }
            if (this::_undisclosedSize.isInitialized) {
                result._undisclosedSize = Point2().apply {
                    copyFrom(_undisclosedSize)
                }
            }
            return result
        }

        /**
         * Compares floored coordinates, so a pivot of (10.7, 3.2) equals a pivot of (10.1, 3.9),
         * because both floor to (10, 3).
         */
        override fun equals(other: Any?) =
            if (other is OrientationInfo) {
                this === other || pivot.values[0].floorToInt() == other.pivot.values[0].floorToInt() &&
                        pivot.values[1].floorToInt() == other.pivot.values[1].floorToInt() &&
                        undisclosedSize.y.floorToInt() == other.undisclosedSize.y.floorToInt() &&
                        undisclosedSize.x.floorToInt() == other.undisclosedSize.x.floorToInt()
            } else {
                false
            }

        /**
         * Like equals, this hashes the floored pivot and size, so two instances equal after flooring
         * hash the same.
         */
        override fun hashCode(): Int {
            var result = pivot.values[0].floorToInt()
            result = result * 31 + pivot.values[1].floorToInt()
            result = result * 31 + undisclosedSize.x.floorToInt()
            result = result * 31 + undisclosedSize.y.floorToInt()
            return result
        }
    }

    /**
     * Read from "panDown" and true when that key is absent.
     */
    @JvmField
    var isPanDownAllowed = true
    /**
     * NaN when the JSON has no "yMinPan" or "yMaxPan" key.
     */
    var yMinPan: Float = Float.NaN
    var yMaxPan: Float = Float.NaN
    /**
     * Neither readJson nor writeJson touches this field; only copy carries it over.
     */
    @JvmField
    var coverId: String? = null

    var toOverlayCopyrightBar = false

    private var myType: String? = null
    /**
     * Starts at 1 and changes only through readJson or copy.
     */
    var version = 1
        private set
    /**
     * A new manifest starts at CURRENT_FORMAT_VERSION, but readJson takes 1 when the key is
     * missing, so older files keep their lower format number.
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        private set
    var isPublishingAllowed = false
    private var myName: String? = null
    private val _views = ArrayList<LandscapeViewManifest>()
    private var myActions: LandscapeActions? = null
    var actions: LandscapeActions?
        get() = myActions
        set(value) {
            assertSeal()
            assertThread()
            myActions = value
        }

    /**
     * Replaces this manifest's contents from node and must run before seal, because most of the
     * setters it calls check the seal. A missing "type" becomes "picture".
     */
    fun readJson(node: JsonObject) {
        assertThread()
        var type = JsonUtils.getString(node, "type")
        if (type == null) {
            type = "picture"
        }
        isPublishingAllowed = JsonUtils.getBoolean(node, "allowPublish", false)
        name = JsonUtils.getString(node, "name")
        this.type = type
        version = JsonUtils.getIntOr(node, "version", 1)
        formatVersion = JsonUtils.getIntOr(node, "formatVersion", 1)
        toOverlayCopyrightBar = JsonUtils.getBoolean(node, "overlayCopyrightBar", false)
        isPanDownAllowed = JsonUtils.getBoolean(node, "panDown", true)
        yMinPan = JsonUtils.getFloatOr(node, "yMinPan", Float.NaN)
        yMaxPan = JsonUtils.getFloatOr(node, "yMaxPan", Float.NaN)

        // Position info
        portraitInfo = readOrientationJson(node, "portrait")
        landscapeInfo = readOrientationJson(node, "landscape")

        // properties-menu-ui
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        actions = readActions(node, "actions")

        // Default view (must be first)
        clearViews()
        // The clearViews call above removed the constructor's default view, so this view, which is
        // read from the root object itself, lands at index 0, where defaultView looks for it.
        var view = LandscapeViewManifest(this)
        view.readJson(node)
        addView(view)

        // Additional views
        val viewsJson = JsonUtils.getArray(node, "views")
        if (viewsJson != null) {
            for (i in viewsJson.indices) {
                // Each element must be an object. Its "id" is set before readJson reads the rest
                // of the view.
                val viewJson = JsonElements.asObject(viewsJson[i])
                view = LandscapeViewManifest(this)
                view.id = JsonUtils.getString(viewJson, "id")
                view.readJson(viewJson)
                addView(view)
            }
        }
        if (_views.isEmpty()) {
            throw IllegalStateException("myViews size is 0")
        }
    }

    /**
     * Appends the view and registers it as an inter-thread child; clearViews undoes both steps for
     * every view.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }

    fun clearViews() {
        for (view in _views) removeInterThreadChild(view)
        _views.clear()
    }

    var name: String?
        get() {
            assertThread()
            return myName
        }
        set(value) {
            assertThread()
            assertSeal()
            if (myName == value) return
            myName = value
        }
    /**
     * Exposes the live backing list, typed as read-only.
     */
    val views: List<LandscapeViewManifest>
        get() = _views

    var type: String?
        get() {
            assertThread()
            return myType
        }
        set(value) {
            assertSeal()
            assertThread()
            if (myType == value) return
            myType = value
        }

    /**
     * The first view in the list.
     */
    val defaultView: LandscapeViewManifest
        get() = _views[0]

    /**
     * Contains view layout data for landscape mode.
     */
    private var landscapeInfo: OrientationInfo? = null
        set(value) {
            // Unregisters the old info before registering the new one, so at most one landscape
            // info is an inter-thread child at a time. Assigning null only unregisters.
            assertSeal()
            assertThread()
            field?.let {
                removeInterThreadChild(it)
            }
            value?.let {
                addInterThreadChild(it)
            }
            field = value
        }

    /**
     * Contains view layout data for portrait mode.
     */
    private var portraitInfo: OrientationInfo? = null
        set(value) {
            // Same replace-and-register rule as landscapeInfo, applied to the portrait slot.
            assertSeal()
            assertThread()
            field?.let {
                removeInterThreadChild(it)
            }
            value?.let {
                addInterThreadChild(it)
            }
            field = value
        }

    /**
     * Contains properties menu UI scheme
     */
    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            // Unlike the orientation infos, the UI schemes are not registered as inter-thread
            // children.
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Contains surprise menu UI scheme
     */
    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * Thread protection is switched off only while the default view is added, so every manifest,
     * including one built by copy, starts with exactly one view.
     */
    init {
        isThreadProtected = false
        addView(LandscapeViewManifest(this))
        isThreadProtected = true
    }

    /**
     * Orientation infos and views are copied. Actions, propertiesUi and surpriseMenuUi are
     * assigned as the same objects, so the copy shares them with this manifest. The result is not
     * sealed.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val result = LandscapeManifest()
        result.isPublishingAllowed = isPublishingAllowed
        result.version = version
        result.formatVersion = formatVersion
        result.type = type
        result.name = name
        result.isPanDownAllowed = isPanDownAllowed
        result.yMinPan = yMinPan
        result.yMaxPan = yMaxPan
        result.coverId = coverId
        result.toOverlayCopyrightBar = toOverlayCopyrightBar
        result.actions = actions
        result.propertiesUi = propertiesUi
        result.surpriseMenuUi = surpriseMenuUi

        // orientation info
        result.portraitInfo = portraitInfo?.copy()
        result.landscapeInfo = landscapeInfo?.copy()

        // views
        result.clearViews()
        // The constructor's default view was cleared first, so the copied list matches this one in
        // length and order.
        for (view in views) {
            result.addView(view.copy(result))
        }
        return result
    }

    // orientation: 1 - portrait, 2 - landscape
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo
            2 -> landscapeInfo
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    /**
     * Both setters unregister the old infos, so afterwards getOrientationInfo returns null for
     * both 1 and 2.
     */
    fun resetDisplayModeParams() {
        assertThread()
        landscapeInfo = null
        portraitInfo = null
    }

    /**
     * Linear scan that compares each view's id with viewId for equality.
     */
    fun hasView(viewId: String): Boolean {
        assertThread()
        return _views.firstOrNull { it.id == viewId } != null
    }

    /**
     * Builds json from the instance.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.putBoolean(map, "allowPublish", isPublishingAllowed, false)
        JsonUtils.putIntIfDiffers(map, "version", version, 1)
        // formatVersion is always written, since readJson reads a missing value as 1.
        JsonUtils.putInt(map, "formatVersion", formatVersion)
        JsonUtils.putString(map, "type", type)
        JsonUtils.putString(map, "name", name)
        JsonUtils.putBoolean(map, "overlayCopyrightBar", toOverlayCopyrightBar, false)
        JsonUtils.putBoolean(map, "panDown", isPanDownAllowed, true)
        JsonUtils.putFloat(map, "yMinPan", yMinPan)
        JsonUtils.putFloat(map, "yMaxPan", yMaxPan)

        // orientation info
        portraitInfo?.let { writeOrientationJson(it, map, "portrait") }
        landscapeInfo?.let { writeOrientationJson(it, map, "landscape") }
        // The default view writes its fields straight into the root map, mirroring readJson, which
        // reads that view from the root node.
        views[0].writeJson(map)
        // Additional views, each with its id, as readJson reads them
        val viewsJson = views.drop(1).map { view ->
            JsonObject(LinkedHashMap<String, JsonElement>().also { JsonUtils.putString(it, "id", view.id); view.writeJson(it) })
        }
        // When only the default view exists, null is passed for "views".
        JsonUtils.putArray(map, "views", if (viewsJson.isEmpty()) null else JsonArray(viewsJson))
    }

    /**
     * Produces the same JSON text as serializeToString, but asserts the thread first.
     */
    override fun toString(): String {
        assertThread()
        val result = LinkedHashMap<String, JsonElement>()
        writeJson(result)
        val json = JsonObject(result)
        return JsonUtils.encodeOrNullLiteral(json)
    }

    /**
     * Reading comes before seal() because readJson goes through setters that call assertSeal.
     */
    fun deserialize(string: String) {
        readJson(JsonElements.asObject(JsonUtils.parseElement(string)))
        seal()
    }

    fun serializeToString() =
        JsonUtils.encodeOrNullLiteral(JsonObject(LinkedHashMap<String, JsonElement>().also(::writeJson)))

    /**
     * Pivot and size are floored to ints, so a pivot of (12.9, -0.5) is written as (12, -1). A NaN
     * width throws instead of being written.
     */
    private fun writeOrientationJson(info: OrientationInfo, json: MutableMap<String, JsonElement>, name: String) {
        assertThread()
        val orientationJson = JsonUtils.putNewObject(json, name)

        // "pivot"
        val pivotJson = JsonUtils.putNewObject(orientationJson, "pivot")
        JsonUtils.putInt(pivotJson, "x", info.pivot.values[0].floorToInt())
        JsonUtils.putInt(pivotJson, "y", info.pivot.values[1].floorToInt())

        // "undisclosedSize"
        if (info.undisclosedSize.x.isNaN()) throw RuntimeException("width missing")
        val undisclosedJson = JsonUtils.putNewObject(orientationJson, KEY_UNDISCLOSED_SIZE)
        JsonUtils.putInt(undisclosedJson, KEY_WIDTH, info.undisclosedSize.x.floorToInt())
        JsonUtils.putInt(undisclosedJson, KEY_HEIGHT, info.undisclosedSize.y.floorToInt())
    }

    private fun readActions(json: JsonObject, name: String): LandscapeActions? {
        assertThread()
        val actionsJson = JsonUtils.getArray(json, name)
        return actionsJson?.let {
            LandscapeActions().also { actions -> actions.readJson(it) }
        }
    }

    /**
     * Returns null when the object is absent, or when an "undisclosedSize" object exists without
     * "width". The return null inside apply leaves this whole function and discards the partly
     * built info. Missing pivot coordinates default to 0.
     */
    private fun readOrientationJson(json: JsonObject, name: String): OrientationInfo? {
        assertThread()
        val orientationJson = JsonUtils.getByPath(json, name)
        return orientationJson?.let {
            // "pivot"
            val pivotJson = JsonUtils.getByPath(orientationJson, "pivot")
            OrientationInfo().apply {
                pivot = Vec2(
                    JsonUtils.getIntOr(pivotJson, "x", 0).toFloat(),
                    JsonUtils.getIntOr(pivotJson, "y", 0).toFloat()
                )

                // "undisclosedSize"
                val undisclosedJson = JsonUtils.getByPath(orientationJson, KEY_UNDISCLOSED_SIZE)
                val size = Point2()
                if (undisclosedJson != null && !JsonUtils.containsKey(undisclosedJson, KEY_WIDTH)) {
                    Logger.logException(IllegalStateException("width missing"))
                    return null
                }
                // The size is stored floored to whole numbers, matching how equals and
                // writeOrientationJson treat it.
                size.x = JsonUtils.getFloat(undisclosedJson, KEY_WIDTH).floorToInt().toFloat()
                size.y = JsonUtils.getFloat(undisclosedJson, KEY_HEIGHT).floorToInt().toFloat()
                undisclosedSize = size
            }
        }
    }

    /**
     * Null when getArray finds no array under the key. readActions and readSurpriseMenuUi follow
     * the same pattern.
     */
    private fun readPropertiesUi(json: JsonObject, name: String): LandscapePropertiesUi? {
        assertThread()
        val propertiesUiJson = JsonUtils.getArray(json, name)
        return propertiesUiJson?.let {
            LandscapePropertiesUi().also { info -> info.readJson(it) }
        }
    }

    private fun readSurpriseMenuUi(json: JsonObject, name: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val surpriseMenuUiJson = JsonUtils.getArray(json, name)
        return surpriseMenuUiJson?.let {
            LandscapeSurpriseMenuUi().also { info -> info.readJson(it) }
        }
    }

    companion object {
        /**
         * The format a newly constructed manifest declares; copy keeps the source's value instead.
         */
        const val CURRENT_FORMAT_VERSION = 2

        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
    }
}
