package rs.core.event

abstract class ListenerFactory {
    companion object {

        fun fromLambda(lambda: (Any?) -> Boolean): ObjectEventListener {
            var listener: ObjectEventListener
            listener = object : ObjectEventListener {
                override fun onEvent(e: Any?) {
                    // The lambda's Boolean result is ignored.
                    lambda(e)
                }
            }

            return listener
        }
    }
}
