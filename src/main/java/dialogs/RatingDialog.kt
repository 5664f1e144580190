/*
 * Asks the user to rate the app. The unlimited edition goes straight to requestReview(). Other
 * editions log an event and show a layout whose star bar appears only when the remote flag
 * five_star_trick is on. A vote routes high ratings to a review request and low ones to the issue
 * reporter. A DelayTimer started at show() stamps rateSeenGmt on its tick unless a cancel stops it
 * first, and release() detaches it.
 */
package dialogs

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.analytics.Analytics2
import app.debug.MainFragment
import app.edition.AppEdition
import app.model.StoreConfig
import app.locale.LocaleManager
import app.time.DelayTimer
import app.time.TimeUtils
import rs.core.event.ObjectEventListener
import yo.app.R
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class RatingDialog(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private lateinit var dialog: AlertDialog
    private val hostActivity: Activity get() = fragment.requireActivity()
    /**
     * With the default 4, a rating of 3.5 opens the issue reporter, while 4.0 or 5.0 requests a
     * review.
     */
    var ratingThreshold = 4

    private class TimerListener : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            val timer = e as DelayTimer
            onTimer(timer)
        }

        fun onTimer(timer: DelayTimer) {
            GeneralOptions.instance.rateSeenGmt = TimeUtils.getCurrentTime()
        }
    }

    private val timerListener = TimerListener()

    /**
     * The tick stamps rateSeenGmt; cancelling the dialog stops the timer so a quick back-out skips
     * this stamp.
     */
    private val delayTimer = DelayTimer(2000).apply {
        onTick.add(timerListener)
    }

    private fun handleRating(rating: Float) {
        // A rating of 0 takes the same path as a high rating.
        if (rating == 0f || rating >= ratingThreshold) {
            GeneralOptions.instance.rateClickedGmt = TimeUtils.getCurrentTime()
            fragment.requestReview()
        }
        else {
            fragment.win.getIssueReporter().open()
        }
        dialog.dismiss()
        // The seen time is stamped on every vote, whichever route the rating took.
        GeneralOptions.instance.rateSeenGmt = TimeUtils.getCurrentTime()
    }

    /**
     * Unsubscribes and stops the timer; call this when the owner goes away so no late tick writes
     * options.
     */
    fun release() {
        delayTimer.onTick.remove(timerListener)
        delayTimer.stop()
    }

    fun show() {
        // The unlimited edition skips the dialog and the analytics event.
        if (StoreConfig.instance.edition == AppEdition.UNLIMITED) {
            fragment.requestReview()
            return
        }
        Analytics2.logEvent("show_rate_five_star", null)
        val isRatingBarEnabled: Boolean = YoModel.remoteConfig.getBoolean("five_star_trick")
        val builder: AlertDialog.Builder = AlertDialog.Builder(hostActivity)
        val view = View.inflate(hostActivity, R.layout.five_star_dialog_layout, null)
        val titleTextView = view.findViewById<TextView>(R.id.title)
        titleTextView.text = LocaleManager.getString("Rate YoWindow")
        val ratingBar = view.findViewById<View>(R.id.ratingBar) as RatingBar
        ratingBar.visibility = if(isRatingBarEnabled) View.VISIBLE else View.GONE
        val thanksLabel = (LocaleManager.getString("Thank you!") + " :-)")
        (view!!.findViewById<View>(R.id.text_thanks) as TextView).text = thanksLabel
        val rateButton = view!!.findViewById<View>(R.id.rate_button) as Button
        rateButton!!.text = LocaleManager.getString("Vote!")
        // With the rating bar shown, the vote button appears only after the user changes the rating.
        rateButton!!.visibility = if(isRatingBarEnabled) View.GONE else View.VISIBLE
        rateButton!!.setOnClickListener { view: View? ->
            handleRating(ratingBar.rating)
            dialog.dismiss()
        }
        // Any change to the rating, by touch or otherwise, reveals the vote button.
        ratingBar.setOnRatingBarChangeListener { ratingBar1: RatingBar, rating: Float, fromTouch: Boolean ->
            rateButton!!.visibility = View.VISIBLE
        }
        builder.setView(view)
        // Only a cancel stops the timer here; a vote leaves it running, but handleRating() has
        // already stamped rateSeenGmt.
        builder.setOnCancelListener { dialog: DialogInterface? -> delayTimer.stop() }
        dialog = builder.create()
        dialog.show()
        delayTimer.start()
    }

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object
}
