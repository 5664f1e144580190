/*
 * Shows a loading screen with a spinner while a LocationInfoLoadTask fetches information for
 * locationId, then removes itself. onCreate sets the loading title and adds the spinner, and
 * onStart creates and starts the task with loadFinishListener attached. When the task finishes,
 * the listener removes the spinner and stores the result in locationInfo. It then either turns the
 * screen into a network error with a Retry button or closes the fragment. closeFragment cancels a
 * running task, emits subscriptions and removes and pops the fragment, and the finished flag keeps
 * onStop from closing it a second time.
 */
package app.ui4

import android.content.res.Resources
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.app.ErrorSupportFragment
import debug.DebugFlags
import app.locale.LocaleManager
import app.location2.Location2
import app.location2.LocationInfo
import app.location2.LocationInfoLoadTask
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener
import rs.core.formatStackTrace
import rs.core.task.TaskEvent
import yo.app.R

class LocationInfoLoadFragment : ErrorSupportFragment() {
    @JvmField
    var locationId: String? = null

    /**
     * Emitted from closeFragment on every close: success, cancellation, or a missing locationId.
     * Listeners then read locationInfo, which may still be null.
     */
    @JvmField
    var subscriptions = ActionSignal()
    @JvmField
    var locationName: String? = null
    /**
     * Overwritten on every finish event, including cancelled and failed ones, with whatever the
     * task holds at that moment.
     */
    @JvmField
    var locationInfo: LocationInfo? = null
    private var finished = false
    private lateinit var spinnerFragment: SpinnerFragment

    /**
     * Set only from onStart and cleared after a cancelled or successful finish. onStart requires
     * it to be null. After a failed finish it stays set, together with its listener.
     */
    private var infoLoadTask: LocationInfoLoadTask? = null
    private val loadFinishListener = LoadFinishListener()

    private inner class LoadFinishListener : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            onLoadFinished(e as TaskEvent)
        }

        // The spinner is removed before the outcome is checked, so it disappears on success,
        // cancellation and error alike.
        private fun onLoadFinished(e: TaskEvent) {
            val fragmentManager = requireActivity().supportFragmentManager
            // closeFragment from onStop cancels the task, which lands here after the state was
            // saved, so the removal must allow state loss.
            fragmentManager.beginTransaction().remove(spinnerFragment).commitAllowingStateLoss()
            val task = infoLoadTask ?: error("Required value was null.")
            val locationInfo = task.getLocationInfo()
            this@LocationInfoLoadFragment.locationInfo = locationInfo
            when {
                // A cancel comes from closeFragment, which is already closing, so this branch only
                // detaches the listener and clears the task.
                task.isCancelled -> {
                    task.onFinishSignal.remove(this)
                    infoLoadTask = null
                    return
                }
                // On error the listener and task stay attached, so a later finish, for example
                // after Retry, arrives here again.
                task.error != null -> {
                    e.consumed = true
                    showNetworkError(e.listener, task.error!!)
                    return
                }
            }

            task.onFinishSignal.remove(this)
            infoLoadTask = null
            closeFragment()
        }
    }

    /**
     * With locationName "Oslo" the title is "Oslo - " followed by the localized "Loading" and
     * "...".
     */
    private fun getLoadingTitle(): String = locationName + " - " + LocaleManager.getString("Loading") + "..."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getLoadingTitle()
        // The spinner is added to the activity's R.id.search_fragment container, not to this
        // fragment's view, so onLoadFinished must remove it explicitly.
        spinnerFragment = SpinnerFragment().also {
            val fragmentManager = requireActivity().supportFragmentManager
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            transaction.add(R.id.search_fragment, it)
            transaction.commit()
        }
    }

    /**
     * Restores the loading title and passes control to the change listener that arrived with the
     * failed finish event.
     */
    private fun retryLoad(changeListener: TaskEvent.ChangeListener?, view: View) {
        title = getLoadingTitle()
        changeListener?.onChange(true, true)
    }

    private fun showNetworkError(changeListener: TaskEvent.ChangeListener?, e: Exception) {
        title = locationName
        imageDrawable = resources.getDrawable(androidx.leanback.R.drawable.lb_ic_sad_cloud, null)
        message = LocaleManager.getString("Network error")
        setDefaultBackground(true)
        buttonText = LocaleManager.getString("Retry")
        buttonClickListener = View.OnClickListener { view -> retryLoad(changeListener, view) }
    }

    override fun onStart() {
        super.onStart()
        if (infoLoadTask != null) {
            throw RuntimeException("infoLoadTask is not null")
        }
        val id = locationId
        // Without an id, debug builds throw. Other builds report the stack trace and close at
        // once, so subscriptions still fire with no locationInfo.
        if (id == null) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("locationId is null, unexpected")
            }
            DebugFlags.reportError(
                    "LocationInfoLoadFragment.doStart(), locationId=null",
                    formatStackTrace())
            closeFragment()
            return
        }
        // The finish listener is attached before start(), so a finish raised during start() still
        // reaches it.
        val loadTask = LocationInfoLoadTask(Location2(id).also { it.label = "LocationInfoLoadFragment" })
            .also { it.onFinishSignal.add(loadFinishListener) }
            .also { infoLoadTask = it }
        loadTask.start()
    }

    private fun closeFragment() {
        finished = true
        // Cancelling a running task leads to the cancelled branch of onLoadFinished, which
        // detaches the listener and clears infoLoadTask.
        infoLoadTask?.let {
            if (it.isRunning()) {
                it.cancel()
            }
        }
        subscriptions.emit()
        val fragmentManager = requireActivity().supportFragmentManager
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        // popBackStack throws once the state is saved, so it runs only while the manager can still
        // change its back stack.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    override fun onStop() {
        super.onStop()
        if (!finished) {
            closeFragment()
        }
    }

    companion object

    class SpinnerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // container must be non-null. Only inside a FrameLayout does the spinner get the
            // dimension-based size and centered gravity; any other parent keeps its default layout
            // params.
            val result = ProgressBar(checkNotNull(container).context)
            (container as? FrameLayout)?.let {
                val res: Resources = resources
                val width = res.getDimensionPixelSize(R.dimen.spinner_width)
                val height = res.getDimensionPixelSize(R.dimen.spinner_height)
                result.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }
            return result
        }
    }
}
