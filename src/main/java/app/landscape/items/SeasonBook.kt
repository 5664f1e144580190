/*
 * Base for landscape parts whose view tracks the current season. Subclasses implement updateView,
 * which runs only when an update reports a full or day change while the part is attached, and read
 * getEffectiveName for a label that an override replaces when set.
 */
package app.landscape.items

import app.seasons.ClimateMaps
import landscape2.LandscapePart
import landscape4.UpdateDelta
import rs.core.severe

abstract class SeasonBook(parentContainerKey: String, name: String? = null) : LandscapePart(parentContainerKey, name) {
    private var overrideName: String? = null
    var assetKey: String? = null
    protected var label: String? = null

    init {
        inheritsContainer = false
    }

    private fun refreshView() {
        updateView()
    }

    protected abstract fun updateView()

    /**
     * Returns overrideName when it is non-null. Otherwise it returns the season id translated
     * through ClimateMaps, and gets back the raw id when there is no trackId or no translation.
     */
    protected fun getEffectiveName(): String {
        val baseName = context.getDayModel().getSeasonId()
        val localized = translate(baseName)
        return overrideName ?: localized
    }

    fun getAssetUrl(): String? = assetKey?.let { "assets://$it" }

    private fun translate(value: String): String {
        val conf = landscape.trackId ?: return value
        return ClimateMaps.translateSeason(ClimateMaps.startClimate, conf, value) ?: value
    }

    fun setOverrideName(value: String?) {
        overrideName = value
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (!isAttached()) {
            severe("SeasonBook, model change event when not attached")
            return
        }
        if (delta.allChanged || delta.dayChanged) {
            refreshView()
        }
    }
}
