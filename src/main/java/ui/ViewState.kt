package ui

/**
 * The state of a loaded list or value: idle, loading, failed (with an optional message),
 * empty, or done with its data.
 */
class ViewState(val status: Int, val data: Any? = null, val message: String? = null) {

    val isIdle: Boolean get() = status == IDLE
    val isLoading: Boolean get() = status == LOADING
    val isError: Boolean get() = status == ERROR
    val isEmpty: Boolean get() = status == EMPTY
    val isSuccess: Boolean get() = status == SUCCESS

    override fun toString(): String = "status=$status, message=$message, data=$data"

    companion object {
        const val IDLE = 0
        const val SUCCESS = 1
        const val LOADING = 2
        const val ERROR = 3
        const val EMPTY = 4

        fun idle() = ViewState(IDLE)

        fun loading() = ViewState(LOADING)

        fun error(message: String?) = ViewState(ERROR, null, message)

        fun empty(message: String?) = ViewState(EMPTY, null, message)

        fun success(data: Any?) = ViewState(SUCCESS, data)

        fun ready(data: Any?) = success(data)

        fun loaded(data: Any?) = success(data)
    }
}
