/*
 * Shows a station's weather label and icon from an activity-scoped LorbeRiaViewModel. createView
 * inflates the layout and registers the observer. onStart asks for weather, and onStop cancels the
 * load. Each ViewState is rendered by hiding everything, then showing the loading view and any
 * LabeledIcon data.
 */
package app.weather3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.activity.BaseFragment
import app.analytics.Logger
import app.ui3.LayoutIds
import app.ui3.ViewIds
import app.weather.settings.LabeledIcon
import app.weather.settings.LorbeRiaViewModel
import ui.ViewUtils
import ui.ViewState
import pelbevik.IconResources

class StationWeatherFragment : BaseFragment() {
    /**
     * A null ViewState makes checkNotNull throw IllegalStateException instead of rendering.
     */
    private val observer: (ViewState?) -> Unit = { renderState(checkNotNull(it)) }
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LorbeRiaViewModel

    /**
     * These getters run findViewById on each access, so they need createView to have set rootView.
     */
    private val loadingView: View get() = rootView.findViewById<View>(ViewIds.loading)
    private val labelView: TextView get() = rootView.findViewById<TextView>(ViewIds.label)
    private val iconView: ImageView get() = rootView.findViewById<ImageView>(ViewIds.icon)

    private fun renderState(state: ViewState) {
        ViewUtils.setVisible(loadingView, state.isLoading)
        // Label and icon are hidden first, so a state without data leaves no stale content
        // visible.
        ViewUtils.setVisible(labelView, false)
        ViewUtils.setVisible(iconView, false)
        state.getData<LabeledIcon>()?.also(::bindWeather)
    }

    private fun bindWeather(weather: LabeledIcon) {
        val hasText = !weather.text.isNullOrEmpty()
        ViewUtils.setVisible(labelView, hasText)
        if (hasText) labelView.text = weather.text

        ViewUtils.setVisible(iconView, true)
        // The weather icon value is an offset added to the base resource id.
        iconView.setImageResource(IconResources.getBaseResId() + weather.icon)
    }

    override fun onDestroyView() {
        Logger.debug("StationWeatherFragment", "onDestroyView")
        // The observer was registered without a lifecycle owner, so it is removed here to stop
        // callbacks reaching a destroyed view.
        viewModel.weatherData.removeObserver(observer)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.requestWeather()
    }

    override fun onStop() {
        viewModel.cancelWeatherLoad()
        super.onStop()
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.debug("StationWeatherFragment", "doCreateView")
        rootView = inflater.inflate(LayoutIds.stationWeather, container, false) as ViewGroup
        viewModel =
            ViewModelProviders.of(requireActivity()).get(LorbeRiaViewModel::class.java)
        viewModel.weatherData.observe(observer)
        return rootView
    }
}
