/*
 * Builds a debug dialog once, caches it, and runs the action for whichever row is tapped. The rows
 * are the DebugMenu view model's items at the moment the dialog is first created. Most actions run
 * on the calling thread. The time swipe tutorial, the options dump and the sprite tree dump are
 * posted to the window's GL thread. The two server entries open a second dialog whose text field
 * is prefilled from stored options; its OK button writes the edited text back through
 * saveServerUrl.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.activity.DebugMenu
import app.model.StoreConfig
import app.device.info.DeviceUtils
import app.host.Host
import app.locale.LocaleManager
import app.memory.MemoryInfo
import platform.AppContext
import app.res.DisplayContainer
import app.analytics.Logger
import app.system.SystemContext
import device.DeviceInfo
import base.AndroidWindow
import rs.core.print
import rs.lib.mp.pixi.DisplayUtil
import android.widget.ArrayAdapter
import rs.lib.mp.ui.ListMenuItem
import server.ServerConfig
import rs.core.file.FileUtils
import yo.app.R
import yo.core.options.AppOptions
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.tv.TvFragment
import java.io.File

class DebugMenuController(private val host: OverflowMenuController) {
    private var dialog: AlertDialog? = null
    /**
     * Obtained through the host fragment's ViewModelProvider, so the DebugMenu instance is scoped
     * to that fragment rather than to this controller.
     */
    private val viewModel: DebugMenu = ViewModelProvider(host.fragment).get(DebugMenu::class.java)

    val controller: AndroidWindow get() = host.fragment.win

    fun show5() {
        // The dialog is built only on the first call and reused afterwards, so rows added to the
        // view model later never show up.
        if (dialog == null) {
            dialog = createDialog()
        }
        dialog!!.show()
    }

    private val activity: Activity get() = controller.activity

    /**
     * Deletes three directories: the landscape server cache path, and an appdata folder under both
     * the app files directory and the device cache directory.
     */
    private fun cleanLandscapeCache2() {
        val context = SystemContext.getInstance().appContext
        val dir = File(LandscapeServer.getCachePath())
        val result = FileUtils.deleteDirectory(dir)
        Logger.log("cleanLandscapeCache(), after deleteDirectory(), dir=" + dir + ", result=" + result)
        // Only the first deletion's result is logged; these two results are ignored, and the toast
        // below appears whatever they returned.
        FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
        FileUtils.deleteDirectory(File(DeviceUtils.getCacheDirectory(context), "appdata"))
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun createDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent; the dialog takes this root as its whole content view.
        val root = inflater.inflate(DisplayContainer.choose, null)
        // Must run before the adapter below reads viewModel.items.
        viewModel.buildItems()
        val builder = AlertDialog.Builder(context)
        builder.setView(root)
        val alertDialog = builder.create()
        val f = host.fragment
        val list = root.findViewById<View>(R.id.list) as ListView
        // toTypedArray copies the list, so the adapter keeps the rows as they were here. Each row
        // uses the DisplayContainer.resourceId layout, with the item's text placed in R.id.text.
        val adapter = ArrayAdapter(
            context,
            DisplayContainer.resourceId,
            R.id.text,
            viewModel.items.toTypedArray())
        list.setAdapter(adapter)
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Each row is a ListMenuItem from the view model, and its id string selects the
                // action.
                val item = list.adapter.getItem(position) as ListMenuItem
                val itemId = item.id
                // These three ifs and the when below are not exclusive branches, so each id is
                // compared against every case; ids only need to be distinct.
                if (itemId == DebugMenu.getServerCommand()) {
                    showServerUrlDialog(DebugMenu.getServerCommand(), "yoserver URL")
                    alertDialog.dismiss()
                }
                if (itemId == DebugMenu.getMapServerCommand()) {
                    showServerUrlDialog(DebugMenu.getMapServerCommand(), "Map server URL")
                    alertDialog.dismiss()
                }
                if (itemId == DebugMenu.getRootDomainCommand()) {
                    ServerChooserDialog.show(host.getActivity())
                    alertDialog.dismiss()
                }
                if (itemId == "timeSwipeTutorial") {
                    // Only this entry is posted to the GL thread, and its dialog is dismissed
                    // inside the posted task after the tutorial starts rather than here.
                    controller.glThreadController.post { completeTimeSwipeTutorial(alertDialog) }
                }
                // Entries that dismiss the dialog close the menu. The dump entries, gc and
                // oldLandscapeOrganizer leave it open, so several can be run in a row.
                when (itemId) {
                    "newLandscapesGuide" -> {
                        alertDialog.dismiss()
                        // Only a MainFragment host shows the guide; with any other host the tap
                        // just closes the dialog.
                        if (f is MainFragment) {
                            f.showNewLandscapesGuide()
                        }
                    }
                    "cleanLandscapeCache" -> {
                        cleanLandscapeCache2()
                        alertDialog.dismiss()
                    }
                    "oldLandscapeOrganizer" -> {
                        (f as TvFragment).openLandscapeOrganizerActivity(null)
                    }
                    "testCrash" -> throw IllegalStateException("test-crash")
                    "rainNotification" -> {
                        Host.rainNotificationController.showTestNotification()
                        alertDialog.dismiss()
                    }
                    "gc" -> {
                        Runtime.getRuntime().gc()
                    }
                    "temperatureLeapNotification" -> {
                        Host.temperatureLeapNotificationController.forceLeapCheck()
                        alertDialog.dismiss()
                    }
                    "test2" -> {
                        f.testController.runTests()
                        alertDialog.dismiss()
                    }
                    "dumpMemory" -> {
                        dumpMemory()
                    }
                    "checkShowcaseUpdates" -> {
                        CheckShowcaseVersionWorker.scheduleCheck(1000L, Host.context)
                        alertDialog.dismiss()
                    }
                    "discardUnlimited" -> {
                        discardUnlimitedSubscription()
                        alertDialog.dismiss()
                    }
                    "dumpDeviceInfo" -> {
                        print(DeviceInfo.getSystemInfo())
                    }
                    "dumpSpriteTree" -> {
                        dumpSpriteTree()
                    }
                    "dumpOptions" -> {
                        dumpOptions()
                    }
                }
            }

            // Requests a collection first, so that uncollected garbage inflates the logged report
            // less.
            private fun dumpMemory() {
                System.gc()
                Logger.log(MemoryInfo.getReport())
            }

            // The options and sprite tree dumps read GL-side state, so each posts its logging to
            // the GL thread.
            private fun dumpOptions() {
                controller.glThreadController.post { logOptions() }
            }

            private fun logOptions() {
                Logger.log(YoModel.options.toString())
            }

            private fun dumpSpriteTree() {
                controller.glThreadController.post { logSpriteTree() }
            }

            private fun logSpriteTree() {
                val stage = controller.glView.stage
                // Throws IllegalStateException on the GL thread if the GL view has no stage.
                checkNotNull(stage)
                Logger.log(DisplayUtil.dumpTree(stage))
            }

            // The dialog is passed in because this runs later as a posted task, after the click
            // handler has returned.
            private fun completeTimeSwipeTutorial(dialog: AlertDialog) {
                controller.timeSwipeTutorialController.start()
                dialog.dismiss()
            }
        }
        return alertDialog
    }

    /**
     * Clears every unlock the billing model reports (unlimited subscription, temporary unlock,
     * license coupon) and a trial through the license manager. Each value is written only when it
     * is set, so an already free state triggers no setter calls. checkNotNull throws if the
     * manager has no billing model.
     */
    private fun discardUnlimitedSubscription() {
        val billingManager = YoModel.licenseManager
        val billing = billingManager.billingModel
        checkNotNull(billing)
        if (billing.isUnlimitedSubscribed) {
            billing.isUnlimitedSubscribed = false
        }
        if (billing.isTemporaryUnlocked) {
            billing.isTemporaryUnlocked = false
        }
        if (billing.licenseKeyCoupon != null) {
            billing.licenseKeyCoupon = null
        }
        if (billingManager.isTrial) {
            billingManager.discardTrial()
        }
    }

    /**
     * The id decides which stored value prefills the field and where saveServerUrl later writes
     * the text. Any id other than the two server commands throws before a dialog is built.
     */
    private fun showServerUrlDialog(id: String?, title: String?) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)

        val urlField = EditText(activity)
        urlField.setInputType(InputType.TYPE_CLASS_TEXT)
        var url: String?
        if (id == DebugMenu.getServerCommand()) {
            // The stored override wins; when there is none, the field shows the current server
            // name.
            url = AppOptions.getServer()
            if (url == null) {
                url = ServerConfig.serverName
            }
        } else if (id == DebugMenu.getMapServerCommand()) {
            url = DebugOptions.mapServerName
            if (url == null) {
                // Reduce the radar base URL to the bare server name: drop the scheme and the domain suffix
                url = YoModel.remoteConfig.rallelixRadarBaseUrl
                val i = url.indexOf("://")
                if (i != -1) {
                    url = url.substring(i + 3)
                }
                val i2 = url.indexOf("." + StoreConfig.domain)
                if (i2 != -1) {
                    url = url.substring(0, i2)
                }
            }
        } else {
            throw IllegalStateException("Unexpected id=" + id)
        }

        urlField.setText(url)

        builder.setView(urlField)

        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                onServerUrlConfirmed(id, urlField, di, i)
            }
        })
        builder.setNegativeButton(LocaleManager.getString("Cancel"),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    onServerUrlCancelled(di, i)
                }
            })

        val dialog = builder.create()

        val window = dialog.window
        checkNotNull(window)
        // Asks for the keyboard to be visible when the dialog window takes focus; this is set
        // before show so it applies from the first frame.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The listener is attached before requestFocus, so focusing the field fires it and shows
        // the keyboard; a later loss of focus hides the keyboard again.
        urlField.onFocusChangeListener = View.OnFocusChangeListener { view, b -> onUrlFieldFocusChanged(view, b) }
        urlField.requestFocus()
    }

    private fun onServerUrlConfirmed(id: String?, urlField: EditText, di: DialogInterface, i: Int) {
        // The dialog and button index are unused; only the field's current text is saved.
        saveServerUrl(id, urlField.getText().toString())
    }

    private fun onServerUrlCancelled(di: DialogInterface, i: Int) {
        di.cancel()
    }

    private fun onUrlFieldFocusChanged(view: View, hasFocus: Boolean) {
        // Posted to the view's queue, so the keyboard call runs after the focus change has been
        // processed.
        view.post(object : Runnable {
            override fun run() {
                toggleSoftInput(hasFocus, view)
            }
        })
    }

    private fun toggleSoftInput(hasFocus: Boolean, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (hasFocus) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }
    }

    private fun saveServerUrl(id: String?, url: String) {
        var url: String? = url
        // An empty field means no override, and null clears the stored value.
        if (url == "") {
            url = null
        }

        if (id == DebugMenu.getServerCommand()) {
            AppOptions.setServer(url)
            // The stored option is cleared, but ServerConfig still needs a name, so it gets the
            // literal fallback.
            if (url == null) {
                url = "android1"
            }
            ServerConfig.serverName = url
        } else if (id == DebugMenu.getMapServerCommand()) {
            // A null here makes the next map server dialog derive its text from the radar base URL
            // again.
            DebugOptions.mapServerName = url
        }
    }
}
