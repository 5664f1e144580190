/*
 * Guides the user through granting folder access for landscape storage and reports the outcome
 * through resultEvents. start records the mode. It then either finishes with OK at once, when
 * storage is already initialized and debug features are off, or shows an explanatory dialog. The
 * dialog's Next button registers resultListener and launches a document-tree picker. A failed
 * result or a missing URI shows the dialog again, while a returned URI initializes landscape
 * storage and finishes with OK; cancelling the dialog or calling cancel emits CANCELLED.
 */
package app.activity

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import app.util.IntentUtils
import debug.DebugFlags
import app.device.info.DeviceUtils
import app.locale.LocaleManager
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import app.analytics.Analytics2
import pelbevik.IconResources
import res.IdRes
import res.LayoutIds
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.lang.ref.WeakReference

class StoragePermissionWizard(host: Fragment, private val resultController: ActivityResultController) {
    /**
     * Emits a Result, OK or CANCELLED, each time the flow finishes.
     */
    @JvmField
    val resultEvents = FunctionSignal()

    /** The name the screens listen by. */
    val onFinish: FunctionSignal
        get() = resultEvents
    /**
     * Set by start and read by showDialog, so start must run before any dialog is shown.
     */
    private lateinit var mode: GameMode
    /**
     * Cleared on success or when storage is already available. In migration mode the dialog
     * checkbox writes its checked state here.
     */
    private var showAgain = true
    private lateinit var dialog: AlertDialog
    /**
     * Held weakly so the wizard does not keep the fragment alive. If it is gone, showDialog and
     * launchPermissionRequest return without showing or launching anything.
     */
    private val hostFragment: WeakReference<Fragment>
    /**
     * Added with a deferred registration just before the picker is launched.
     */
    private val resultListener = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(e: ActivityResultController.Result) {
            if (!e.success) {
                showDialog()
                return
            }
            // The picked tree URI is passed on as its string form.
            val data = (e.data?.data ?: run {
                showDialog()
                return
            }).toString()
            YoStorage.landscapeStorage.initializeWithUri(data)
            showAgain = false
            finish(Result.OK)
        }
    }

    init {
        hostFragment = WeakReference(host)
    }

    /**
     * Each mode joins translated sentences with single spaces. Migration also warns that
     * landscapes the user made could be lost.
     */
    private fun buildMessage(mode: GameMode): StringBuilder {
        val sb: StringBuilder
        when (mode) {
            GameMode.SAVE_LANDSCAPE -> {
                sb = StringBuilder()
                sb.append(LocaleManager.getString("YoWindow needs an access to the Storage to save the landscape."))
                sb.append(" ")
                sb.append(LocaleManager.getString("Please grant a permission to access the Storage at the next step."))
            }
            GameMode.MIGRATION -> {
                sb = StringBuilder()
                sb.append(LocaleManager.getString("The landscapes, that you have made, could be lost."))
                sb.append(" ")
                sb.append(LocaleManager.getString("YoWindow needs an access to the Storage to preserve the landscapes."))
                sb.append(" ")
                sb.append(LocaleManager.getString("Please grant a permission to access the Storage at the next step."))
            }
            GameMode.RESTORATION -> {
                sb = StringBuilder()
                sb.append(LocaleManager.getString("YoWindow needs an access to the Storage to restore the landscapes."))
                sb.append(" ")
                sb.append(LocaleManager.getString("Please grant a permission to access the Storage at the next step."))
            }
        }
        return sb
    }

    private fun showDialog() {
        val title = LocaleManager.getString("Storage")
        val host = hostFragment.get()
        val activity = host?.activity
        DeviceUtils.requireNonNull(activity, "Activity null")
        if (activity == null) return
        val message = buildMessage(mode)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(IconResources.storage)
        val view = View.inflate(activity, LayoutIds.storagePermissionDialog, null)
        builder.setView(view)
        val checkBox = view.findViewById<CheckBox>(IdRes.remindMe)
        // The reminder checkbox is visible only in migration mode.
        checkBox.visibility = if (mode == GameMode.MIGRATION) View.VISIBLE else View.GONE
        if (showAgain) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { buttonView, isChecked -> showAgain = checkBox.isChecked }
            checkBox.text = LocaleManager.getString("Remind Me Later")
        }
        builder.setCancelable(true)
        builder.setPositiveButton(LocaleManager.getString("Next")) { dialog, which -> launchPermissionRequest() }
        builder.setOnCancelListener { cancel() }
        // Kept so cancel can close it. Because the field is lateinit, cancel throws if called
        // before any dialog was created.
        dialog = builder.create()
        dialog.show()
    }

    private fun finish(result: Result) {
        print(TAG, "finish: showAgain=$showAgain, result=$result")
        resultEvents.emit(result)
    }

    private fun launchPermissionRequest() {
        resultController.resultEvent.addListenerDeferred(resultListener)
        val intent = IntentUtils.openDocumentTreeIntent()
        val fragment = hostFragment.get() ?: return
        resultController.startWithDefaultCode(fragment, intent)
    }

    fun cancel() {
        print(TAG, "cancel")
        // The cancel listener is removed first so dialog.cancel() does not call back into cancel
        // and emit CANCELLED a second time.
        dialog.setOnCancelListener(null)
        dialog.cancel()
        finish(Result.CANCELLED)
    }

    fun isShowAgain(): Boolean {
        return showAgain
    }

    fun start(mode: GameMode) {
        // Must be called on the main thread, as it shows dialogs.
        Analytics2.assertMainThread()
        this.mode = mode
        print(TAG, "start: mode=$mode")
        val storage = YoStorage.landscapeStorage
        // With debug features on, the dialog is shown even when storage is already initialized.
        if (!DebugFlags.debugFeatures && storage.isInitialized()) {
            print(TAG, "start: permissions already available")
            showAgain = false
            finish(Result.OK)
            return
        }
        showDialog()
    }

    /**
     * Each result carries an integer code: 1 for OK, 2 for CANCELLED.
     */
    enum class Result(val value: Int) {
        OK(1), CANCELLED(2);
    }

    companion object {
        private const val TAG = "StoragePermissionWizard"
    }
}
