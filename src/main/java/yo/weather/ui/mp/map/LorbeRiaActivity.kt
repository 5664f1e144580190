package yo.weather.ui.mp.map

import android.os.Bundle
import app.activity.FragmentHostActivity
import app.ui3.LayoutIds
import app.ui3.ViewIds
import lorberia.LorbeRiaFragment
import yo.lib.mp.model.YoModel

/**
 * The weather station map the current weather settings open for a result (request 11): hosts
 * LorbeRiaFragment, which gets the launch extras (location, coordinates) as its arguments.
 */
class LorbeRiaActivity : FragmentHostActivity(YoModel.buildAsyncAccess(), ViewIds.lorbeRiaContainer) {
    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.lorbeRiaActivity)
    }

    override fun createFragment(savedInstanceState: Bundle?): LorbeRiaFragment {
        val fragment = LorbeRiaFragment()
        fragment.arguments = intent.extras
        return fragment
    }
}
