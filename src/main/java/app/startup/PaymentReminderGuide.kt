/*
 * Runs a reminder, in Russian, for users given temporary free access. The static
 * shouldShowReminder decides whether it is due, and onLaunch counts the remaining days down and
 * shows an alert dialog. State lives in paymentIsBackSoonGuide, whose timestamp marks the last
 * launch. Its countdown starts at 7 and drops by one per later launch, and at zero or below the
 * temporary unlock is turned off and the dialog uses its expired wording.
 */
package app.startup

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import app.guide.TimedGuide
import app.store.StoreLauncher
import runtime.Clock
import debug.DebugFlags
import app.model.StoreConfig
import app.locale.LocaleManager
import app.analytics.Logger
import app.time.TimeUtils
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.mp.R

class PaymentReminderGuide(host: StartupPromoChooser) : TimedGuide(host) {
    /**
     * An undefined timestamp means the countdown never started, so this is false even if countdown
     * is 0 or less.
     */
    private fun isTrialExpired(): Boolean {
        val options = GeneralOptions.instance
        return options.paymentIsBackSoonGuide.countdown <= 0 && !TimeUtils.isUndefined(options.paymentIsBackSoonGuide.timestamp)
    }

    private var lastShownTimestamp: Long = 0

    private fun showPaymentDialog() {
        val guideController = host as StartupPromoChooser
        val title = if (isTrialExpired()) {
            "ВРЕМЕННЫЙ доступ ко всем функциям завершен"
        } else {
            "Бесплатный период заканчивается"
        }
        val builder = AlertDialog.Builder(guideController.mainFragment.requireContext())
        val daysLeft = GeneralOptions.instance.paymentIsBackSoonGuide.countdown

        // The span starts where the day-count line begins, so only that line is bold; with
        // countdown 3 the bold text ends in 3.
        val message: CharSequence = if (isTrialExpired()) {
            "\nВозможность оплаты в Google Play вернулась. \nПожалуйста, поддержите проект и оплатите подписку.\n"
        } else {
            val text = SpannableStringBuilder()
            text.append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
            val start = text.length
            text.append("Осталось дней: $daysLeft")
            text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text
        }
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow_circle_icon)
        builder.setCancelable(true)
        builder.setNegativeButton(LocaleManager.getString("Снимите ограничения")) { dialog, which ->
            val activity = guideController.mainFragment.requireActivity()
            StoreLauncher.openStoreForResult(activity, 0, 23)
        }
        builder.setPositiveButton(if (isTrialExpired()) "Продолжить" else "OK", { dialog, which -> onPositiveClick(dialog, which) })
        // Back, cancel and both buttons all dismiss the dialog, and every dismissal finishes the
        // guide.
        builder.setOnDismissListener { dialog -> this.onDialogDismissed(this, dialog) }
        val dialog = builder.create()
        lastShownTimestamp = Clock.now
        dialog.show()
    }

    private fun onPositiveClick(dialog: DialogInterface, which: Int) {

    }

    private fun onDialogDismissed(guide: PaymentReminderGuide, dialog: DialogInterface?) {
        guide.finish()
    }

    /**
     * The timestamp is written after the countdown update, so the first launch still sees it
     * undefined and sets 7. Each later launch subtracts one, so the seventh brings 7 down to 0.
     * That clears the temporary unlock and makes the dialog use the expired wording. Going below 0
     * only logs an exception.
     */
    override fun onLaunch() {
        val now = TimeUtils.getCurrentTime()
        val options = GeneralOptions.instance
        if (TimeUtils.isUndefined(options.paymentIsBackSoonGuide.timestamp)) {
            options.paymentIsBackSoonGuide.countdown = 7
        } else {
            options.paymentIsBackSoonGuide.countdown = options.paymentIsBackSoonGuide.countdown - 1
            if (options.paymentIsBackSoonGuide.countdown <= 0) {
                YoModel.requireBillingController().model.isTemporaryUnlocked = false
            }
            if (options.paymentIsBackSoonGuide.countdown < 0) {
                Logger.instance.logException(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        options.paymentIsBackSoonGuide.timestamp = now
        showPaymentDialog()
    }

    companion object {
        /**
         * One day, 86,400,000 ms, in normal builds; ten seconds when the debug flag is on.
         */
        private val reminderIntervalMs: Long = if (DebugFlags.debug) {
            10 * 1000L
        } else {
            86400000L
        }

        /**
         * Returns false for non-free store configs and while less than reminderIntervalMs has
         * passed since the last launch, for example 23 hours after it. Otherwise it needs a
         * temporary unlimited user, remote flag payment_is_back_ru on and can_unlock_for_ru off.
         */
        fun shouldShowReminder(): Boolean {
            if (!StoreConfig.isFree()) return false
            val now = TimeUtils.getCurrentTime()
            val lastTimestamp = GeneralOptions.instance.paymentIsBackSoonGuide.timestamp
            if (!TimeUtils.isUndefined(lastTimestamp) && now - lastTimestamp < reminderIntervalMs) return false
            val model = YoModel
            val isUnlocked = model.requireBillingController().model.isTemporaryUnlimitedUser()
            return isUnlocked && model.remoteConfig.getBoolean("payment_is_back_ru") && !model.remoteConfig.getBoolean("can_unlock_for_ru")
        }
    }
}
