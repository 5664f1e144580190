package rs.core.event

abstract class ListenerFactory {
    companion object {

        fun fromLambda(lambda: (Any?) -> Unit): ObjectEventListener<Any?> {
            var listener: ObjectEventListener<Any?>
            listener = object : ObjectEventListener<Any?> {
                override fun onEvent(e: Any?) {
                    // Whatever the lambda returns is ignored.
                    lambda(e)
                }
            }

            return listener
        }

        /**
         * For a lambda that takes the event type it expects.
         */
        @JvmName("fromTypedLambda")
        fun <T> fromLambda(lambda: (T) -> Unit): ObjectEventListener<Any?> {
            return fromLambda(lambda as (Any?) -> Unit)
        }
    }
}
