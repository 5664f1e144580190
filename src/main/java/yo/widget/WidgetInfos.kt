/*
 * Holds the settings shared by a set of widgets, namely their WidgetInfo entries and the
 * appearance values, and moves them to and from JSON. Entries live in a list, which keeps
 * insertion order for saving, and in a SparseArray keyed by widgetId for lookup. Adding or
 * removing an entry sets a dirty flag, and notifyIfDirty turns that flag into a single changeEvent
 * emission; fromJson emits directly.
 */
package yo.widget

import android.content.Context
import android.os.Build
import android.util.SparseArray
import app.json.JsonUtils
import theme.ThemeUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ActionSignal

class WidgetInfos : Cloneable {
    private var widgetInfoList = ArrayList<WidgetInfo>()
    /**
     * Holds the same entries as widgetInfoList. Adding a second entry with an existing widgetId
     * replaces the map entry but leaves both objects in the list.
     */
    private var widgetInfoById = SparseArray<WidgetInfo>()

    /**
     * Defaults to the device theme on API 31 and up and to dark below that, so a new object
     * differs by platform.
     */
    var theme = defaultTheme()

    fun getBackgroundAlpha(): Float {
        return backgroundAlpha
    }

    private var backgroundAlpha = 0.4f

    fun getIconSet(): String {
        return iconSet
    }

    private var iconSet = "shape"
    var boldFont = false
    var roundedCorners = true
    var backgroundColor = 0xff02192e.toInt()
    var textColor = 0xffffffff.toInt()

    /**
     * Show widget controls if true
     */
    var showControls = true
    private var wasCreated = false

    /**
     * Fired when widget properties changed.
     */
    val changeEvent = ActionSignal()

    /**
     * true if this object is changed but event was not fired yet.
     * false if all changes were emitted already
     */
    private var dirty = false

    private fun defaultTheme(): Theme {
        return if (Build.VERSION.SDK_INT >= 31) Theme.THEME_DEVICE else Theme.THEME_DARK
    }

    private fun themeFromCode(code: Int): Theme {
        // An unknown stored code falls back to the default theme: on API 30, code 4 still gives
        // THEME_DEVICE, but code 9 gives THEME_DARK.
        return Theme.values().firstOrNull { it.code == code } ?: defaultTheme()
    }

    fun getWidgetInfo(widgetId: Int): WidgetInfo? {
        return widgetInfoById[widgetId]
    }

    fun removeWidgetInfo(widgetId: Int) {
        // For an unknown id the lookup gives null, the list stays unchanged, and the object is
        // still marked dirty.
        val widgetInfo = widgetInfoById[widgetId]
        widgetInfoList.remove(widgetInfo)
        widgetInfoById.remove(widgetId)
        markDirty()
    }

    fun addWidgetInfo(widgetInfo: WidgetInfo) {
        widgetInfoList.add(widgetInfo)
        widgetInfoById.put(widgetInfo.widgetId, widgetInfo)
        wasCreated = true
        markDirty()
    }

    fun notifyIfDirty() {
        if (!dirty) return
        // dirty is cleared before emitting, so a listener that changes entries again starts a new
        // pending change.
        dirty = false
        changeEvent.emit()
    }

    /**
     * Neither this setter nor setIconSet marks the object dirty; only entry changes do.
     */
    fun setBackgroundAlpha(alpha: Float) {
        if (backgroundAlpha == alpha) return
        backgroundAlpha = alpha
    }

    fun setIconSet(iconSetName: String) {
        if (iconSet == iconSetName) return
        iconSet = iconSetName
    }

    public override fun clone(): Any {
        val clone = WidgetInfos()
        // Copies the containers but shares the WidgetInfo objects; the clone gets the fresh
        // changeEvent created by its constructor.
        clone.widgetInfoList = ArrayList(getWidgetInfos())
        clone.widgetInfoById = widgetInfoById.clone()
        clone.backgroundAlpha = backgroundAlpha
        clone.iconSet = iconSet
        clone.showControls = showControls
        clone.dirty = dirty
        clone.textColor = textColor
        clone.backgroundColor = backgroundColor
        clone.theme = theme
        clone.wasCreated = wasCreated
        clone.roundedCorners = roundedCorners
        clone.boldFont = boldFont
        return clone
    }

