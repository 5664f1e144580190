/*
 * Shows a static loading layout while the onboarding controller waits for detection results; it
 * only inflates that layout, and isRestorable returns false.
 */
package onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.activity.BaseFragment
import yo.app.R

class LoadingFragment : BaseFragment() {
    init {
        logTag = "LoadingFragment"
    }

    override fun isRestorable(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.loading_fragment, container, false)
        return view
    }
}
