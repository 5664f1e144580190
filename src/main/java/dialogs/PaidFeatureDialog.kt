/*
 * Presents a trial-gated paid feature in an AppCompat alert driven by TrialFeature state. The buy
 * button and trial image open the store, the try button or reward box lets the user in, and the
 * underlined "not now" text runs onPrimaryAction. onStartFeature() stores the callback, builds the
 * layout and shows it. applyState, onTrialStart and onFinish then show, hide, cancel or dismiss
 * that same dialog, so they need onStartFeature() to have run first. onRefresh() prepares a
 * RewardedVideo, and its FinishListener hands the result to handleRewardResult. Any dismissal
 * disposes a pending video and dispatches stateChanged.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ads.RewardedVideo
import color.ColorUtils2
import device.DeviceInfo
import pelbevik.IconResources
import app.locale.LocaleManager
import app.store.StoreLauncher
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import promo.TrialFeature
import rs.core.event.ObjectEventListener
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.ui.AndroidImages

class PaidFeatureDialog(
    private val fragment: Fragment,
    featureName: String?,
    description: String?,
    maxDays: Int
) : TrialFeature(featureName,description,maxDays) {
    /**
     * Assigned in onStartFeature(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: Dialog
    /**
     * Non-null from onRefresh() until the video finishes or the dialog is dismissed;
     * canWatchRewardVideo() depends on it.
     */
    private var rewardVideo: RewardedVideo? = null

    private fun hostActivity() = fragment.requireActivity()

    /**
     * Releases a video that never finished, then tells stateChanged listeners to re-read the
     * state.
     */
    private val dismissListener = DialogInterface.OnDismissListener { dialog: DialogInterface? ->
        rewardVideo?.dispose()
        rewardVideo = null
        stateChanged.dispatch(null)
    }

    /**
     * Runs on back press, outside touch or onTrialStart(); since cancel also dismisses,
     * dismissListener runs afterwards.
     */
    private val cancelListener = DialogInterface.OnCancelListener { dialog: DialogInterface? ->
        onBuy?.invoke()
    }

    override fun applyState(visible: Boolean) {
        if (visible) {
            dialog.show()
        } else {
            // hide() keeps the dialog and its listeners alive, unlike dismiss(), so a later
            // applyState(true) can show it again.
            dialog.hide()
        }
    }

    override fun onTrialStart() {
        dialog.cancel()
    }

    override fun onFinish() {
        dialog.dismiss()
    }

    override fun onRefresh() {
        val video = RewardedVideo(hostActivity())
        video.viewModel.onFinish.add(FinishListener(video, this))
        rewardVideo = video
    }

    override fun onStartFeature(callback: () -> Unit) {
        openFeatureCallback = callback
        val dialogLayout =
            LayoutInflater.from(hostActivity()).inflate(R.layout.paid_feature_dialog_layout, null)
        val isPortrait = hostActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The app-name box appears only when there is no trial.
        dialogLayout.findViewById<View>(R.id.yowindow_box).visibility = if (!hasTrial) View.VISIBLE else View.GONE
        if (!hasTrial) {
            val yoWindowFull = LocaleManager.getString("YoWindow Weather")
            dialogLayout.findViewById<TextView>(R.id.app_name).text = yoWindowFull
        }
        var view: TextView = dialogLayout.findViewById(R.id.title)
        view.visibility = if (featureName != null) View.VISIBLE else View.GONE
        featureName?.let {
            view.text = it
        }

        view = dialogLayout.findViewById(R.id.summary)
        // The summary needs a description and also portrait orientation or a non-phone device.
        view.visibility =
            if (description != null && (isPortrait || !DeviceInfo.instance.isPhone())) View.VISIBLE else View.GONE
        description?.let {
            view.text = it
        }
        // Uses productId when it is set, else a localized default; the view stays GONE either way.
        val removeLimitations = productId?:LocaleManager.getString("Remove limitations")
        view = dialogLayout.findViewById(R.id.full_version_description)
        view.visibility = View.GONE
        view.text = removeLimitations
        val builder = AlertDialog.Builder(hostActivity())
        builder.setView(dialogLayout).setCancelable(true)
        val dialog = builder.create()
        this.dialog = dialog
        dialog.setOnDismissListener(dismissListener)
        dialog.setOnCancelListener(cancelListener)
        val buyButton = dialogLayout.findViewById<MaterialButton>(R.id.add_button)
        buyButton.text = fullVersionLabel
        buyButton.setOnClickListener {
            // The buy button and the trial image launch the store with the same arguments.
            StoreLauncher.openStoreForResult(hostActivity(), maxDays, 23)
        }
        val trialImageView = dialogLayout.findViewById<ImageView>(R.id.image)
        // Stays -1 when trialLabel is null; otherwise holds the local drawable id that is reused
        // below as the Picasso placeholder.
        var imageId = -1

        trialLabel?.let {
            imageId = AndroidImages.get(it)
            trialImageView.setImageDrawable(ContextCompat.getDrawable(hostActivity(), imageId))
            trialImageView.setOnClickListener {
                StoreLauncher.openStoreForResult(hostActivity(), maxDays, 23)
            }
        }
        // The trial image shows only in portrait and only when trialLabel is set.
        trialImageView.visibility = if ((trialLabel != null) && isPortrait) View.VISIBLE else View.GONE

        val imageName = remoteImageId
        if (imageName != null) {
            // Example: base "img" and name "en" give "img/en.jpg".
            val url = imageBaseUrl + "/" + imageName + ".jpg"
            Picasso.get().load(url).fit().placeholder(imageId).into(trialImageView)
        }


        val trialBox = dialogLayout.findViewById<View>(R.id.trial_box)
        trialBox.visibility = if (hasDaysLeft) View.VISIBLE else View.GONE
        if (hasDaysLeft) {
            val daysLeftView = (dialogLayout.findViewById<View>(R.id.trial_days_left_notice) as TextView)
            var daysLeftText: String?
            if (daysLeft == 1) {
                daysLeftText = finalDayLabel
                daysLeftView!!.setBackgroundColor(ColorUtils2.toArgb(0xAF1900, 1f))
                daysLeftView.setTextColor(Color.WHITE)
            } else {
                daysLeftText = dayLeftText
            }
            daysLeftView!!.text = daysLeftText
            val okButton = (dialogLayout.findViewById<View>(R.id.try_button) as Button)
            okButton!!.text = tryLabel
            okButton.setOnClickListener { view: View? ->
                openFeatureCallback()
                dialog.dismiss()
            }
        }
        val rewardBox: View = dialogLayout.findViewById<View>(R.id.reward_box)
        rewardBox.visibility = if (hasTrial) View.VISIBLE else View.GONE
        // The reward box appears only when a trial exists but no days remain; while days remain,
        // the try button in the trial box is used instead.
        if (hasTrial) {
            val visible: Boolean
            if (hasDaysLeft) {
                visible = false
            } else {
                visible = true
            }
            rewardBox.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) {
                val watchMessageTextView: TextView = dialogLayout.findViewById<View>(R.id.watch_reward_text) as TextView
                watchMessageTextView.setText(lockMessage)
                watchMessageTextView.setVisibility(if (canWatchRewardVideo()) View.VISIBLE else View.GONE)
                val button: MaterialButton = dialogLayout.findViewById<View>(R.id.watch_reward_video) as MaterialButton
                // With a watchable video, the button shows the watch-ad text and icon and starts
                // the video; otherwise it reads tryLabel and opens the feature directly.
                button.setText(if (canWatchRewardVideo()) LocaleManager.watchAdText() else tryLabel)
                if (canWatchRewardVideo()) {
                    button.setIcon(ContextCompat.getDrawable(hostActivity(), IconResources.watchVideoIcon))
                }
                button.setOnClickListener { v: View? ->
                    if (canWatchRewardVideo()) {
                        startRewardVideo()
                    } else {
                        openFeatureCallback()
                        dialog.dismiss()
                    }
                }
            }
        }

        // subscriptionTitle wins over notNowLabel; the UnderlineSpan covers the whole text.
        val notNowText = subscriptionTitle ?: notNowLabel
        val content = SpannableString(notNowText)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        val notNowTextView: TextView = dialogLayout.findViewById<View>(R.id.not_now) as TextView
        // The not-now link is hidden unless canShow is true.
        notNowTextView.visibility = if (canShow) View.VISIBLE else View.GONE
        notNowTextView.text = content
        notNowTextView.setOnClickListener { v: View? -> onPrimaryAction() }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Needs both a video prepared by onRefresh() and an ad model that allows requests.
     */
    fun canWatchRewardVideo() : Boolean = (rewardVideo != null) && YoModel.ad.canRequestAds

    private fun startRewardVideo() {
        // Throws IllegalStateException when no video exists; the click handler calls this only
        // after canWatchRewardVideo() returned true.
        checkNotNull(rewardVideo).start()
    }

    /**
     * Unsubscribes first so one video finish is handled once, then passes the result on and clears
     * the dialog's video reference.
     */
    internal class FinishListener(
        private val video: RewardedVideo,
        private val paidFeature: PaidFeatureDialog
    ) : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onFinish(e as RewardedVideoWithFallbackViewModel.FinishEvent)
        }

        fun onFinish(e: RewardedVideoWithFallbackViewModel.FinishEvent) {
            video.viewModel.onFinish.remove(this)
            paidFeature.handleRewardResult(e.result)
            video.dispose()
            paidFeature.rewardVideo = null
            video.dispose()
        }
    }
}
