package rs.core.event

class ObservableValue(value: Any?) : FunctionSignal() {
    private var myValue: Any? = null

    var value: Any?
        @JvmName("value") get() = getValue()
        @JvmName("value") set(newValue) = setValue(newValue)

    fun fireValueChanged() {
        emit(myValue)
    }

    fun getValue(): Any? {
        return myValue
    }

    fun setValue(newValue: Any?) {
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
