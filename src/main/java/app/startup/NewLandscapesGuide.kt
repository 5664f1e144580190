/*
 * Presents newly added showcase landscapes, then hands over to a LandscapeDiscoveryGuide. With
 * launchRequested set, onLaunch opens a welcome dialog. When that dialog shows, the guide takes
 * the NewLandscapesViewModel of the fragment found in fragment_container and listens to its items
 * and selected values. Choosing a landscape, pressing Try or cancelling the dialog records a
 * landscape id and a category flag, then starts the discovery guide. Dismissal removes the
 * fragment, detaches both listeners and finishes. onFinish cancels any dialog still open and tells
 * the view model whether the guide was cancelled.
 */
package app.startup

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders

import app.debug.MainFragment
import app.guide.LandscapeDiscoveryGuide
import app.guide.TimedGuide
import app.host.Host
import app.device.info.DeviceUtils
import yo.core.location.LocationManager
import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import debug.DebugFlags
import platform.ExecutionMode
import runtime.Clock
import app.analytics.Analytics2
import app.analytics.ErrorReporter
import rs.core.event.ObjectEventListener
import rs.core.print

import util.CollectionUtil

import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil

class NewLandscapesGuide(host: StartupPromoChooser) : TimedGuide(host) {

    private var dialog: Dialog? = null
    private var button: Button? = null
    /**
     * Set only in onDialogShow; the checkNotNull calls elsewhere throw if dialog events arrive
     * before the dialog has shown.
     */
    private var viewModel: NewLandscapesViewModel? = null
    private var instant = false
    /**
     * While false, an empty item list is passed to DeviceUtils.requireFalse before the dialog
     * closes.
     */
    private var skipEmptyCheck = false
    /**
     * Passed to setScrollToMiddle of the discovery guide.
     */
    private var newCategory = false
    /**
     * Passed to setScrollToLandscape; it stays null when the showcase starts without any
     * selection.
     */
    private var selectedId: String? = null

