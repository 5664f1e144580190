/*
 * Copies each field of an organizer result into an intent extra, keyed by the field's own name, so
 * the caller of the organizer activity reads them back under the same keys.
 */
package app.landscape.ui

import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Writes the organizer's result into the intent the organizer activity returns.
 */
fun putLandscapeExtras(result: LandscapeOrganizerResult, intent: Intent) {
    // The keys are plain strings that the reading side must spell exactly the same, or it finds no
    // value.
    intent.putExtra("landscapeId", result.landscapeId)
    intent.putExtra("selectedLandscapeId", result.selectedLandscapeId)
    intent.putExtra("landscapeName", result.landscapeName)
    intent.putExtra("surpriseId", result.surpriseId)
    intent.putExtra("geoLandscapeBinding", result.geoLandscapeBinding)
    intent.putExtra("isLandscapeUnlocked", result.isLandscapeUnlocked)
    intent.putExtra("isInvalidated", result.isInvalidated)
    intent.putExtra("isLandscapeCreated", result.isLandscapeCreated)
    intent.putExtra("isLandscapeModified", result.isLandscapeModified)
    intent.putExtra("isGalleryAndCameraButtonsDiscovery", result.isGalleryAndCameraButtonsDiscovery)
}
