/*
 * Carries the location id and home flag that onViewCreated copies into the view model.
 */
package app.location.ui

class LocationParams(
    val locationId: String,
    val home: Boolean
)
