/*
 * Signal for events that carry no value: functions are wrapped in ActionListenerAdapter, and
 * invoke calls them through SimpleEventListener.onEvent, while listener objects are stored
 * unwrapped. Most methods are aliases over Signal's connect, disconnect, addDeferred and
 * removeListener. The base is built with threadCheck off, so checkThread does nothing here.
 */
package rs.core.event

open class ActionSignal : Signal() {
    /**
     * @param f callback invoked when signal is emitted
     */
    fun connectAction(f: () -> Unit): Connection {
        return connect(f)
    }

    override fun wrap(f: Any): Any {
        return ActionListenerAdapter(f)
    }

    fun add(f: () -> Unit) {
        connect(f)
    }

    fun remove(f: () -> Unit) {
        disconnect(f)
    }

    fun observe(f: () -> Unit) {
        connect(f)
    }

    fun addAction(f: () -> Unit) {
        connect(f)
    }

    fun removeAction(f: () -> Unit) {
        disconnect(f)
    }

    fun addCallback(f: () -> Unit) {
        connect(f)
    }

    fun removeCallback(f: () -> Unit) {
        disconnect(f)
    }

    /** The action stays connected until unlisten is called with the same one. */
    fun listen(f: () -> Unit) {
        connect(f)
    }

    fun unlisten(f: () -> Unit) {
        disconnect(f)
    }

    fun addListenerNow(listener: SimpleEventListener) {
        checkThread()

        addListener(listener, false)
    }

    fun addListener(listener: SimpleEventListener) {
        addListenerNow(listener)
    }

    /** A listener object in place of a function, as the Java callers pass it. */
    fun add(listener: SimpleEventListener) = addListener(listener)

    fun remove(listener: SimpleEventListener) = removeListener(listener)

    fun addListenerDeferred(listener: SimpleEventListener) {
        checkThread()

        addListener(listener, true)
    }

    /**
     * Deferred entries run on the next dispatch only and are then removed. A function added here
     * is not recorded in the listener map, so isConnected and disconnectAction do not find it.
     */
    fun addActionDeferred(f: () -> Unit) {
        addDeferred(f)
    }

    fun emit() {
        dispatch(Unit)
    }


    fun dispatch() {
        emit()
    }

    operator fun invoke() {
        emit()
    }

    /**
     * The dispatched value, Unit from emit, is ignored.
     */
    override fun invoke(subscriber: Any, arg: Any?) {
        (subscriber as SimpleEventListener).onEvent()
    }

    fun containsListener(listener: SimpleEventListener): Boolean {
        return getListeners().contains(listener)
    }

    fun isConnected(f: () -> Unit): Boolean {
        // Looks the function up in the map filled by connect, so it only sees functions added
        // through connect or its aliases.
        return getListenerMap()[f] != null
    }

    fun unsubscribe(done: SimpleEventListener) {
        removeListener(done)
    }

    fun disconnectAction(f: () -> Unit) {
        disconnect(f)
    }

    class ActionListenerAdapter
    (internal val action: Any?) : SimpleEventListener {

        override fun onEvent() {
            (action as () -> Unit).invoke()
        }
    }
}
