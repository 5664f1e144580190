/*
 * Fills an Activity's source section from an optional report provider. The section is always shown
 * and the label is set but kept gone. The logo, name and link each appear only when the provider
 * supplies them.
 */
package app.ui3

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.locale.LocaleManager
import app.source.SourceFormatter
import androidx.core.content.ContextCompat
import app.weather.alert.AlertReport
import yo.lib.mp.model.ui.AndroidImages

object SourceInfoBinder {

    fun bindSource(activity: Activity, provider: AlertReport.ReportProvider?) {
        val id = provider?.id
        
        activity.findViewById<View>(ViewIds.sourceSection).apply {
            isVisible = true
        }

        activity.findViewById<TextView>(ViewIds.sourceLabel).apply {
            text = LocaleManager.getString("Source")
            isGone = true
        }

        // Only the two listed ids map to a logo. Any other id, or a null provider, hides the logo
        // view.
        val logo = when (id) {
            "dwd" -> "dwd_logo"
            "gidromet" -> "gidromet_logo"
            else -> null
        }

        activity.findViewById<ImageView>(ViewIds.sourceLogo).apply {
            isVisible = logo != null
            if (logo != null) {
                setImageDrawable(ContextCompat.getDrawable(context, AndroidImages.get(logo)))
            }
        }

        activity.findViewById<TextView>(ViewIds.sourceName).apply {
            val name = provider?.name
            isVisible = name != null
            text = name
            
            // For this id the shown text becomes a fixed line, but visibility still follows
            // whether the provider has a name.
            if (id == "gidromet") {
                text = "По сведению Гидрометцентра России"
            }
        }

        activity.findViewById<TextView>(ViewIds.sourceLink).apply {
            val url = provider?.url
            // With no url the view is gone and its text is left unchanged.
            isGone = url == null
            url?.let {
                text = SourceFormatter.formatSource(it)
            }
        }
    }
}
