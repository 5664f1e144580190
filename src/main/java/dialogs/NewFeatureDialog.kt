/*
 * Shows a promo from PromoBase as a custom-layout alert. present() fills the caption, title,
 * description and summary views from the promo's texts, binds a check box to the promo's
 * isVisible, and loads a local image, then optionally a remote jpg through Picasso. It then
 * records startTime and shows the dialog. The button or image runs show() and dismisses.
 * Cancelling runs the confirm callback, and dismissing runs cancel(), but both happen only while
 * isCompleted is false. onCompleted() closes a dialog that is still on screen.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import runtime.Clock
import device.DeviceInfo
import com.squareup.picasso.Picasso
import promo.PromoBase
import yo.app.R
import yo.lib.mp.model.ui.AndroidImages

class NewFeatureDialog(private val context: Context) : PromoBase() {
    /**
     * Kept so onCompleted() can close the dialog that present() showed; it stays null until
     * present() runs.
     */
    private var dialog: Dialog? = null
    private var layoutRes = R.layout.new_feature_dialog_layout

    /** The "remind me" check box is shown when the promo is enabled; [loadingText] is its label. */
    private val adsCheckboxEnabled: Boolean
        get() = isEnabled

    /** The check box state lives in the promo's isVisible, which the guides read on cancel. */
    private var isAdsCheckboxChecked: Boolean
        get() = isVisible
        set(value) {
            isVisible = value
        }

    private val adsLabel: String
        get() = loadingText

    /** The local image (an AndroidImages name) is the promo's source. */
    private val image: String?
        get() = source

    /** The remote image is named by the user's language, when setLocales listed it. */
    private val remoteImageId: String?
        get() = resolveLocale()

    /** setLocales' first argument is the folder of the remote images. */
    private val imageBaseUrl: String?
        get() = locale

    override fun present() {
        val builder = AlertDialog.Builder(context)
        val dialogLayout = LayoutInflater.from(context).inflate(layoutRes, null as ViewGroup?)
        var view: TextView? = dialogLayout.findViewById(R.id.caption)
        view?.let {
            it.text = getSubtitle()
            // A view whose text is null becomes GONE so it takes no space; description and summary
            // below follow the same rule.
            it.visibility = if (getSubtitle() != null) View.VISIBLE else View.GONE
        }
        dialogLayout.findViewById<TextView>(R.id.title).text = title
        view = dialogLayout.findViewById(R.id.description)
        view?.let {
            it.text = getPrimaryButton()
            it.visibility = if (getPrimaryButton() != null) View.VISIBLE else View.GONE
        }
        view = dialogLayout.findViewById(R.id.summary)
        view?.let {
            it.text = getSecondaryButton()
            it.visibility = if (getSecondaryButton() != null) View.VISIBLE else View.GONE
        }
        val adCheckbox: CheckBox = dialogLayout.findViewById(R.id.alert_checkbox)
        adCheckbox.visibility = if (adsCheckboxEnabled) View.VISIBLE else View.GONE
        adCheckbox.isChecked = isAdsCheckboxChecked
        adCheckbox.text = adsLabel
        // Each toggle writes the box state back into the promo, so the choice outlives the dialog.
        adCheckbox.setOnCheckedChangeListener { _, _ -> isAdsCheckboxChecked = adCheckbox.isChecked }
        builder.setView(dialogLayout).setCancelable(true)
        val dialog: AlertDialog = builder.create()
        val button = dialogLayout.findViewById<Button>(R.id.button)
        button.text = okButtonText
        // The dismiss listener reads isCompleted after show() has run, so what show() does there
        // decides whether cancel() also follows.
        button.setOnClickListener {
            show()
            dialog.dismiss()
        }
        val imageView = dialogLayout.findViewById<ImageView>(R.id.image)
        val imageId = image
        if (imageId != null) {
            // AndroidImages.get turns the image name into the drawable resource id used here.
            imageView.setImageDrawable(ResourcesCompat.getDrawable(context.resources, AndroidImages.get(imageId), null))
        }
        val imageName = remoteImageId
        if (imageName != null) {
            // Example: base "img" and name "de" give the URL "img/de.jpg".
            val url = imageBaseUrl + "/" + imageName + ".jpg"
            val requestCreator = Picasso.get().load(url).fit()
            // While the remote image loads, the local image serves as its placeholder; fit()
            // scales the result to the ImageView's bounds.
            image?.let {
                requestCreator.placeholder(AndroidImages.get(it))
            }
            requestCreator.into(imageView)
        }
        // The image is hidden only on phones that are not in portrait; tablets always show it.
        imageView.visibility = if (context.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT && DeviceInfo.instance.isPhone()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        imageView.setOnClickListener {
            show()
            dialog.dismiss()
        }

        // Android's cancel() also dismisses, so after a back press or outside touch this runs
        // first and the dismiss listener runs next.
        dialog.setOnCancelListener {
            if (!isCompleted) {
                getOnConfirm()?.invoke()
            }
        }
        dialog.setOnDismissListener {
            if (! isCompleted) {
                cancel()
            }
        }
        this.dialog = dialog
        startTime = Clock.now()
        dialog.show()
    }

    /**
     * Cancelling here routes through the same cancel and dismiss listeners as a user cancel, each
     * still guarded by isCompleted.
     */
    override fun onCompleted() {
        dialog?.let {
            it.setOnShowListener(null)
            if (it.isShowing) {
                it.cancel()
            }
        }
    }
}
