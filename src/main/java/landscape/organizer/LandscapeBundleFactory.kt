/*
 * Builds the ControllerArguments for opening a landscape item, storing the location id, the geo
 * flag, the item as JSON, the scroll-to-comments flag and optional binding and comment values.
 */
package landscape.organizer

import app.organizer.LandscapeViewItem
import controller.ControllerArguments

/**
 * Packs a landscape item and its location into ControllerArguments.
 */
object LandscapeBundleFactory {
    /**
     * Uses the defaults: scrollToComments false and no binding or comment keys.
     */
    fun create(locationId: String, isGeoLocation: Boolean, landscapeItem: LandscapeViewItem): ControllerArguments =
        createBundle(locationId, isGeoLocation, landscapeItem)

    fun createBundle(locationId: String, isGeoLocation: Boolean, landscapeItem: LandscapeViewItem, scrollToComments: Boolean = false, geoLandscapeBinding: String? = null, commentHex: String? = null): ControllerArguments {
        val bundle = ControllerArguments()
        bundle.putString("locationId", locationId)
        bundle.putBoolean("isGeoLocation", isGeoLocation)
        // The optional strings are written only when non-null, so a missing key stands for null.
        if (geoLandscapeBinding != null) {
            bundle.putString("geoLandscapeBinding", geoLandscapeBinding)
        }
        bundle.putString("item", landscapeItem.toJsonString())
        if (commentHex != null) {
            bundle.putString("commentHex", commentHex)
        }
        // Always written, so readers always find this flag.
        bundle.putBoolean("scrollToComments", scrollToComments)
        return bundle
    }
}
