package rs.core.event

class ObservableValue<T>(value: T) : FunctionSignal() {
    private var myValue: T

    var value: T
        @JvmName("value") get() = getValue()
        @JvmName("value") set(newValue) = setValue(newValue)

    fun fireValueChanged() {
        emit(myValue)
    }

    fun getValue(): T {
        return myValue
    }

    fun set(newValue: T) {
        setValue(newValue)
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
