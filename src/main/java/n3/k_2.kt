package n3

/**
 * Lazy helpers for the Java files.
 */
object k_2 {
    /**
     * A holder whose value the initializer makes on the first read, once.
     */
    @JvmStatic
    fun b(initializer: () -> Any?): j_2 = object : j_2 {
        private val holder = lazy(initializer)

        override val value: Any?
            get() = holder.value

        override fun isInitialized(): Boolean = holder.isInitialized()
    }
}
