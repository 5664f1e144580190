/*
 * Shows the location properties screen. It sets its own layout and hosts a
 * LocationPropertiesFragment built from the launching intent's extras.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import app.activity.FragmentHostActivity
import app.location3.LocationPropertiesFragment
import app.resources.LayoutIds
import app.resources.ViewIds
import yo.lib.mp.model.YoModel

/**
 * Activity hosting the location properties fragment.
 */
class LocationPropertiesActivity : FragmentHostActivity(YoModel.buildAsyncAccess(), ViewIds.propertiesContainer) {
    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.locationProperties)
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // The launch extras pass through unchanged and are null when the intent has none.
        fragment.arguments = intent.extras
        return fragment
    }


    companion object {
    }
}
