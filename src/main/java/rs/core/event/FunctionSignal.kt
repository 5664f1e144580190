package rs.core.event

open class FunctionSignal(threadCheck: Boolean = false) : Signal(threadCheck) {
    /**
     * @param f callback invoked when signal is emitted
     */
    fun connectFunction(f: (Any?) -> Unit): Connection {
        return connect(f)
    }

    /**
     * For a function that takes the event type it expects; a value of another type fails with
     * ClassCastException when it is emitted.
     */
    @JvmName("connectTypedFunction")
    fun <T> connectFunction(f: (T) -> Unit): Connection {
        return connect(f)
    }

    /** The same, under the name the repositories use. */
    fun <T> on(f: (T) -> Unit): Connection {
        return connect(f)
    }

    fun listen(f: (Any?) -> Unit): Connection {
        return connect(f)
    }

    /** The function is called on the next dispatch only. */
    fun listenOnce(f: (Any?) -> Unit) {
        addFunctionDeferred(f)
    }

    override fun wrap(f: Any): Any {
        // A listener is kept as it is; for a function a new wrapper is made per call, so only
        // disconnectFunction with the same function instance can remove it; unsubscribe needs the
        // wrapper. A function of no arguments (a lambda with no parameter handed to connect) is
        // called without the value.
        if (f is Function0<*>) return ListenerFactory.fromLambda { _: Any? -> f() }
        return if (f is ObjectEventListener<*>) f else ListenerFactory.fromLambda(f as (Any?) -> Unit)
    }

    fun addListenerNow(listener: ObjectEventListener<*>) {
        checkThread()

        // Unlike connectFunction, no map entry is made, so isConnected stays false for this
        // listener.
        addListener(listener, false)
    }

    fun addListener(listener: ObjectEventListener<*>) {
        addListenerNow(listener)
    }

    fun add(listener: ObjectEventListener<*>) {
        addListenerNow(listener)
    }

    fun remove(listener: ObjectEventListener<*>) {
        removeListener(listener)
    }

    fun addListenerDeferred(listener: ObjectEventListener<*>) {
        checkThread()

        addListener(listener, true)
    }

    /**
     * The listener is called on the next dispatch only.
     */
    fun addOnce(listener: ObjectEventListener<*>) {
        addListenerDeferred(listener)
    }

    fun addListenerOnce(listener: ObjectEventListener<*>) {
        addListenerDeferred(listener)
    }

    /**
     * The listener is called on the next dispatch only (addOnce).
     */
    fun once(listener: ObjectEventListener<*>) {
        addListenerDeferred(listener)
    }

    /**
     * The function is called on the next dispatch only, with the emitted value as its type.
     */
    @JvmName("onceFunction")
    fun <T> once(f: (T) -> Unit) {
        addDeferred(f)
    }

    fun addFunctionDeferred(f: (Any?) -> Unit) {
        addDeferred(f)
    }

    /**
     * The function or listener is called on the next dispatch only.
     */
    fun once(f: (Any?) -> Unit) {
        addDeferred(f)
    }

    /**
     * The listener or function stays connected until unlisten is called with the same one.
     */
    fun listen(listener: ObjectEventListener<*>) {
        addListenerNow(listener)
    }

    @JvmName("listenTyped")
    fun <T> listen(f: (T) -> Unit) {
        connect(f)
    }

    fun unlisten(listener: ObjectEventListener<*>) {
        removeListener(listener)
    }

    @JvmName("unlistenTyped")
    fun <T> unlisten(f: (T) -> Unit) {
        disconnect(f)
    }

    fun emit(arg: Any?): Unit {
        // Any value, including null, is passed to each listener.
        dispatch(arg)
    }


    operator fun invoke(arg: Any?) {
        emit(arg)
    }

    override fun invoke(subscriber: Any, arg: Any?) {
        (subscriber as ObjectEventListener<Any?>).onEvent(arg)
    }

    fun containsListener(listener: ObjectEventListener<*>): Boolean {
        return getListeners().contains(listener)
    }

    fun isConnected(f: (Any?) -> Unit): Boolean {
        // Lookup is by function identity or equals, so a new but identical lambda does not match.
        return getListenerMap()[f] != null
    }

    @JvmName("isTypedFunctionConnected")
    fun <T> isConnected(f: (T) -> Unit): Boolean {
        return getListenerMap()[f] != null
    }

    fun unsubscribe(done: ObjectEventListener<*>) {
        removeListener(done)
    }

    fun disconnectFunction(f: (Any?) -> Unit) {
        disconnect(f)
    }

    @JvmName("disconnectTypedFunction")
    fun <T> disconnectFunction(f: (T) -> Unit) {
        disconnect(f)
    }
}
