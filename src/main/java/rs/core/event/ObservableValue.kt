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

    fun setValue(newValue: T) {
        // Equal values per equals() fire nothing; use fireValueChanged to force a notification.
        if (myValue == newValue) {
            return
        }

        myValue = newValue

        fireValueChanged()
    }

    /**
     * The initial value is set without emitting.
     */
    init {
        this.myValue = value
    }
} // class
