package yo.location.ui.mp.search

import androidx.fragment.app.FragmentActivity as e_2
import app.resources.LocationDeniedDialog

class BackPressHandler internal constructor(private val fragment: LocationSearchFragment, context: e_2) : LocationDeniedDialog(context) {

    /**
     * Opening settings from the dialog clears the current selection in the search view model.
     */
    override fun onSettingsOpen() {
        fragment.viewModel.clearSelection()
    }
}
