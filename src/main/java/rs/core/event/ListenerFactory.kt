package rs.core.event

abstract class ListenerFactory {
    companion object {

        fun fromLambda(lambda: (Any?) -> Boolean): ObjectEventListener<Any?> {
            var listener: ObjectEventListener<Any?>
            listener = object : ObjectEventListener<Any?> {
                override fun onEvent(e: Any?) {
                    // The lambda's Boolean result is ignored.
                    lambda(e)
                }
            }

            return listener
        }
    }
}
