package rs.core.event

import runtime.Clock
import rs.core.severe

/**
 * With threadCheck set, every mutation and dispatch calls Clock.current() and throws if it returns
 * null.
 */
abstract class Signal(threadCheck: Boolean = false) {

    private val threadCheck: Boolean = threadCheck
    private var dispatching: Boolean = false
    /**
     * Listeners are kept in insertion order and dispatched in that order.
     */
    private val listeners = lazy<ArrayList<Any>> { ArrayList() }

    // all listeners connected via connect
    private val listenerKeys = lazy<MutableMap<Any, Any>> { LinkedHashMap() }

    // ========== ========== ========== ========== ==========
    // bookeeping for the pending add/remove stuff

    // make dispatch reentrant

    private var pendingRemovals: MutableSet<Any>? = null
    private var pendingAdds: MutableSet<Any>? = null

    // ========== ========== ========== ========== ==========

    // the signal that notifies the world when this signal has changed.
    private var changeSignal: ActionSignal? = null

    // ========== ========== ========== ========== ==========
    // add and remove

    fun connect(f: Any): Connection {
        checkThread()

        val wrapped = wrap(f)

        // Keyed by the raw function so disconnect can find the wrapper; connecting the same
        // function twice replaces the map entry.
        getListenerMap().put(f, wrapped)

        addListener(wrapped, false)

        return Connection(this, wrapped)
    }


    protected fun addDeferred(f: Any) {
        checkThread()

        val wrapped = wrap(f)

        addListener(wrapped, true)
    }

    abstract fun wrap(f: Any): Any

    protected fun checkThread() {
        if (threadCheck) {
            val thread = Clock.current()
                ?: throw IllegalStateException("Required value was null.")
            thread.start()
        }
    }

    fun dispatch(arg: Any?): Unit {

        checkThread()

        val wasDispatching = dispatching
        dispatching = true

        var i = 0
        // n is fixed before the loop; listeners appended during dispatch are not called in this
        // pass.
        val n = getListeners().size
        while (i < n) {
            val subscriber = getListeners()[i]

            // Listeners removed during dispatch are skipped here and taken out of the list after
            // the loop.
            if (pendingRemovals != null
                && pendingRemovals!!.contains(subscriber)
            ) {
                // this listener was removed during a dispatch operation
                ++i
                continue
            }

            invoke(subscriber, arg)

            if (pendingAdds != null) {
                // a listener added via the deferred path is called once, then removed
                if (pendingAdds!!.remove(subscriber)) {
                    if (pendingRemovals == null) {
                        pendingRemovals = HashSet()
                    }

                    pendingRemovals!!.add(subscriber)
                }

                changeSignal?.emit()
            }

            ++i
        }

        // let the event know that the dispatch is complete
        if (arg is Event) {
            var event = arg

            event.dispatchComplete()
        }

        // Restored before the removals are applied; removals are applied only by the outermost
        // dispatch, after which removals happen immediately.
        dispatching = wasDispatching

        if (!wasDispatching && pendingRemovals != null && pendingRemovals!!.size != 0) {
            for (removal in pendingRemovals!!) {
                getListeners().remove(removal)
            }

            pendingRemovals!!.clear()
        }

        changeSignal?.emit()
    }

    abstract fun invoke(subscriber: Any, arg: Any?)

    fun clear3() {
        checkThread()

        if (dispatching) {
            if (pendingRemovals == null) {
                pendingRemovals = HashSet()
            }

            pendingRemovals!!.addAll(getListeners())
        } else {
            getListeners().clear()
        }

        getListenerMap().clear()

        if (pendingAdds != null) {
            pendingAdds!!.clear()
        }

        changeSignal?.emit()
    }

    fun clear() {
        clear3()
    }

    fun removeAll() {
        clear3()
    }

    /**
     * Drops every listener; the owner calls it when the signal is no longer used.
     */
    fun dispose() {
        clear3()
    }

    fun removeAllListeners() {
        clear3()
    }

    // ========== ========== ========== ========== ==========
    // bookeeping

    fun disconnect(f: Any) {
        checkThread()

        val wrapped = getListenerMap().remove(f)
        if (wrapped != null) {
            removeListener(wrapped)
        }
    }


    fun removeListener(wrapped: Any) {
        checkThread()

        // While dispatching, removal is delayed so indices in the running loop stay valid.
        if (dispatching) {
            if (pendingRemovals == null) {
                pendingRemovals = HashSet()
            }

            pendingRemovals!!.add(wrapped)

        } else {
            getListeners().remove(wrapped)

            changeSignal?.emit()
        }
    }

    protected fun addListener(listener: Any, deferred: Boolean) {
        // A deferred listener is also added to the list right away; pendingAdds only marks it for
        // one-shot removal.
        if (deferred) {
            if (pendingAdds == null) {
                pendingAdds = HashSet()
            }

            pendingAdds!!.add(listener)

            changeSignal?.emit()
        }

        if (getListeners().contains(listener)) {
            // this listener is already registered.

            // case A: we're in a dispatch() and we're removing and re-adding a listener

            if (pendingRemovals != null && pendingRemovals!!.contains(listener)) {
                pendingRemovals!!.remove(listener)

                return
            }

            // Duplicates are reported but never added twice.
            severe("Signal.add(), listener is already added")

        } else {
            getListeners().add(listener)

            changeSignal?.emit()
        }
    }

    protected fun getListeners(): ArrayList<Any> {
        return listeners.value
    }

    protected fun getListenerMap(): MutableMap<Any, Any> {
        return listenerKeys.value
    }

    // ========== ========== ========== ========== ==========

    val hasListeners: Boolean
        get() {
            // Pending one-shot listeners count even though they are also in the list.
            if (pendingAdds != null && pendingAdds!!.isNotEmpty()) {
                return true
            }

            return getListeners().isNotEmpty()
        }

}
