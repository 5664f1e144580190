/*
 * Packs the location id, geo flag and JSON-serialized category item under the keys
 * LandscapeCategoryViewModel.startWithArgs reads back.
 */
package landscape3

import app.organizer.CategoryViewItem
import controller.ControllerArguments

object CategoryArgsFactory {
	fun createArgs(locationId: String, isGeoLocation: Boolean, categoryItem: CategoryViewItem): ControllerArguments {
		return ControllerArguments().apply {
			putString("locationId", locationId)
			putBoolean("isGeoLocation", isGeoLocation)
			putString("categoryItem", categoryItem.toJsonString())
		}
	}
}
