package loading

/**
 * The state of a load or a request as the screens show it: nothing yet, running, failed, done.
 */
enum class LoadState {
    DEFAULT,
    PROGRESS,
    ERROR,
    SUCCESS;

    companion object {
        /**
         * The state whose ordinal is [value], as stored in a view type.
         */
        fun fromValue(value: Int): LoadState = entries[value]
    }
}
