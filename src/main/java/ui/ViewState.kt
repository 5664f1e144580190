package ui

/**
 * The state of a loaded list or value: idle, loading, failed (with an optional message),
 * empty, or done with its data.
 */
class ViewState(val status: Int, @get:JvmName("dataValue") val data: Any? = null, val message: String? = null) {

    val isIdle: Boolean
        @JvmName("isIdleValue") get() = status == IDLE
    val isLoading: Boolean
        @JvmName("isLoadingValue") get() = status == LOADING
    val isError: Boolean
        @JvmName("isErrorValue") get() = status == ERROR
    val isEmpty: Boolean
        @JvmName("isEmptyValue") get() = status == EMPTY
    val isSuccess: Boolean
        @JvmName("isSuccessValue") get() = status == SUCCESS

    fun isLoading(): Boolean = isLoading

    fun isError(): Boolean = isError

    fun isSuccess(): Boolean = isSuccess

    @JvmName("getMessageFn")
    fun getMessage(): String? = message

    /**
     * The data, as the type the caller reads it as.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(): T? = data as T?

    override fun toString(): String = "status=$status, message=$message, data=$data"

    companion object {
        const val IDLE = 0
        const val SUCCESS = 1
        const val LOADING = 2
        const val ERROR = 3
        const val EMPTY = 4

        fun idle() = ViewState(IDLE)

        fun initial() = idle()

        fun loading() = ViewState(LOADING)

        fun error(message: String?) = ViewState(ERROR, null, message)

        fun empty(message: String?) = ViewState(EMPTY, null, message)

        fun success(data: Any?) = ViewState(SUCCESS, data)

        fun ready(data: Any?) = success(data)

        fun loaded(data: Any?) = success(data)
    }
}
