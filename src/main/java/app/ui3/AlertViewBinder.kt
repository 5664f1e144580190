/*
 * Fills one alert row from a WeatherAlertItem: the title, an icon chosen by the alert's display
 * key and tinted by severity, a live marker shown only for live alerts, and the time text, which
 * is always made visible.
 */
package app.ui3

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.isVisible
import app.analytics.Logger
import color.ColorUtils2
import app.weather.settings.WeatherAlertItem
import yo.lib.mp.model.ui.AndroidImages

object AlertViewBinder {
    fun bind(view: View, alertViewModel: WeatherAlertItem) {
        val alert = alertViewModel.alert
        
        view.findViewById<TextView>(ViewIds.title).text = alert.title
        
        val displayKey = alert.displayKey
        val androidImages = AndroidImages.map
        // A display key missing from AndroidImages.map is reported as a warning plus a recorded
        // exception. The row then falls back to the alert_outline image rather than failing.
        val iconId = androidImages[displayKey] ?: run {
            Logger.ErrorLogger.warn("iconId", displayKey)
            Logger.ErrorLogger.recordException(IllegalStateException("Android icon not found"))
            AndroidImages.get("alert_outline")
        }
        
        view.findViewById<ImageView>(ViewIds.alertIcon).apply {
            setImageResource(iconId)
            // The icon's background drawable takes the severity color, while the glyph itself gets
            // a fixed color filter.
            DrawableCompat.setTint(background, ColorUtils2.withAlpha(alertViewModel.getSeverityColor(), 1f))
            setColorFilter(ColorUtils2.withAlpha(0xFFFFFF, 1f))
        }

        val predictionView = view.findViewById<ImageView>(ViewIds.alertLiveIcon)
        predictionView.apply {
            isVisible = alertViewModel.isLive()
            setColorFilter(ColorUtils2.withAlpha(alertViewModel.getDefaultColor(), 1f))
        }

        view.findViewById<TextView>(ViewIds.alertTime).apply {
            isVisible = true
            text = alertViewModel.getTimeText()
        }
    }
}
