/*
 * A location-denied dialog whose settings action clears the search fragment's current selection.
 */
package yo.location.ui.mp.search

import androidx.fragment.app.FragmentActivity
import app.resources.LocationDeniedDialog

class BackPressHandler internal constructor(private val fragment: LocationSearchFragment, context: FragmentActivity) : LocationDeniedDialog(context) {

    override fun onSettingsOpen() {
        fragment.viewModel.clearSelection()
    }
}
