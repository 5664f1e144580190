package rs.core.event

class ObservableValue(value: Any?) : FunctionSignal() {
    private var value: Any? = null

    fun fireValueChanged() {
        emit(value)
    }

    fun getValue(): Any? {
        return value
    }

    fun setValue(newValue: Any?) {
        // Equal values per equals() fire nothing; use fireValueChanged to force a notification.
        if (value == newValue) {
            return
        }

        value = newValue

        fireValueChanged()
    }

    /**
     * The initial value is set without emitting.
     */
    init {
        this.value = value
    }
} // class