    fun getWidgetInfos(): List<WidgetInfo> {
        return widgetInfoList
    }

    /**
     * Marks this object as changed, see notifyIfDirty()
     */
    fun markDirty() {
        dirty = true
    }

    /**
     * The device theme picks the icon set from the night mode.
     */
    fun resolveIconSet(context: Context): String {
        // Example: with THEME_DEVICE this returns shape in night mode and color in day mode,
        // ignoring the stored iconSet.
        if (theme == Theme.THEME_DEVICE) {
            val isNightMode = ThemeUtil.isNightMode(context.resources.configuration)
            return if (isNightMode) "shape" else "color"
        }
        return getIconSet()
    }

    /**
     * Load from storage
     */
    fun fromJson(map: JsonObject?) {
        if (map == null) return
        // Colors are read only together with a theme key, so a map without one keeps the current
        // theme and colors.
        if (map.containsKey("theme")) {
            theme = themeFromCode(JsonUtils.getIntOr(map, "theme", defaultTheme().code))
            textColor = JsonUtils.getIntOr(map, "textColor", 0xFFFFFFFF.toInt())
            backgroundColor = JsonUtils.getIntOr(map, "backgroundColor", 0xffffffff.toInt())
        }
        wasCreated = JsonUtils.getBoolean(map, "wasCreated", false)
        // Alpha is reset to 0.4 before the optional key is read, while the other optional fields
        // keep their values when their key is absent.
        backgroundAlpha = 0.4f
        if (map.containsKey("backgroundAlpha")) backgroundAlpha = JsonUtils.getFloatOr(map, "backgroundAlpha", 0.4f)
        if (map.containsKey("iconSet")) iconSet = checkNotNull(JsonUtils.getStringOr(map, "iconSet", "shape"))
        if (map.containsKey("showControls")) showControls = JsonUtils.getBoolean(map, "showControls", true)
        boldFont = JsonUtils.getBoolean(map, "boldFont", false)
        // Entries are appended to the existing ones. A missing widget array returns early and
        // skips roundedCorners and the change emission.
        val widgetInfos = JsonUtils.getArray(map, "widget") ?: return
        val len = widgetInfos.size
        for (i in 0 until len) {
            val value =  widgetInfos[i]
            val widgetInfo = WidgetInfo.fromJson(value as JsonObject)
            widgetInfoById.put(widgetInfo.widgetId, widgetInfo)
            widgetInfoList.add(widgetInfo)
        }
        if (map.containsKey("roundedCorners")) roundedCorners = JsonUtils.getBoolean(map, "roundedCorners", true)
        // Emits even when nothing changed, and leaves dirty as it was.
        changeEvent.emit()
    }

    fun saveToMap(out: MutableMap<String, JsonElement>) {
        // The theme is stored by its numeric code, so the Theme codes must stay stable for saved
        // data to load.
        JsonUtils.putInt(out, "theme", theme.code)
        JsonUtils.putInt(out, "textColor", textColor)
        JsonUtils.putInt(out, "backgroundColor", backgroundColor)
        JsonUtils.putBoolean(out, "wasCreated", wasCreated)
        JsonUtils.putFloat(out, "backgroundAlpha", backgroundAlpha)
        JsonUtils.putString(out, "iconSet", iconSet)
        JsonUtils.putBoolean(out, "showControls", showControls)
        JsonUtils.putBoolean(out, "roundedCorners", roundedCorners)
        JsonUtils.putBoolean(out, "boldFont", boldFont)
        val childList = ArrayList<JsonElement>()
        val len = getWidgetInfos().size
        for (i in 0 until len) {
            val widgetInfo = getWidgetInfos()[i]
            // Each entry gets its own insertion-ordered map, and the widget array keeps the list
            // order.
            val wout: MutableMap<String, JsonElement> = LinkedHashMap()
            widgetInfo.writeToMap(wout)
            childList.add(JsonObject(wout))
        }
        out["widget"] = JsonArray(childList)
    }

    /**
     * saveToMap persists these codes and themeFromCode reads them back.
     */
    enum class Theme (
        val code: Int
    ){
        THEME_LIGHT(0),
        THEME_DARK(1),
        THEME_CUSTOM(2),

        /**
         * Dark theme, but with color icons.
         */
        THEME_DARK_COLOR(3),
        THEME_DEVICE(4);
    }
}
