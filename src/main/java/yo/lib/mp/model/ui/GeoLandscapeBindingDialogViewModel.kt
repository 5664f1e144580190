/*
 * Builds a three-option dialog for where a landscape is shown: the given location only, everywhere
 * except locations that were assigned their own landscape, or everywhere. The first label is the
 * cached name of the resolved location. The initial selection is the binding stored for that
 * location; if that value matches no item id, findSelectedItem falls back to the "location" item.
 */
package yo.lib.mp.model.ui

import app.location2.LocationCache
import app.location2.LocationInfo
import app.locale.LocaleManager
import rs.lib.mp.ui.ChoiceItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding

class GeoLandscapeBindingDialogViewModel(val locationId: String): ListChoiceDialogViewModel() {

    override val title = LocaleManager.getString("Where to show the landscape?")
    override val items = listOf(
        ChoiceItem("location", findLocationInfo(locationId).name),
        ChoiceItem("everywhereButAssigned", LocaleManager.getString("Everywhere except assigned"), LocaleManager.getString("Everywhere, except locations that were assigned a landscape")),
        ChoiceItem("everywhere", LocaleManager.getString("Everywhere"), LocaleManager.getString("Keep the landscape while moving between cities")),
    )

    init {
        selectedId.value = GeoLandscapeBinding.read(locationId)
    }

    companion object {
        /**
         * checkNotNull throws IllegalStateException when the id cannot be resolved, so
         * constructing the model fails for unknown locations.
         */
        private fun findLocationInfo(locationId: String): LocationInfo = LocationCache.getInfo(checkNotNull(YoModel.locationManager.resolveId(locationId)))
    }
}
