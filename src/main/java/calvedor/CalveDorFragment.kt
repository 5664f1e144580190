/*
 * Fragment that shows the view model's state: photo, wait message, disclaimer and a 0 to 100
 * progress bar. It turns ShowTaskError events into a dialog with Retry and Cancel buttons.
 * Subscriptions are made in createView. attachAndLoad runs in onViewCreated. Pause and resume are
 * forwarded so the view model can hold back callbacks. On release, the fragment backs out and
 * detaches.
 */
package calvedor

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import app.activity.BaseFragment
import app.locale.LocaleManager
import app.analytics.Logger
import rs.core.print
import calvedor.AndroidCalveDorViewModel.ViewEvent
import calvedor.AndroidCalveDorViewModel.ViewEvent.ShowTaskError
import calvedor.AndroidCalveDorViewModel.ViewState
import yo.app.R

class CalveDorFragment : BaseFragment() {
    /**
     * The view model is created lazily on first use and scoped to this fragment through
     * ViewModelProviders.
     */
    private val viewModel by lazy {createViewModel()}

    private fun createViewModel(): AndroidCalveDorViewModel {
        val provider = ViewModelProviders.of(this)
        return provider[AndroidCalveDorViewModel::class.java]
    }

    private fun dispatchEvent(event: ViewEvent) {
        handleEvent(event)
    }

    private fun dispatchViewState(state: ViewState) {
        renderViewState(state)
    }

    private fun handleEvent(event: ViewEvent) {
        print("AuthorLandscape.Wizard", "handleEvent: $event")
        when (event) {
            is ShowTaskError -> {
                // Retry calls viewModel.retry and Cancel calls viewModel.goBack. A new dialog is
                // shown for each error event.
                val dialog = AlertDialog.Builder(this.requireActivity())
                    .setTitle(LocaleManager.getString("Error"))
                    .setMessage(event.message)
                    .setPositiveButton(LocaleManager.getString("Retry")) { dialog, which ->
                        onRetryClicked(
                            dialog,
                            which
                        )
                    }
                    .setNegativeButton(LocaleManager.getString("Cancel")) { dialog, which ->
                        onCancelClicked(
                            dialog,
                            which
                        )
                    }
                    .create()
                dialog.show()
            }
        }
    }

    private fun onRetryClicked(dialog: DialogInterface, which: Int) {
        viewModel.retry()
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        viewModel.goBack()
    }

    private fun renderViewState(state: ViewState) {
        print("AuthorLandscape.Wizard", "handleViewState: $state")
        // States that arrive before the view exists, or after it is gone, are dropped.
        val view = this.view ?: return
        // The back listener is set again on every render.
        view.findViewById<View>(R.id.back).setOnClickListener { onBackClicked(it) }
        view.findViewById<TextView>(R.id.wait_message).text = state.waitMessage
        val imageView = view.findViewById<ImageView>(R.id.photo)
        try {
            imageView.setImageURI(state.photoUri)
        } catch (e: Exception) {
            Logger.logException(e)
            // If the photo cannot be shown, the exception is logged and the view model completes
            // through done().
            viewModel.logCreatedAndFinish()
        }
        view.findViewById<TextView>(R.id.disclaimer).text = state.disclaimer
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        // The bar is fixed to 0 to 100 to match the view model's percent value.
        progressBar.isIndeterminate = false
        progressBar.max = 100
        progressBar.progress = state.progress
    }

    private fun onBackClicked(view: View) {
        viewModel.goBack()
    }

    override fun onPause() {
        // The view model is marked paused before the base pause runs, so callbacks dispatched from
        // then on are held.
        viewModel.markPaused()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The view model is resumed after the base resume, so held callbacks and finish run while
        // the fragment is active.
        viewModel.markResumed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.attachAndLoad()
    }

    override fun consumesBackPress(): Boolean {
        // Back presses are always consumed and routed to goBack.
        viewModel.goBack()
        return true;
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.sky_cutout_page_fragment, container, false)
        // Both subscriptions are in place before onViewCreated calls attachAndLoad, which sets the
        // first real state.
        viewModel.viewEvents.connectFunction({ dispatchEvent(it as ViewEvent) })
        viewModel.viewState.connectFunction({ dispatchViewState(it as ViewState) })
        return view
    }

    override fun onReleaseResources() {
        // The finish hook is cleared first. An unfinished view model is then sent back before it
        // is detached.
        viewModel.onFinish = null
        if (!viewModel.isFinished) viewModel.goBack()
        viewModel.detach()
        super.onReleaseResources()
    }
}
