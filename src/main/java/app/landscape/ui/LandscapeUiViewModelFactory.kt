package app.landscape.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.landscape.category.ViewItemRepository
import app.organizer.LandscapeOrganizerViewModel

/**
 * Makes the landscape UI's view models that need their repository: the organizer's gets its own
 * view item repository.
 */
class LandscapeUiViewModelFactory private constructor() : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass == LandscapeOrganizerViewModel::class.java) {
            return LandscapeOrganizerViewModel(ViewItemRepository("LandscapeOrganizer")) as T
        }
        throw IllegalArgumentException("Unknown view model $modelClass")
    }

    companion object {
        private val factory = LandscapeUiViewModelFactory()

        fun getInstance(): LandscapeUiViewModelFactory = factory
    }
}
