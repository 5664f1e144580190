/*
 * Fills a purchase preference row on every bind with localized title and summary text. It then
 * overrides that text with fixed messages when the billing model reports a temporary unlimited
 * user. A license manager flag decides whether only the summary changes or both title and summary
 * do.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.locale.LocaleManager
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Assigned on each bind; reading either before the first bind throws.
     */
    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        titleView = view.findViewById(R.id.title)
        titleView.setText(LocaleManager.getString("Remove limitations"))
        summaryView = view.findViewById(R.id.summary)
        // Each part is localized first, and the joined sentence is passed through LocaleManager
        // once more as a whole.
        summaryView.setText(
            LocaleManager.getString(
                LocaleManager.getString("No ads") + ". " +
                        LocaleManager.getString("All landscapes available") +
                        "."
            )
        )

        val yoModel = YoModel
        // The billing model must exist at bind time; null throws IllegalStateException.
        val billingModel = checkNotNull(yoModel.licenseManager.billingModel)
        if (billingModel.isTemporaryUnlimitedUser()) {
            // These fixed strings bypass LocaleManager and replace the localized text set above.
            if (yoModel.licenseManager.toOfferRustoreBillingInPlay) {
                summaryView.setText("Бесплатный период заканчивается!")
            } else {
                titleView.setText("Временно разблокировано")
                summaryView.setText("Пока не вернется возможность оплаты")
            }
        }
    }
}
