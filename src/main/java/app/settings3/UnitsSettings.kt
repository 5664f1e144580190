/*
 * Builds the units screen: a selector for the whole unit system and a group with one list per
 * measured aspect. Picking a system loads its units into the aspect lists. Changing any aspect
 * copies the shown units into the custom system and switches the selector to custom. Two flags
 * keep the two listeners from triggering each other: loadingFromModel mutes aspect handling during
 * a load, and updatingUnit stops a reload while an aspect edit sets the selector.
 */
package app.settings3

import app.core.AspectLabels
import app.core.ConversionTable
import app.core.UnitSymbols
import app.core.UnitSystem
import app.core.UnitSystemManager
import app.locale.LocaleManager
import yo.ui.settings.core.SettingsGroup
import yo.ui.settings.core.SettingsListItem

class UnitsSettings : SettingsScreen() {
    override val title: String = LocaleManager.getString("Units")

    /**
     * While true, aspect-list changes come from loadFromModel and are ignored.
     */
    private var loadingFromModel = false
    /**
     * While true, a selector change comes from an aspect edit and must not reload the lists.
     */
    private var updatingUnit = false
    /**
     * These two fields live as long as the screen. Each rebuild empties their entries and items
     * and then refills them.
     */
    private val unitSystemItem = SettingsListItem("unit_system", getUnitSystemTitle())
    private val aspectsGroup = SettingsGroup("aspects", LocaleManager.getString("Units"))

    override fun buildItems() {
        clear()
        val body = SettingsGroup("main", null)
        addNode(body)
        val unitSystem = UnitSystemManager.currentSystem()
        unitSystemItem.getEntries().clear()
        for (key in unitKeys) {
            val unitSystem = UnitSystemManager.getSystem(key)
            unitSystemItem.getEntries().put(key, LocaleManager.getString(unitSystem.getDisplayName()))
        }
        unitSystemItem.getSelected().value = unitSystem.id
        body.addItem(unitSystemItem)

        aspectsGroup.getItems().clear()
        addNode(aspectsGroup)
        // ASPECT_LABELS is read with the same index, so the two arrays must line up.
        val groupKeys: Array<String> = AspectLabels.ASPECT_IDS
        for (i in groupKeys.indices) {
            val id = groupKeys[i]
            // Pressure level is offered as two fixed choices, sea or location, instead of units
            // from the conversion table.
            if (id == "pressureLevel") {
                val item2 = SettingsListItem(id, LocaleManager.getString("Display pressure for"))
                item2.getEntries().put("sea", LocaleManager.getString("Sea level"))
                item2.getEntries().put("location", LocaleManager.getString("Location level"))
                aspectsGroup.addItem(item2)
                continue
            }
            val conversions = ConversionTable.getConversions(id)
            val item = SettingsListItem(id, LocaleManager.getString(AspectLabels.ASPECT_LABELS[i]))
            val unitIds = conversions.keys
            for (unitId in unitIds) {
                item.getEntries().put(unitId, UnitSymbols.getPostfix(unitId))
            }
            aspectsGroup.addItem(item)
        }
        // Values are loaded before any listeners are attached, so the initial fill does not count
        // as a user change.
        loadFromModel(unitSystem)
        unitSystemItem.getSelected().addListener { key: Any ->
            onUnitSystemChanged(this, key as String)
        }

        for (child in aspectsGroup.getItems()) {
            val item = child as SettingsListItem
            val id = item.getId()
            item.getSelected().addListener { value: Any ->
                onAspectValueChanged(this, id, (value as String))
            }
        }
    }

    // Copies the units currently shown into the custom unit system
    private fun saveCustomUnits() {
        val custom = UnitSystemManager.getSystem("custom")
        for (child in aspectsGroup.getItems()) {
            val item = child as SettingsListItem
            val id = item.getId()
            if (id != "pressureLevel") {
                custom.setUnit(id, item.getSelected().value as String)
            }
            // The shown pressure level is copied too, so custom matches the whole screen, not only
            // the units.
            val pressureLevel = requireNode("pressureLevel") as SettingsListItem
            custom.changePressureLevel(pressureLevel.getSelected().value as String)
        }
        custom.requestValidation()
    }

    private fun setPressureLevel(id: String) {
        val item = requireNode("pressureLevel")
        (item as SettingsListItem).getSelected().value = id
    }

    private fun loadFromModel(unitSystem: UnitSystem) {
        loadingFromModel = true
        for (id in AspectLabels.ASPECT_IDS) {
            val item = requireNode(id)
            // requireNode runs before this skip, so a missing pressureLevel node still throws.
            if (id == "pressureLevel") continue

            item as SettingsListItem
            // An aspect with no unit in the system gets an empty selection.
            item.getSelected().value = unitSystem.getUnit(id) ?: ""
        }
        setPressureLevel(unitSystem.pressureLevel)
        loadingFromModel = false
    }

    /**
     * Keeps the text before the first colon and trims it. For example, "Unit system:" becomes
     * "Unit system".
     */
    private fun getUnitSystemTitle(): String {
        var result = LocaleManager.getString("Unit system:")
        val index = result.indexOf(":")
        if (index != -1) {
            result = result.substring(0, index)
        }

        result = result.trim { it <= ' ' }

        return result
    }

    override fun onDispose() {
        // The selector's listeners are removed here; the base cleanup releases the rest.
        unitSystemItem.getSelected().removeAllListeners()
        super.onDispose()
    }

    companion object {
        private fun onUnitSystemChanged(screen: UnitsSettings, key: String) {
            if (!screen.updatingUnit) {
                val unitSystem = UnitSystemManager.getSystem(key)
                screen.loadFromModel(unitSystem)
            }
            // The system is selected even when the reload was skipped for an aspect edit.
            UnitSystemManager.selectSystem(key)
        }

        // A manual change of any unit switches the unit system to custom
        private fun onAspectValueChanged(screen: UnitsSettings, aspect: String, unitId: String) {
            if (screen.loadingFromModel) return
            screen.updatingUnit = true
            // Custom is seeded from the shown units only when switching away from another system.
            // For example, editing temperature under metric copies every shown unit, including the
            // new one, into custom.
            if (screen.unitSystemItem.getSelected().value != "custom") {
                screen.saveCustomUnits()
            }
            screen.unitSystemItem.getSelected().value = "custom"
            val custom = UnitSystemManager.getSystem("custom")
            if (aspect == "pressureLevel") {
                custom.changePressureLevel(unitId)
            } else {
                custom.setUnit(aspect, unitId)
            }
            custom.requestValidation()
            screen.updatingUnit = false
        }

        /**
         * These keys fill the system selector's entries. "custom" is the system that manual edits
         * write into.
         */
        private val unitKeys = arrayOf("us", "metric", "uk", "finland", "russia", "custom")
    }
}
