/*
 * Supplies view models for the landscape organizer screen through one shared factory created on
 * first use. LandscapeOrganizerViewModel is delegated to LandscapeUiViewModelFactory, and any
 * other class is built by reflection.
 */
package yo.host.ui.landscape

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.landscape.ui.LandscapeUiViewModelFactory
import app.organizer.LandscapeOrganizerViewModel

class ViewModelFactory : ViewModelProvider.Factory {
    /**
     * Other classes need a public no-argument constructor, or getConstructor throws
     * NoSuchMethodException; the unchecked cast relies on the delegate returning the requested
     * class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (modelClass) {
            LandscapeOrganizerViewModel::class.java -> LandscapeUiViewModelFactory.getInstance().create(modelClass) as T
            else -> modelClass.getConstructor().newInstance()
        }
    }

    companion object {
        /**
         * lazy uses synchronized initialization by default, so concurrent first reads share one
         * instance.
         */
        private val factoryLazy: Lazy<ViewModelFactory> = lazy { createFactory() }
        val instance: ViewModelFactory
            get() = factoryLazy.value

        private fun createFactory(): ViewModelFactory {
            return ViewModelFactory()
        }
    }
}
