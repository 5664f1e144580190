/*
 * Hosts LandscapeOrganizerFragment, passes it the launching intent's extras, and finishes once the
 * fragment's LandscapeOrganizerViewModel reports a result. The view model is wired from onInitHost
 * when a fragment already sits in the placeholder, or otherwise from the new fragment's
 * attachSignal.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.activity.FragmentHostActivity
import app.host.Host
import app.landscape.ui.putLandscapeExtras
import app.organizer.LandscapeOrganizerViewModel
import yo.app.R
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerActivity : FragmentHostActivity(Host.geoLocationProvider, R.id.fragment_placeholder) {

    private lateinit var viewModel: LandscapeOrganizerViewModel

    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        // Covers a fragment that is already in the placeholder, such as one restored after the
        // activity is recreated.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        if (fragment != null) {
            onFragmentAttached(fragment)
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        return LandscapeOrganizerFragment()
            .apply {
                arguments = getIntent().getExtras()
                attachSignal.addListenerNow { fragment ->
                    this@LandscapeOrganizerActivity.onFragmentAttached(fragment as Fragment)
                }
            }
    }

    private fun onFragmentAttached(fragment: Fragment) {
        // Scoped to the fragment and built through ViewModelFactory.instance, so the organizer
        // view model comes from LandscapeUiViewModelFactory.
        val viewModel = ViewModelProviders.of(fragment, ViewModelFactory.instance)[LandscapeOrganizerViewModel::class.java]
        viewModel.setOnResult { result ->
            finishWithResult(result)
        }
        this.viewModel = viewModel
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val intent = Intent()
        putLandscapeExtras(result, intent)
        finishWithResultCode(resultCodeFor(result), intent)
    }

    // Maps the organizer's own result codes to activity result codes
    private fun resultCodeFor(result: LandscapeOrganizerResult): Int =
        when (result.resultCode) {
            // Example: organizer code 10 finishes with RESULT_OK (-1), 11 finishes with
            // RESULT_CANCELED (0), and any other code such as 5 passes through unchanged.
            10 -> RESULT_OK
            11 -> RESULT_CANCELED
            else -> result.resultCode
        }

    protected fun finishWithResultCode(resultCode: Int, intent: Intent?) {
        setResult(resultCode, intent)
        finish()
    }
}
