package yo.radar

import android.os.Bundle
import app.activity.FragmentHostActivity
import app.ads.RadarFragment
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The radar screen: hosts the radar fragment once the model is loaded, with the intent's extras
 * (the radar server's arguments and the location) as its arguments.
 */
class RadarActivity : FragmentHostActivity(YoModel.buildAsyncAccess(), R.id.radar_container) {
    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(R.layout.radar_activity)
    }

    override fun createFragment(savedInstanceState: Bundle?): RadarFragment {
        val fragment = RadarFragment()
        fragment.arguments = intent.extras
        return fragment
    }
}
