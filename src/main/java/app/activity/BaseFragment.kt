package app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.analytics.Logger
import rs.core.event.FunctionSignal

/**
 * Base class for app Android fragments.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Tag for log messages.
     */
    var logTag: String = javaClass.simpleName
        protected set

    /**
     * Is fired when the fragment is attached to activity.
     * Passes itself as adapter's parameter.
     */
    @JvmField
    var attachSignal: FunctionSignal = FunctionSignal()

    /**
     * Is fired when the fragment is going to be detached from activity.
     * Passes itself as adapter's parameter.
     */
    @JvmField
    var detachSignal: FunctionSignal = FunctionSignal()
    private var hasOptionsMenu = false

    companion object {
        @JvmField
        var debugLogging: Boolean = false
    }

    private var ready = false

    /**
     * Readiness is read once in onCreate; a host that becomes ready later does not change this
     * fragment.
     */
    private fun checkHostReady(): Boolean = requireActivity().let {
        if (it is AppFragmentActivity) {
            it.isAsyncReady()
        } else if (it is FragmentHostActivity) {
            it.isReady()
        } else {
            true
        }
    }

    private var active = true

    protected fun findViewInActivity(id: Int): View? = requireActivity().findViewById(id)

    protected fun findView(id: Int): View = requireView().findViewById(id)

    /**
     * Convenience method to finish the activity this fragment is attached
     * to, in order to return a result to whomever started it.
     *
     * @param resultCode the result code that the activity will return.
     * @param data       an intent to deliver with the activity result.
     */
    protected fun finishWithResult(resultCode: Int, data: Intent?) {
        requireActivity().apply {
            setResult(resultCode, data)
            finish()
        }
    }

    open fun isRestorable(): Boolean = true

    /** Whether this fragment consumes back press and handles it itself instead of the host. */
    open fun consumesBackPress(): Boolean = false

    protected val activityIntent: Intent get() = requireActivity().intent

    fun setMenuFlag(flag: Boolean) {
        hasOptionsMenu = flag
    }

    open fun onReleaseResources() {}

    abstract fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?

    /**
     * Invalidate activity options menu
     */
    protected fun invalidateMenu() {
        requireActivity().invalidateOptionsMenu()
    }

    protected fun setActivityTitle(title: String?) {
        requireActivity().setTitle(title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (debugLogging) {
            Logger.logWithTag(logTag, "onAttach")
        }
        attachSignal.emit(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (debugLogging) {
            Logger.logWithTag(logTag, "onCreate")
        }
        ready = checkHostReady()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (debugLogging) {
            Logger.logFormat(logTag, "onCreateView: myIsReady=%b", ready)
        }
        // Returning no view before readiness keeps createView from running against an
        // uninitialised host.
        return if (!ready) {
            null
        } else {
            // The menu flag is applied only with a view, so setMenuFlag must be called before
            // onCreateView.
            setHasOptionsMenu(hasOptionsMenu)
            createView(inflater, container, savedInstanceState)
        }
    }

    override fun onDestroy() {
        if (debugLogging) {
            Logger.logFormat(logTag, "onDestroy: myIsReady=%b", ready)
        }
        // onReleaseResources pairs with createView and runs only when the view was built.
        if (ready) {
            onReleaseResources()
        }
        // detachSignal is cleared in onDetach instead, after it fires.
        attachSignal.removeAll()
        super.onDestroy()
    }

    override fun onDetach() {
        detachSignal.emit(this)
        detachSignal.removeAll()
        super.onDetach()
    }

    override fun onPause() {
        if (debugLogging) {
            Logger.logWithTag(logTag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            Logger.logWithTag(logTag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (debugLogging) {
            Logger.logWithTag(logTag, "onStart")
        }
    }

    override fun onStop() {
        if (debugLogging) {
            Logger.logWithTag(logTag, "onStop")
        }
        super.onStop()
    }
}
