package rs.core.event

class ObservableValue<T>(value: T) : FunctionSignal() {
    private var myValue: T

    var value: T
        @JvmName("value") get() = getValue()
        @JvmName("value") set(newValue) = setValue(newValue)

    /** Calls [f] with each new value. */
    fun addListener(f: (T) -> Unit) {
        addListener(ObjectEventListener<T> { f(it) })
    }

    fun fireValueChanged() {
        emit(myValue)
    }

    fun getValue(): T {
        return myValue
    }

    fun get(): T = getValue()

    fun set(newValue: T) {
        setValue(newValue)
    }

    /** Calls [f] with each new value. */
    fun observe(f: (T) -> Unit) {
        addListener(f)
    }

    fun setValue(newValue: T) {
        // Equal values per equals() fire nothing; use fireValueChanged to force a notification.
        if (myValue == newValue) {
            return
        }

        myValue = newValue

        fireValueChanged()
    }

    /**
     * The observer gets each new value; it is not called for the value held when it is added.
     */
    fun addObserver(observer: (T?) -> Unit) {
        connectFunction<T?>(observer)
    }

    fun removeObserver(observer: (T?) -> Unit) {
        disconnectFunction<T?>(observer)
    }

    fun hasObserver(observer: (T?) -> Unit): Boolean = isConnected<T?>(observer)

    /**
     * The initial value is set without emitting.
     */
    init {
        this.myValue = value
    }
} // class
