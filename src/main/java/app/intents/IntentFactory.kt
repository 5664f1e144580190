package app.intents

import android.content.Intent
import app.util.BundleConverter
import controller.ControllerArguments
import platform.AppContext
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * The intents of the location properties' weather rows: the current weather and the forecast
 * settings of a location, with the arguments as extras.
 */
object IntentFactory {
    fun createIntent(args: ControllerArguments): Intent {
        val intent = Intent(AppContext.context, CurrentWeatherSettingsActivity::class.java)
        intent.putExtras(BundleConverter.toBundle(args.toMap()))
        return intent
    }

    fun createAlternateIntent(args: ControllerArguments): Intent {
        val intent = Intent(AppContext.context, ForecastWeatherSettingsActivity::class.java)
        intent.putExtras(BundleConverter.toBundle(args.toMap()))
        return intent
    }
}
