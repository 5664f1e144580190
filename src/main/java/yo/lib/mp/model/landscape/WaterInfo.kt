/*
 * Keeps a landscape view's optional water mask rectangle and its WaterConfig, and moves the
 * rectangle between JSON, text and other instances. Replacing maskRect goes through a setter that
 * refuses changes after seal and then invalidates the owning LandscapeViewInfo. parseRect and
 * formatRect convert to and from the "x, y, width, height" text used by readJson and writeJson.
 * copy builds an instance for another view through setContent.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import runtime.Clock
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.Rect2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Groups 1 to 4 capture x, y, width and height. No sign or exponent is accepted, so negative
 * values or text such as 1.0E7 never match.
 */
private val RECT_REGEXP = Regex("""(\d+(?:\.\d+)?), (\d+(?:\.\d+)?), (\d+(?:\.\d+)?), (\d+(?:\.\d+)?)""")

/**
 * Water settings of a landscape view.
 */
class WaterInfo(val landscapeViewInfo: LandscapeViewInfo) {

    var maskRect: Rect2? = null
        set(value) {
            assertThread()
            assertSeal()
            field = value
            invalidate()
        }
        
    
    // Captured once at construction: the calling thread's controller if one exists, otherwise the
    // default controller.
    private var threadController: ThreadController = Clock.currentController() ?: Clock.defaultController()
    
    
    lateinit var config: WaterConfig


    private fun assertThread() {
        if (isSealed) return

        if (Clock.currentController() == null) return

        threadController.start()
    }


    // Set by seal and never cleared. After that, assertSeal throws IllegalStateException and
    // assertThread returns at once.
    private var isSealed: Boolean = false

    private fun assertSeal() {
        if (isSealed) {
            throw IllegalStateException("sealed")
        }
    }

    /**
     * Make a copy of content maybe for another landscape view
     */
    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        val result = WaterInfo(landscapeViewInfoCopy)
        result.setContent(this)
        return result
    }

    // Uses Float's toString, so 10 is written as "10.0", which parseRect reads back.
    fun formatRect(r: Rect2): String {
        return "" + r.x + ", " + r.y + ", " + r.width + ", " + r.height
    }


    fun invalidate() {
        landscapeViewInfo.invalidate()
    }

    /**
     * Parse rectangle in a format: "x, y, width, height".
     */
    fun parseRect(rect: Rect2?, s: String?): Rect2? {
        // The given rect is filled in place when one is passed; otherwise a new one is created. A
        // null string or no match returns null and leaves a passed rect untouched. For example,
        // "10, 20.5, 300, 40" sets x 10, y 20.5, width 300 and height 40.
        if (s == null) return null
        var r = rect ?: Rect2()
        // find matches anywhere in the string, so surrounding text is tolerated. Only non-negative
        // numbers, with an optional decimal part, separated by ", " match.
        val match = RECT_REGEXP.find(s)
        if (match == null) {
            return null
        }
        val list = match.groupValues
        r.x = list[1].toFloat()
        r.y = list[2].toFloat()
        r.width = list[3].toFloat()
        r.height = list[4].toFloat()
        return r
    }

    fun readJson(node: JsonObject) {
        // A missing or unmatched value clears the mask through the setter.
        maskRect = parseRect(null, JsonUtils.getString(node, "maskRect"))
    }

    fun setContent(ob: WaterInfo) {
        assertThread()
        val oMaskRect = ob.maskRect
        if (oMaskRect == null) {
            this.maskRect = null
            return
        }
        // An existing rect is overwritten in place, so the setter, with its seal check and
        // invalidate, runs only when the field itself is replaced.
        var maskRect = this.maskRect
        if (maskRect == null) {
            maskRect = Rect2()
            this.maskRect = maskRect
        }
        maskRect.copyFrom(oMaskRect)
    }


    fun writeJson(map: MutableMap<String, JsonElement>) {
        val rect = maskRect
        // A null mask writes no key, which readJson later turns back into null.
        if (rect != null) {
            JsonUtils.putString(map, "maskRect", formatRect(rect))
        }
    }

    fun seal() {
        isSealed = true
    }

}