    /**
     * Fires when the view model's selected value changes. It is attached in onDialogShow and
     * detached in onDialogDismiss.
     */
    private val selectedListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onSelected(value as LandscapeViewItem?)
        }

        fun onSelected(landscapeItem: LandscapeViewItem?) {
            // A null pick, a missing view model or a missing dialog each throw here.
            checkNotNull(landscapeItem)
            val v = checkNotNull(viewModel)
            val dialog: Dialog = checkNotNull(dialog)
            dialog.dismiss()
            selectedId = landscapeItem.landscapeId
            val category: String? = landscapeItem.category
            val list = v.items.value

            val found = CollectionUtil.find(
                list,
                object : CollectionUtil.Predicate<CategoryViewItem>() {
                    override fun test(): Boolean {
                        val categoryItem = checkNotNull(this.item)
                        return categoryItem.categoryId == category
                    }
                }
            )
            val result: CategoryViewItem = checkNotNull(found)

            // A pick from the aggregated "newww" category sets the flag; a pick from a whole-group
            // category clears it.
            newCategory = result.categoryId == "newww"
            launchShowcase()
        }
    }

    private val itemsListener = object: ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onItemsChanged(value as List<CategoryViewItem>?)
        }

        fun onItemsChanged(items: List<CategoryViewItem>?) {
            checkNotNull(items)
            if (!isSkipEmptyCheck()) {
                // The empty check comes before the dismissal below, so the dialog closes on an
                // empty list only when requireFalse returns.
                DeviceUtils.requireFalse(items.isEmpty(), "No new items found")
            }
            if (items.isEmpty()) {
                val dialog = checkNotNull(dialog)
                dialog.dismiss()
                return
            }
            val button = checkNotNull(button)
            button.visibility = android.view.View.VISIBLE
            button.isEnabled = true
        }
    }

    private fun openWelcomeDialog() {
        print("NewLandscapesGuide.openWelcomeFenneRenCollectionsDialog()")
        val analytics = Analytics2
        analytics.logEvent("new_landscapes_open_intern_notif", null)
        val title = LocaleManager.getString("New landscapes added")
        val mainFragment: MainFragment = (win as StartupPromoChooser).mainFragment
        val requireActivity: FragmentActivity = mainFragment.requireActivity()
        val inflate =
            LayoutInflater.from(requireActivity).inflate(R.layout.new_landscapes_dialog_layout, null)
        val builder = AlertDialog.Builder(mainFragment.requireActivity())
        builder.setView(inflate).setTitle(title).setCancelable(true)
        val dialog = builder.create()
        // The layout must contain a Button with id button; the cast throws otherwise.
        val button = inflate.findViewById(R.id.button) as Button
        button.isEnabled = false
        button.text = LocaleManager.getString("Try")
        button.setOnClickListener { onTryClick(dialog, it) }
        this.button = button

        // With no FragmentManager the dialog is never shown and the guide is not finished here.
        // Strict mode throws instead of only reporting.
        val fragmentManager = mainFragment.fragmentManager
        if (fragmentManager == null) {
            if (DebugFlags.strictMode) {
                error("FragmentManager null in NewLandscapesGuide")
            }
            ErrorReporter.logException(IllegalStateException("FragmentManager null in NewLandscapesGuide"))
            return
        }
        // The dismiss handler keeps this manager so it can remove the hosted fragment later.
        dialog.setOnDismissListener { onDialogDismiss(fragmentManager, it) }
        dialog.setOnCancelListener{ onDialogCancel(it) }
        dialog.setOnShowListener { onDialogShow(mainFragment, dialog, it) }
        this.dialog = dialog
        dialog.show()
    }

    /**
     * Try accepts the view model's default pick (confirmSelection) and then closes the dialog.
     */
    private fun onTryClick(dialog: Dialog, view: View) {
        confirmSelection()
        dialog.dismiss()
    }

    private fun onDialogDismiss(fragmentManager: FragmentManager, dialog: DialogInterface) {
        print("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=$isCancelled")
        // When the guide was cancelled, as through onFinish's cancel(), cleanup and finish() are
        // skipped here.
        if (isCancelled) return
        val fragment = fragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null) {
            // Removes the fragment hosted in fragment_container so it does not outlive the dialog.
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
        val v = checkNotNull(viewModel)
        v.selected.removeListener(selectedListener)
        v.items.removeListener(itemsListener)
        this.dialog = null
        finish()
    }

    /**
     * Back or an outside touch counts as accepting the default pick. Android then calls the
     * dismiss listener as well.
     */
    private fun onDialogCancel(dialog: DialogInterface) {
        if (isCancelled) return
        confirmSelection()
    }

    private fun onDialogShow(mainFragment: MainFragment, dialog: Dialog, it: DialogInterface) {
        print("NewLandscapesGuide, dialog.onShow()")
        // A missing or destroyed activity is reported, and the view model is never bound.
        if (mainFragment.activity?.isDestroyed ?: true) {
            ErrorReporter.logException(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
            return
        }
        val fragmentManager = mainFragment.requireFragmentManager()
        // The dialog layout is expected to have placed a fragment in fragment_container; otherwise
        // this throws.
        val fragment = fragmentManager.findFragmentById(R.id.fragment_container) ?: error("Required value was null.")
        // The view model is scoped to that fragment, so both share one instance.
        val provider = ViewModelProviders.of(fragment)
        val v = provider.get(NewLandscapesViewModel::class.java)
        v.selected.addListener(selectedListener)
        v.items.addListener(itemsListener)
        val items = v.items.value
        // Items already loaded before the listeners were attached are handled here directly. An
        // empty list closes the dialog unless verboseChecks is on.
        if (items != null) {
            val button = checkNotNull(button)
            button.isEnabled = true
            if (items.isEmpty() && !DebugFlags.verboseChecks) {
                dialog.dismiss()
            }
        }
        viewModel = v
    }

    private fun confirmSelection() {
        // The pick comes from getSelectedLandscapeId, and the flag is set to true whatever
        // category that id came from.
        val v = checkNotNull(viewModel)
        selectedId = v.getSelectedLandscapeId()
        newCategory = true
        launchShowcase()
    }

    private fun launchShowcase() {
        val owner = this
        val window = (owner.win as StartupPromoChooser).mainFragment.win
        val locationManager = Host.shared.model.getLocationManager()
        val locationId = locationManager.selectedLocationId
        // If the location is not "#home", switching to it is posted to the main thread and skipped
        // if the guide has finished by then.
        if (locationId != "#home") {
            Clock.getMainThreadController().post(object : ExecutionMode {
                override fun run() {
                    if (this@NewLandscapesGuide.isFinished) return
                    window.selectLocation("#home", true)
                }
            })
        }
        val host = win as StartupPromoChooser
        val guide = LandscapeDiscoveryGuide(host)

        guide.setTitle(LocaleManager.getString("New landscapes added"))
        guide.setScrollToLandscape(selectedId)
        guide.setScrollToMiddle(this@NewLandscapesGuide.newCategory)
        // When the discovery guide emits an event, all landscapes for the fixed home id are marked
        // as notified.
        guide.events.listen { markAllNotified(locationManager) }
        guide.launchRequested = true
        guide.start()
    }

    private fun markAllNotified(locationManager: LocationManager) {
        LocationLandscapeUtil.markAllLandscapesNotified(locationManager.getFixedHomeId())
    }

    override fun onLaunch() {
        print("NewLandscapesGuide.launch(), this.instant=$launchRequested")
        print(
            """
                log...
                $log
                """.trimIndent()
        )
        // Without a launch request no dialog opens, so selectedId and newCategory keep whatever
        // values they already had.
        if (!launchRequested) {
            launchShowcase()
            return
        }
        openWelcomeDialog()
    }

    fun isSkipEmptyCheck(): Boolean {
        return skipEmptyCheck
    }

    fun setInstant(value: Boolean) {
        this.instant = value
    }

    fun setSkipEmptyCheck(value: Boolean) {
        this.skipEmptyCheck = value
    }

    override fun onFinish() {
        super.onFinish()
        print("NewLandscapesGuide.doFinish(), myDialog=${this@NewLandscapesGuide.dialog}")
        // Removing the show listener keeps a pending show from binding a view model. cancel()
        // triggers the cancel and dismiss handlers, which both return early once the guide is
        // cancelled.
        this@NewLandscapesGuide.dialog?.let {
            it.setOnShowListener(null)
            it.cancel()
        }
        // If the dialog never showed, viewModel is null and nothing gets marked as notified.
        viewModel?.onGuideFinish(this@NewLandscapesGuide.isCancelled)
    }

    override fun onStart() {
        super.onStart()
        print("NewLandscapesGuide.doStart()")
    }
}
